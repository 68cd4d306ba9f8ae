/*
 * Builds the datum of an array literal in one of three modes, chosen by the merge type given at
 * construction. The plain mode adds one item per child, in child order. Both union modes go
 * through merge, which differs only in the builder (array or map) and in which kind of value it
 * spreads. Every mode takes its schema from getOutputArrayMqlSchema.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.ArrayNode;

/**
 * Array content: [a, b] gives one item per child; [... a, b] concatenates the items of the child
 * arrays (a child that is not an array gives one item); [@... a, b] merges the entries of the
 * child maps into one map.
 */
public class ArrayFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * Set only by the constructor; doCopy passes it on, and print writes it right after the
     * function name.
     */
    private ArrayNode.MergeType mergeType;

    public ArrayFunction(ArrayNode.MergeType mergeType) {
        this.mergeType = mergeType;
    }

    public ArrayNode.MergeType getMergeType() {
        return mergeType;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        ArrayMqlSchema arraySchema = getOutputArrayMqlSchema();
        switch (mergeType) {
        case NONE:
            MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = getMqlDatumBuilder()
                    .getArrayDatumBuilder(arraySchema, getContext());
            for (int i = 0; i < getChildrenSize(); i++) {
                // In this mode every child result is added, even a missing one, and no output
                // element is entered, unlike in merge.
                arrayBuilder.addItem(getChildAsSingleFunction(i).apply(input));
            }
            return arrayBuilder.build();
        case UNION_ALL:
            return merge(input, getMqlDatumBuilder().getArrayDatumBuilder(arraySchema, getContext()), false);
        case UNION_ALL_ENTRY:
            return merge(input, getMqlDatumBuilder().getMapDatumBuilder(arraySchema, getContext()), true);
        // Reached only for a merge type outside the three cases above.
        default:
            throw new MqlFunctionException(Messages.getMessage("ArrayFunction.unsupportedMergeType", mergeType));
        }
    }

    /**
     * The results of the children are merged in order; each one is reported under the output
     * element "#index" of the child, as the schema builders do.
     */
    private MqlDatum merge(MqlDatum input, MqlDatumBuilder.ArrayMapDatumBuilder builder, boolean mapEntries) {
        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
        for (int i = 0; i < getChildrenSize(); i++) {
            getContext().enterOutputElement("#" + i);
            try {
                MqlDatum result = getChildAsSingleFunction(i).apply(input);
                // A missing result or a null value adds nothing; the finally block still exits the
                // element entered above.
                if (isMissingDatum(result) || result.getValue() == null) {
                    continue;
                }
                // Read after entering "#i", so the path names this child's element; the builder
                // receives it with each item it adds.
                String elementPath = getContext().getCurrentOutputElementPath();
                Object value = result.getValue();
                // Only a map is spread in entry mode and only an array in array mode; anything
                // else, e.g. a string in array mode, becomes one item.
                boolean container = mapEntries ? datumAdapter.isMap(value) : datumAdapter.isArray(value);
                if (container) {
                    builder.addAllItems(result, elementPath);
                } else {
                    builder.addItem(result, elementPath);
                }
            } finally {
                // Exiting in finally keeps enter and exit paired when a child throws or the loop
                // continues.
                getContext().exitOutputElement();
            }
        }
        return builder.build();
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitArray(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        func("array", buf);
        buf.append(mergeType);
        for (int i = 0; i < getChildrenSize(); i++) {
            comma(buf);
            getChild(i).print(buf);
        }
        close(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new ArrayFunction(mergeType);
    }
}
