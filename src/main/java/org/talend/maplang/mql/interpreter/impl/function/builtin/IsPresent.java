/*
 * Implements isPresent, a boolean function that is false when its one argument is absent. That is
 * the case when evaluation throws a missing-value or unknown-path exception, or when the value is
 * the missing marker. It returns the exact negation of IsMissing in every case, so the two must
 * change together. The result schema is a constant boolean, and the plain call throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IsPresent extends AbstractDsqlFunction {

    public static final String NAME = "isPresent";

    public IsPresent() {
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
        // Receiving the node unevaluated lets absent paths be caught as exceptions instead of
        // aborting the query.
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        Object value = null;
        try {
            // A path to an unknown field or an absent value surfaces as one of these two
            // exceptions, and both count as not present.
            value = argNode.accept(evalVisitor).getValue();
        } catch (MissingValueException e) {
            return false;
        } catch (MqlUnknownPathException e) {
            return false;
        }
        // A null value is present unless MissingDatum treats it as the missing marker.
        return !MissingDatum.isMissingValue(value);
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Only extendedCall is supported for this function.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }
}
