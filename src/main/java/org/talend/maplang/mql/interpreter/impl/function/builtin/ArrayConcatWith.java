/*
 * Joins the items of an array into one string, separated by a delimiter. The delimiter is
 * evaluated first, with null, missing or failed evaluation giving an empty delimiter. The array
 * items are adapted to MQL with nulls and missing items removed, turned into strings by the
 * context's value factory and joined. A missing, null or empty array yields an empty string.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * This class implements the arrayConcatWith function
 *
 */
public class ArrayConcatWith  extends AbstractArrayFunction {

    public static final String NAME = "arrayConcatWith";

    private static final String EMPTY_STRING = "";

    public ArrayConcatWith() {
        // Declares a string result and two arguments: a delimiter string followed by an array.
        super(NAME, RESULT_STRING_CLASS, 2 , "string", "array");
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        Object delimiter = getDelimiter(context, evalVisitor, argNodes[0]);
        // Null covers a missing or null array; an empty list also results when every item was null
        // or adapted to Missing. Both cases return an empty string.
        List<Object> adaptedItemsList = adaptArrayItemsToMql(context, evalVisitor, argNodes[1]);
        if (adaptedItemsList == null || adaptedItemsList.isEmpty()) {
            return EMPTY_STRING;
        }
        final ExprValueFactory factory = context.getMqlExprValueFactory();
        // With delimiter "-" and items a, null and b, the null is already filtered out, so the
        // result is the string forms of a and b joined as "a-b".
        return adaptedItemsList.stream()
                .map(item -> factory.create(item).stringValue())
                .collect(Collectors.joining(delimiter.toString()));
    }

    /**
     * Failures to evaluate the delimiter are logged to the context rather than thrown, and any
     * non-null, non-missing value is used through its toString.
     */
    private Object getDelimiter(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode delimiterArgNode) {
        Object delimiter = null;
        try {
            delimiter = delimiterArgNode.accept(evalVisitor).getValue();
            if (delimiter == null || MissingDatum.isMissingValue(delimiter)) {
                delimiter = EMPTY_STRING;
            }
        } catch (MissingValueException | MqlUnknownPathException e) {
            super.handleException(e, context);
            delimiter = EMPTY_STRING;
        }
        return delimiter;
    }

}
