package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * Base of the functions that iterate the items of a source (an array path or expression): each
 * item becomes a datum whose parent is the datum the source was read from, reachable through the
 * alias of the iteration. A source that is not an array gives one item.
 */
public abstract class AbstractIterFunction extends AbstractMqlFunction {

    /**
     * Source, alias and ranges of the iteration, plus any chained parameter reached through next.
     */
    private IterParam iterParam;

    /**
     * Null until setStreamId runs; printIter then prints an empty slot for it.
     */
    private StreamId streamId;

    /**
     * False unless setAggCtxWithDefaultResult sets it.
     */
    private boolean aggCtxWithDefaultResult;

    protected AbstractIterFunction(IterParam iterParam) {
        this.iterParam = iterParam;
    }

    public IterParam getIterParam() {
        return iterParam;
    }

    public boolean hasExpressionSourceNode() {
        return iterParam.hasExpressionSourceNode();
    }

    public ELNode getSourceNode() {
        return iterParam.getSourceNode();
    }

    public Range getSourceRange() {
        return iterParam.getSourceHPathRange();
    }

    public void setStreamId(StreamId streamId) {
        this.streamId = streamId;
    }

    protected StreamId getStreamId() {
        return streamId;
    }

    /**
     * Set when the select aggregates its items with a default result (e.g. a count), which must be
     * given even when the source is absent.
     */
    public void setAggCtxWithDefaultResult(boolean aggCtxWithDefaultResult) {
        this.aggCtxWithDefaultResult = aggCtxWithDefaultResult;
    }

    protected boolean isAggCtxWithDefaultResult() {
        return aggCtxWithDefaultResult;
    }

    /**
     * The schema builders set the array schema on the iteration only; the stream functions below
     * it down to the collect function that builds the array have none yet and get the same one.
     */
    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        AbstractMqlFunction func = this;
        // Walks the single-child chain down to and including the first collect function, stopping
        // earlier where the chain ends or branches. A function that already has a schema keeps it.
        while (func.hasSingleChild() && !(func instanceof AbstractCollectFunction)) {
            func = func.getSingleChild();
            if (!func.hasOutputMqlSchema()) {
                func.setOutputMqlSchema(mqlSchema);
            }
        }
    }

    /**
     * @return the value of the source on the datum: an array, a single value, null or
     *         {@link MissingDatum#VALUE}
     */
    protected Object evalSource(IterParam param, MqlDatum datum) {
        return getContext().evalExpr(param.getSourceNode(), new ExprEvalContext(datum));
    }

    protected boolean isAbsent(Object sourceValue) {
        return sourceValue == null || MissingDatum.isMissingValue(sourceValue);
    }

    /**
     * @return the item datums of the source value, in order (none for an absent value)
     */
    protected Stream<MqlDatum> iterate(IterParam param, Object sourceValue, MqlDatum parent) {
        // Null and the missing value both give no items rather than one null item, so a join on an
        // absent source pairs nothing.
        if (isAbsent(sourceValue)) {
            return Stream.empty();
        }
        // The alias and the item schema are worked out once per source value and shared by all of
        // its items.
        ArrayMqlSchema arraySchema = getArrayMqlSchema(getSourceMqlSchema(param.getSourceNode(), sourceValue));
        String alias = MqlUtils.getImplicitAliasForArrayItem(param.getSourceHPath(), param.getSourceNode(),
                param.getAlias(), arraySchema);
        MqlSchema itemSchema = arraySchema.getItemSchema();
        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
        // A single value becomes the only item, with the item schema of the array schema, so it is
        // read like a one-item array.
        if (!datumAdapter.isArray(sourceValue)) {
            return Stream.of(newItemDatum(parent, sourceValue, alias, itemSchema));
        }
        List<?> items = datumAdapter.getArrayAsList(sourceValue);
        // The stream is lazy: items are built, and cancellation is checked, only as a consumer
        // pulls them, not when iterate returns.
        return items.stream().map(item -> {
            checkCanceled();
            return newItemDatum(parent, item, alias, itemSchema);
        });
    }

    protected MqlDatum newItemDatum(MqlDatum parent, Object item, String alias, MqlSchema itemSchema) {
        return new SingleMqlDatum(getContext(), parent, item, alias, null, itemSchema);
    }

    /**
     * The schema typed on the source expression when the schema builders ran, else the schema of
     * the value.
     */
    private MqlSchema getSourceMqlSchema(ELNode sourceNode, Object sourceValue) {
        ELNode node = sourceNode;
        // A root with one child and no schema of its own is skipped, so the schema typed on its
        // child is used.
        if (node.getType() == ELNodeType.ROOT && node.hasSingleChild() && !(node instanceof ELNodeWithMqlSchema)) {
            node = node.getChild(0);
        }
        MqlSchema schema = node instanceof ELNodeWithMqlSchema ? ((ELNodeWithMqlSchema) node).getMqlSchema() : null;
        // Both an untyped node and a node typed as unknown fall back to the schema of the runtime
        // value.
        if (MqlSchemaUtils.isUnknown(schema)) {
            schema = getContext().getMqlSchemaForValue(sourceValue);
        }
        return schema;
    }

    /**
     * The array schema of the source: the schema itself, else the first array alternative of a
     * choice, else an array of the schema (one item).
     */
    private ArrayMqlSchema getArrayMqlSchema(MqlSchema sourceSchema) {
        // Unref with expansion, so a reference to an array or a choice is seen as one.
        MqlSchema schema = sourceSchema != null ? unref(sourceSchema, true) : null;
        if (MqlSchemaUtils.isArrayNotMap(schema)) {
            return (ArrayMqlSchema) schema;
        }
        if (MqlSchemaUtils.isChoice(schema)) {
            // Alternatives are tried in order and the first array one wins; the value itself is
            // not checked against them.
            for (MqlSchemaAlternative alternative : ((ChoiceMqlSchema) schema).getAlternatives()) {
                MqlSchema altSchema = unref(alternative.getSchema(), true);
                if (MqlSchemaUtils.isArrayNotMap(altSchema)) {
                    return (ArrayMqlSchema) altSchema;
                }
            }
        }
        // Neither an array nor a choice holding one: the source schema becomes the item schema of
        // a new array, matching the single-item case in iterate.
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        arraySchema.setItemSchema(schema);
        return arraySchema;
    }

    /**
     * Copies the iteration parameters (and the chained ones) with copies of their expressions.
     */
    protected IterParam copy(IterParam param) {
        // Null ends the recursion at the end of the next chain.
        if (param == null) {
            return null;
        }
        // The hpath and the alias are strings and are reused; only expression nodes and ranges are
        // copied.
        IterParam copy = new IterParam(copy(param.getSourceNode()), param.getSourceHPath(), param.getAlias());
        copy.setSourceHPathRange(copy(param.getSourceHPathRange()));
        copy.setAliasRange(copy(param.getAliasRange()));
        copy.setNext(copy(param.next()));
        return copy;
    }

    protected void printIter(String name, StringBuilder buf) {
        // The hpath is printed when there is one, else the source expression.
        print(name, buf, iterParam.hasSourceHPath() ? iterParam.getSourceHPath() : iterParam.getSourceNode(),
                optional(iterParam.getAlias()), optional(streamId));
    }
}
