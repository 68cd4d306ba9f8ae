/*
 * Implements concat in two modes. In the standard mode, used when there are several arguments and
 * none is an aggregation variable, each argument is evaluated, missing or unresolvable ones are
 * dropped, and the rest are joined by the expression-language Concat.getResult. When no value
 * survives, the result is MissingDatum.VALUE. Otherwise, with a single argument or an
 * AggVariableNode present, the call goes to AbstractAggregationFunction. There, initAggValue
 * starts a running string from the first value's text and updateAggValue appends each later
 * value's text.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.Concat;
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
 * Concat(v1, v2, ...)
 * Concat(array2)
 */
public class ConcatQLFunc extends AbstractAggregationFunction {

    public static final String NAME = "concat";

    private static final String EMPTY_STRING = "";

    public ConcatQLFunc() {
        // The minimum of one argument matches the check in getArgumentsTypes.
        super(NAME, RESULT_STRING_CLASS, 1, DselArgType.STRING_ARRAY_2);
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
        // only on ONE value => concat(value)
        return (argNodes.length == 1) || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        // An aggregating call is reported as MIXED, not pure aggregation.
        return isAggregation(argNodes) ? QueryLangFunction.FunctionType.MIXED : QueryLangFunction.FunctionType.STANDARD;
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        // in standard case, we concat the n arguments
        return super.hasArgNodesForStandard(argNodes)
                || ((!hasAggVariableArgNode(argNodes)) && (argNodes.length > 1));
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {

        if (hasArgNodesForStandard(argNodes)) {

            List<Object> values = new ArrayList<>();
            for (ELNode argNode : argNodes) {
                // The aggregation variable is not text to join, so it is left out of the values.
                if (argNode instanceof AggVariableNode) {
                    continue;
                }
                Object value = null;
                try {
                    value = argNode.accept(evalVisitor).getValue();
                    // A missing value becomes null and is dropped below, so concat(a, <missing>,
                    // b) joins only a and b.
                    if (MissingDatum.isMissingValue(value)) {
                        value = null;
                    }
                } catch (MissingValueException | MqlUnknownPathException e) {
                    // ignore missing value / path and skip it
                    handleException(e, context);
                    // The exception is reported through handleException, and then the argument is
                    // skipped like a missing value.
                    value = null;
                }
                if (value != null) {
                    values.add(value);
                }
            }
            // When every argument is missing, the result is the missing marker, not an empty
            // string, so "no data" stays different from empty text.
            if (values.isEmpty()) {
                return MissingDatum.VALUE;
            }
            return Concat.getResult(context.getExprLangContext(), values.toArray());

        }
        else {
            // Aggregation path: the parent class drives the init and update hooks below.
            return super.extendedCall(context, evalVisitor, argNodes);
        }
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        // An aggregating concat takes exactly one parameter, the value to accumulate.
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // A first value with no data starts the accumulator as "", so later appends work on a
        // string.
        return !MqlUtils.hasValue(values[0]) ? EMPTY_STRING : exprValue(context, values[0]).stringValue();
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue,
            Object... values) {
        // Values without data leave the running string unchanged. For example, "ab" plus a missing
        // value stays "ab", and "ab" plus "c" gives "abc".
        if (!MqlUtils.hasValue(values[0])) {
            return aggValue;
        }
        ExprValue aggregatedValue = exprValue(context, aggValue);
        ExprValue newValue = exprValue(context, values[0]);
        StringBuffer sb = new StringBuffer();
        sb.append(aggregatedValue.stringValue());
        sb.append(newValue.stringValue());
        return sb.toString();
    }

    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // A call with no arguments is rejected with a message naming the function and the minimum
        // of 1.
        if (nbrOfArgs < 1) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
        }
        // Every argument position is typed as a string.
        return DselArgType.getStringInArray(nbrOfArgs);
    }

    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        // The count and position are ignored, so any declared argument type is accepted anywhere.
        return isOneOfArgTypes(type);
    }

    @Override
    protected Object getDefaultMissingValue(Object value) {
        // ignore the missing value for the concat method, replacing it by an empty string
        return MqlUtils.hasValue(value) ? value : EMPTY_STRING;
    }

}
