/*
 * Implements isMap, a boolean function evaluated only through extendedCall. It evaluates its one
 * argument and returns true only when the result is an MqlExprValue that is not missing and
 * reports itself as a map. Any other ExprValue implementation gives false. The result schema is a
 * constant boolean, and the plain call throws.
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

/**
 * <pre>
 * isMap(any)
 *   &#64;Description: Returns <b>true</b> if parameter is a map.
 *   &#64;ReturnType: bool
 *   &#64;Category: Special
 * </pre>
 */
public class IsMap extends AbstractDsqlFunction {

    public static final String NAME = "isMap";

    public IsMap() {
        // One argument of type any with a boolean result.
        super(NAME, RESULT_BOOLEAN_CLASS, 1, "any");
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
        // The extended path is needed because the map flag lives on the ExprValue wrapper, which a
        // plain call with raw values would not see.
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        // Evaluation exceptions are not caught here, so a missing-value or unknown-path exception
        // from the argument propagates.
        ExprValue exprValue = argNode.accept(evalVisitor);
        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            // The missing test comes first, so a missing value gives false even if it is flagged
            // as a map.
            return !mqlExprValue.isMissing() && mqlExprValue.isMap();
        }
        return false;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Only extendedCall is supported for this function.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
