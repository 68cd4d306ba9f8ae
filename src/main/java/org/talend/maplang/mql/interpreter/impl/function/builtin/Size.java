/*
 * Implements a query-language function that counts the items of its single argument. The argument
 * is evaluated inside extendedCall, and the result comes from one of three cases. An array yields
 * its length as reported by the context's datum adapter. A MissingValueException, or a value that
 * is null or missing, yields 0. Any other value yields 1. The result schema is a fixed integer
 * schema whatever the argument schemas are, and the direct call path always throws, so
 * extendedCall is the only way to compute a value.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * {@code size($node)} function.
 * <p>
 * Return the number of items for an array, 1 for any other value, and 0 for {@code missing} or {@code null}.
 *
 */
public class Size extends AbstractDsqlFunction {

    public static final String NAME = "size";

    /**
     * Constructor.
     */
    public Size() {
        // Declares one "any" argument, which matches the checkNbrOfArguments(argNodes, 1) check in
        // extendedCall.
        super(NAME, RESULT_INTEGER_CLASS, 1, new String[]{"any"});
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.INTEGER_SCHEMA;
    }

    /**
     * True because getResultSchema ignores its arguments and always returns the integer schema.
     */
    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        ExprValue exprValue = null;
        try {
            // Evaluating inside the try lets a missing path become a size of 0 instead of
            // propagating the exception.
            exprValue = argNode.accept(evalVisitor);
        } catch (MissingValueException e) {
            // return 0 to represent a missing value
            return 0;
        }
        // Missing can arrive either as the exception above or as a missing value, so both routes
        // end in 0, and so do null and a null reference from the visitor.
        if (exprValue == null || MqlExprValue.isMissing(exprValue) || exprValue.isNull()) {
            return 0;
        }

        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            if (!mqlExprValue.isMissing() && mqlExprValue.isArray()) {
                // The length comes from the datum adapter because the array's representation
                // depends on the datum configuration; for example, a three-element array gives 3.
                return context.getDatumConfig().getDatumAdapter().getArraySize(mqlExprValue.getValue());
            }
        }

        // scalar return 1
        return 1;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct calls are rejected; this function works only through extendedCall with
        // unevaluated argument nodes.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

}
