/*
 * Implements concatWith, which joins values with a separator given as the first argument, in a
 * standard or an aggregation mode. In the standard mode (more than two arguments and no
 * aggregation variable), the separator is evaluated first, and missing or unresolvable separators
 * become "". Then the remaining arguments are evaluated and missing ones dropped, and the
 * separator is placed in front of the survivors for ConcatWith.getResult. If no value survives,
 * the result is MissingDatum.VALUE. With exactly two arguments or an AggVariableNode present, the
 * parent aggregation class takes over, and initAggValue and updateAggValue build a running string
 * that inserts the separator only between values that have data.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.ConcatWith;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.AggVariableNode;

/**
 * concatWith(separator,v1, v2, ...)
 * concatWith(separator, array2)
 */
public class ConcatWithQLFunc extends AbstractAggregationFunction {

    public static final String NAME = "concatWith";

    private static final String EMPTY_STRING = "";

    public ConcatWithQLFunc() {
        // The minimum of two arguments, the separator and at least one value, matches the check in
        // getArgumentsTypes.
        super(NAME, RESULT_STRING_CLASS, 2, DselArgType.STRING_ARRAY_3);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.STRING;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        // only on 2 values => concatWith(sep, value)
        return (argNodes.length == 2) || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        return isAggregation(argNodes) ? QueryLangFunction.FunctionType.MIXED : QueryLangFunction.FunctionType.STANDARD;
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        // in standard case, we concat the n arguments
        return super.hasArgNodesForStandard(argNodes)
                || ((!hasAggVariableArgNode(argNodes)) && (argNodes.length > 2));
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {

        if (hasArgNodesForStandard(argNodes)) {

            // first the separator
            Object delimiter = null;
            try {
                // A missing separator becomes the empty string, so the values are still joined,
                // with nothing between them.
                delimiter = argNodes[0].accept(evalVisitor).getValue();
                if (MissingDatum.isMissingValue(delimiter)) {
                    delimiter = EMPTY_STRING;
                }
            } catch (MissingValueException | MqlUnknownPathException e) {
                // ignore missing value / path and set the text to empty
                handleException(e, context);
                // The exception is reported through handleException, and the separator falls back
                // to "".
                delimiter = EMPTY_STRING;
            }
            // then all the elements to concat
            List<Object> values = new ArrayList<>();
            // The loop starts at the second argument because the first is the separator, already
            // handled.
            for (int i = 1; i < argNodes.length; i++) {
                ELNode argNode = argNodes[i];
                if (argNode instanceof AggVariableNode) {
                    continue;
                }
                Object value = null;
                try {
                    value = argNode.accept(evalVisitor).getValue();
                    // A missing value is mapped to null and skipped, so it adds neither text nor a
                    // separator.
                    if (MissingDatum.isMissingValue(value)) {
                        value = null;
                    }
                } catch (MissingValueException | MqlUnknownPathException e) {
                    // ignore missing value / path and skip it
                    handleException(e, context);
                    value = null;
                }
                if (value != null) {
                    values.add(value);
                }
            }
            // The result is missing when every value is missing, even if the separator itself was
            // found.
            if (values.isEmpty()) {
                return MissingDatum.VALUE;
            }
            // The separator must be the first element of the array given to ConcatWith.getResult.
            // For separator "-" and values a, b, the array is ["-", a, b].
            values.add(0, delimiter);
            return ConcatWith.getResult(context.getExprLangContext(), values.toArray());

        }
        else {
            return super.extendedCall(context, evalVisitor, argNodes);
        }
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        // Aggregation takes exactly two parameters: separator, then value.
        checkNbrOfArguments(aggFuncParams.getParams(), 2);
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // The accumulator starts from the value alone, without the separator, so the result never
        // begins with a separator.
        return !MqlUtils.hasValue(values[1]) ? EMPTY_STRING : exprValue(context, values[1]).stringValue();
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue,
            Object... values) {
        // A value with no data is skipped together with its separator, so no doubled separators
        // appear.
        if (!MqlUtils.hasValue(values[1])) {
            return aggValue;
        }
        ExprValue aggregatedValue = exprValue(context, aggValue);
        // The separator is read for each row, and a missing one is treated as "". For example, "a"
        // with separator "," and new value "b" gives "a,b".
        ExprValue delimiter = MissingDatum.isMissingValue(values[0]) ? exprValue(context, EMPTY_STRING)
                : exprValue(context, values[0]);
        ExprValue newValue = exprValue(context, values[1]);
        StringBuffer sb = new StringBuffer();
        sb.append(aggregatedValue.stringValue());
        sb.append(delimiter.stringValue());
        sb.append(newValue.stringValue());
        return sb.toString();
    }

    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // Fewer than two arguments is rejected, because a separator and at least one value are
        // needed.
        if (nbrOfArgs < 2) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 2));
        }
        return DselArgType.getStringInArray(nbrOfArgs);
    }

    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        return isOneOfArgTypes(type);
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        // ignore the missing value for the concat method, replacing it by an empty string
        return MqlUtils.hasValue(value) ? value : EMPTY_STRING;
    }

}
