/*
 * Adapts the expression-language isNull function to the query language with a constant boolean
 * result schema. A path argument is evaluated here, and a missing value or unknown path counts as
 * false, meaning not null. Any other argument is evaluated through QLFuncUtils and passed to the
 * inherited call.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsNull;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class IsNullQLFunc extends IsNull implements QueryLangFunction {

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
        // Exactly one argument is required.
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        // Only HPATH nodes get this handling, so a path to an absent field gives false rather than
        // an error. The inherited isNull decides for present values.
        if(argNode.getType() == ELNodeType.HPATH) {
            try {
                Object value = argNode.accept(evalVisitor).getValue();
                return isNull(value);
            } catch (MissingValueException e) {
                return false;
            } catch (MqlUnknownPathException e) {
                return false;
            }
        }
        // Non-path arguments are evaluated up front and handed to the expression-language
        // implementation with its context.
        Object[] args = QLFuncUtils.evaluateArgs(evalVisitor, argNodes);
        return call(context.getExprLangContext(), args);
    }
}
