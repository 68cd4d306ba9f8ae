/*
 * Adapts the expression-language hasValue function to the query language with a constant boolean
 * result schema. Evaluation goes through extendedCall, which evaluates the single argument node
 * and returns MqlUtils.hasValue of the result. A missing-value or unknown-path exception during
 * evaluation gives false instead of an error.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.HasValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class HasValueQLFunc extends HasValue implements QueryLangFunction {

    public HasValueQLFunc() {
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
    public String getDescription() {
        // The message key is built from getName(), so it follows the name inherited from HasValue.
        return Messages.getMessage("DsqlFunction.description." + getName());
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // Receiving the node unevaluated is what allows the evaluation exceptions below to be
        // caught and turned into false.
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Exactly one argument is required.
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        try {
            Object value = argNode.accept(evalVisitor).getValue();
            return MqlUtils.hasValue(value);
        } catch (MissingValueException e) {
            return false;
        } catch (MqlUnknownPathException e) {
            return false;
        }
    }

}
