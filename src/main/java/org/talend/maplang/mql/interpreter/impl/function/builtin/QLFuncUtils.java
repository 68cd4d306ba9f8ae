/*
 * Helpers that evaluate function argument nodes with a visitor and collect their raw values in
 * argument order.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;

public class QLFuncUtils {

    /**
     * Evaluates every node, missing ones included; the array length equals the argument count.
     */
    public static Object[] evaluateArgs(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        int nbrOfArgs = argNodes.length;
        Object[] args = new Object[nbrOfArgs];
        IntStream.range(0, nbrOfArgs).forEach(i -> args[i] = argNodes[i].accept(evalVisitor).getValue());
        return args;
    }

    /**
     * Evaluates the first argument alone and returns null, without touching the rest, when it is
     * missing, so callers must test for null; otherwise the first value is reused rather than
     * evaluated again.
     */
    public static Object[] evaluateArgsWithFirstArgNotMissing(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        Object value = argNodes[0].accept(evalVisitor).getValue();
        if (MissingDatum.isMissingValue(value)) {
            return null;
        }
        int nbrOfArgs = argNodes.length;
        Object[] args = new Object[nbrOfArgs];
        args[0] = value;
        IntStream.range(1, nbrOfArgs).forEach(i -> args[i] = argNodes[i].accept(evalVisitor).getValue());
        return args;
    }
}
