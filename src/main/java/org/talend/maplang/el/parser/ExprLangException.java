/*
 * Expression-language variant of DSLException that adds no state: each constructor passes its
 * arguments unchanged to the matching DSLException constructor, so severity, content and range
 * follow those rules.
 */
package org.talend.maplang.el.parser;

/**
 * Error raised while parsing or validating an expression.
 */
public class ExprLangException extends DSLException {

    private static final long serialVersionUID = 1L;

    public ExprLangException(String message) {
        super(message);
    }

    public ExprLangException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExprLangException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public ExprLangException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
