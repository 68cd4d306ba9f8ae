package org.talend.maplang.el.parser;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;

/**
 * The functions a parser may call, found by name case-insensitively. <code>java:call</code> and
 * <code>java:new</code> are not part of this set unless they are registered: they are recognised by
 * their names (see the interpreter's JavaFunction).
 */
public interface DSLFunctions {

    /**
     * Names are matched whatever their case, as for getFunction, and java:call and java:new count
     * only when they are registered.
     */
    boolean isDefinedFunction(String name);

    /**
     * @return the function of this name, or null when there is none
     */
    ExprLangFunction getFunction(String name);

    /**
     * @return true when the function of this name receives its argument nodes unevaluated
     *         ({@link org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction})
     */
    boolean isExtendedFunction(String name);
}
