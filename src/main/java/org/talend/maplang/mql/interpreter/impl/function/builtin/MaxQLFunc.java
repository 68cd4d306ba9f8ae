/*
 * Implements max both as an aggregation over rows and as an ordinary function of several
 * arguments. A single argument, or any aggregation-variable node among the arguments, makes it an
 * aggregation; that case is handed to the superclass's extendedCall, and this class supplies the
 * hooks initAggValue, updateAggValue, adaptAggValue and getDefaultMissingValue. In those hooks
 * only numbers or numeric strings are kept, NO_AGG_VALUE marks that none has been seen, and 0 is
 * the fallback result. With several plain arguments, each is evaluated and they are combined
 * pairwise through the expression language's Max, skipping missing and null values.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.Max;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.function.AbstractAggregationFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.AggVariableNode;

public class MaxQLFunc extends AbstractAggregationFunction {

    public static final String NAME = "max";

    public MaxQLFunc() {
        super(NAME, RESULT_NUMBER_CLASSES, 1, DselArgType.ANY_ARRAY_2);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.MATHS;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // No argument schemas: default to integer.
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        }
        // Single argument: keep its schema when it is numeric or unknown, otherwise fall back to
        // integer, which matches the Integer 0 returned when no number is found.
        if (argSchemas.length == 1) {
            return MqlSchemaUtils.isUnknown(argSchemas[0])
                    || MqlSchemaUtils.isOneOfSchemaType(argSchemas[0], MqlSchemaConstants.NUMERICS_SCHEMA) ? argSchemas[0]
                            : MqlSchemaConstants.INTEGER_SCHEMA;
        }
        // Only the first two argument schemas are combined, through minMaxOp.
        return MqlSchemaUtils.minMaxOp(argSchemas[0], argSchemas[1]);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        // e.g. max(x) is an aggregation, while max(a, b) is one only if an aggregation-variable
        // node is among its arguments.
        return argNodes.length == 1 || hasAggVariableArgNode(argNodes);
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode... argNodes) {
        return isAggregation(argNodes) ? QueryLangFunction.FunctionType.MIXED : QueryLangFunction.FunctionType.STANDARD;
    }

    @Override
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        // Extends the superclass test: two or more arguments with no aggregation-variable node are
        // treated as a standard call.
        return super.hasArgNodesForStandard(argNodes) || (!hasAggVariableArgNode(argNodes) && argNodes.length > 1);
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Calls not routed to the standard form go to the inherited aggregation logic.
        if (!hasArgNodesForStandard(argNodes)) {
            return super.extendedCall(context, evalVisitor, argNodes);
        }

        // With an aggregation-variable node in second position, no comparison is made: the first
        // argument's value is returned when numeric, otherwise 0.
        if (argNodes[1] instanceof AggVariableNode) {
            Object val = evalAsExprValue(context, evalVisitor, argNodes[0]).getValue();
            return MqlUtils.isNumberOrNumericString(val) ? val : Integer.valueOf(0);
        }

        ExprValue max = null;
        for (int i = 0; i < argNodes.length; i++) {
            ExprValue exprValue = evalAsExprValue(context, evalVisitor, argNodes[i]);
            // Missing and null arguments are skipped; e.g. max(null, 4, 2) compares only 4 and 2.
            if (MqlExprValue.isMissing(exprValue) || exprValue.isNull()) {
                continue;
            }

            max = max == null ? exprValue : Max.getResult(context.getExprLangContext(), max, exprValue);
        }
        // When every argument was missing or null the result is Integer 0.
        return max == null ? Integer.valueOf(0) : max.getValue();
    }

    @Override
    protected void checkAggFuncParams(AggFuncParams aggFuncParams) {
        checkNbrOfArguments(aggFuncParams.getParams(), 1);
    }

    @Override
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        // Seeds the running value with the first value when numeric, otherwise with the
        // NO_AGG_VALUE placeholder so a later number can replace it.
        return MqlUtils.isNumberOrNumericString(values[0]) ? values[0] : NO_AGG_VALUE;
    }

    @Override
    protected Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... values) {
        if (MqlUtils.isNumberOrNumericString(aggValue) && MqlUtils.isNumberOrNumericString(values[0])) {
            ExprValue value1 = exprValue(context, aggValue);
            ExprValue value2 = exprValue(context, values[0]);
            // GREATER_OR_EQUAL keeps the existing value on ties, so of two equal values (say 7 and
            // the string "7") the one seen first is returned.
            if (value1.compareTo(ELNodeType.GREATER_OR_EQUAL, value2)) {
                return aggValue;
            } else {
                return values[0];
            }
        }

        // When only one side is numeric that side is kept; when neither is, the placeholder is
        // returned.
        if (MqlUtils.isNumberOrNumericString(aggValue)) {
            return aggValue;
        } else if (MqlUtils.isNumberOrNumericString(values[0])) {
            return values[0];
        }

        return NO_AGG_VALUE;
    }

    @Override
    protected Object adaptAggValue(Object aggValue) {
        // Turns the placeholder into Integer 0 for the final aggregated result.
        return aggValue == NO_AGG_VALUE ? Integer.valueOf(0) : aggValue;
    }

    @Override
    protected Object getDefaultMissingValue(Object aggValue) {
        // Uses the same 0 default when the aggregated value stands for a missing one.
        return aggValue == NO_AGG_VALUE ? Integer.valueOf(0) : aggValue;
    }

    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        // Reports only the type name "number" as supported, whatever the position or count.
        return type.equals("number");
    }

    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // At least one argument is required, and any type is listed for each position.
        if (nbrOfArgs < 1) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
        }
        return DselArgType.getAnyInArray(nbrOfArgs);
    }

}
