/*
 * For each input datum, evaluates the join source on it and wraps each source item in a
 * JoinMqlDatum paired with that datum. It keeps the pairs for which the join condition is true,
 * and the subclass decides through join(datum, matches) what is emitted for the datum. The emitted
 * stream, optionally numbered through an index variable, goes to the single stream child. The
 * alias of the paired datum is taken from the nearest iteration ancestor.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.CoreVariableManager;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.JoinMqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * JOIN: pairs each item with the items of the joined source (read from the item) for which the
 * join condition is true. The joined items have no parent: paths outside them are read from the
 * item they are paired with.
 */
public abstract class AbstractJoinFunction extends AbstractIterFunction implements MqlStreamFunction {

    private ELNode joinConditionExpr;

    private IndexVariableNode indexVariableNode;

    protected AbstractJoinFunction(IterParam iterParam, ELNode joinConditionExpr) {
        super(iterParam);
        this.joinConditionExpr = joinConditionExpr;
    }

    public ELNode getJoinConditionExpr() {
        return joinConditionExpr;
    }

    public String getSourcePath() {
        return getIterParam().getSourceHPath();
    }

    public String getAlias() {
        return getIterParam().getAlias();
    }

    public Range getSourcePathRange() {
        return getIterParam().getSourceHPathRange();
    }

    public void setIndexVariableNode(IndexVariableNode indexVariableNode) {
        this.indexVariableNode = indexVariableNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        // flatMap keeps input order and, within each input item, source order; everything is lazy,
        // so conditions are evaluated only as the child consumes the stream.
        Stream<MqlDatum> items = input.stream().flatMap(this::join);
        if (indexVariableNode != null) {
            String indexVariable = indexVariableNode.getIndexVariable();
            CoreVariableManager coreVariableManager = getContext().getCoreVariableManager();
            items = items.map(datum -> {
                // The index is incremented once per emitted join datum, after filtering and the
                // subclass's choice, so it counts output rows, not input items; the counter is
                // held by the context's variable manager and is not reset here.
                asStoreDatum(datum).storeValue(indexVariable, coreVariableManager.incrementIndex(indexVariable));
                return datum;
            });
        }
        // Nothing above runs until the child pulls items from this stream datum.
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    private Stream<MqlDatum> join(MqlDatum datum) {
        checkCanceled();
        IterParam iterParam = getIterParam();
        // An absent source (null or missing) yields no items, so the subclass gets an empty
        // matches stream for that datum. The condition is evaluated on the join datum and so sees
        // both aliases.
        Stream<MqlDatum> matches = iterate(iterParam, evalSource(iterParam, datum), null)
                .map(joinedItem -> newJoinDatum(datum, joinedItem))
                .filter(joinDatum -> getContext().evalExprAsBoolean(joinConditionExpr, new ExprEvalContext(joinDatum)));
        return join(datum, matches);
    }

    /**
     * @param datum the item
     * @param matches the join datums of the item and of the joined items that match it
     * @return the join datums given for the item
     */
    protected abstract Stream<MqlDatum> join(MqlDatum datum, Stream<MqlDatum> matches);

    protected MqlDatum newJoinDatum(MqlDatum datum, MqlDatum joinedDatum) {
        IterParam iterParam = getIterParam();
        // No schema is passed, so the implicit alias comes only from the source path, node and
        // explicit alias.
        String joinAlias = MqlUtils.getImplicitAliasForArrayItem(iterParam.getSourceHPath(),
                iterParam.getSourceNode(), iterParam.getAlias(), null);
        return new JoinMqlDatum(getContext(), datum, getIteratedAlias(), joinedDatum, joinAlias);
    }

    /**
     * @return the alias of the items the join is made for: those of the nearest iteration above
     */
    private String getIteratedAlias() {
        AbstractMqlFunction function = getParent();
        // Other joins are iterations too, so the walk stops at the first one of any kind. With
        // none above, the JoinMqlDatum gets a null alias for the item.
        while (function != null && !(function instanceof AbstractIterFunction)) {
            function = function.getParent();
        }
        if (function == null) {
            return null;
        }
        IterParam iterParam = ((AbstractIterFunction) function).getIterParam();
        return MqlUtils.getImplicitAliasForArrayItem(iterParam.getSourceHPath(), iterParam.getSourceNode(),
                iterParam.getAlias(), null);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitJoin(this);
    }

    protected void printJoin(String name, StringBuilder buf) {
        IterParam iterParam = getIterParam();
        print(name, buf, iterParam.hasSourceHPath() ? iterParam.getSourceHPath() : iterParam.getSourceNode(),
                optional(iterParam.getAlias()), joinConditionExpr,
                indexVariableNode != null ? indexVariableNode.getIndexVariable() : "", optional(getStreamId()));
    }

    protected void finalizeJoinFunctionCopy(AbstractJoinFunction copy) {
        copy.setStreamId(getStreamId());
        if (indexVariableNode != null) {
            // A new IndexVariableNode is built so the copy does not share this function's node.
            IndexVariableNode indexVariableNodeCopy = new IndexVariableNode(indexVariableNode.getIndexVariable());
            indexVariableNodeCopy.setELNode(copy(indexVariableNode.getELNode()));
            indexVariableNodeCopy.setRange(copy(indexVariableNode.getRange()));
            copy.setIndexVariableNode(indexVariableNodeCopy);
        }
    }
}
