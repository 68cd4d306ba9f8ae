/*
 * Implements the isRecord query function, which yields true when its single argument evaluates to
 * an MQL value that is present and is a record. Because needExtendedCall returns true, evaluation
 * goes through extendedCall with the unevaluated argument node, and the plain value-based call
 * throws. The result schema is fixed to boolean whatever the argument schemas are.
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
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IsRecord extends AbstractDsqlFunction {

    public static final String NAME = "isRecord";

    public IsRecord() {
        super(NAME, RESULT_BOOLEAN_CLASS, 1, new String[] { "any" });
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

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
        // Validates the argument count against one before argNodes[0] is read.
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        ExprValue exprValue = argNode.accept(evalVisitor);
        // Only MqlExprValue carries the missing and record flags, so any other ExprValue kind
        // yields false.
        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            // The missing test comes first and short-circuits, so isRecord is not consulted for a
            // missing value.
            return !mqlExprValue.isMissing() && mqlExprValue.isRecord();
        }
        return false;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct value-based calls are refused: the function needs the argument node and the
        // visitor, which only extendedCall receives, and needExtendedCall returns true.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
