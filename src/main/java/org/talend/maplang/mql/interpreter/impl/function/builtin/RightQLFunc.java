/*
 * Adapts the expression language's right function to the query language: arguments arrive as
 * nodes, a missing first argument short-circuits to MissingDatum.VALUE, and otherwise every
 * argument is evaluated and passed to the inherited call. The result schema is fixed as a choice
 * of string or bytes.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.Right;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class RightQLFunc extends Right implements QueryLangFunction {

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.CHOICE_OF_STRING_BYTES;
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
        // Two arguments are checked for before the first is evaluated.
        checkNbrOfArguments(argNodes, 2);
        // The first argument is evaluated here for the missing test and again by evaluateArgs
        // below when it is present.
        if (MqlExprValue.isMissing(argNodes[0].accept(evalVisitor))) {
            return MissingDatum.VALUE;
        }
        // Hands the evaluated values to Right.call through the expression-language context.
        return call(context.getExprLangContext(), QLFuncUtils.evaluateArgs(evalVisitor, argNodes));
    }
}
