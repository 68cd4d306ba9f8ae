package org.talend.maplang.el.parser;

import java.util.Set;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.CustomOpFunction.Kind;

/**
 * The functions that may also be written as operators ({@link CustomOpFunction}): the parser turns
 * <code>a in [1, 2]</code> into a call of the function, and the printer prints the call back in
 * operator form. Operator words are matched case-insensitively; an operator of several words (e.g.
 * "not in") is matched with single spaces between its words.
 */
public interface CustomOperators {

    /**
     * @return the lower-case first operator words (position 0) of the operators of this kind
     */
    Set<String> getOperators(Kind kind);

    /**
     * @return the function of the operator of this kind whose first word (position 0) is the given
     *         one, or null
     */
    CustomOpFunction getFunctionByOperator(Kind kind, String operator);

    /**
     * @return the function of this name when it may be written as an operator, otherwise null
     */
    CustomOpFunction getFunction(String functionName);
}
