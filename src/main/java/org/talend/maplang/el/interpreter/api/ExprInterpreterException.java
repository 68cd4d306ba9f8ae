package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised while interpreting an expression.
 */
public class ExprInterpreterException extends DSLException {

    private static final long serialVersionUID = 1L;

    public ExprInterpreterException(String message) {
        super(message);
    }

    /**
     * The cause is kept so the underlying error can be traced.
     */
    public ExprInterpreterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The content and range locate the error in the expression source.
     */
    public ExprInterpreterException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public ExprInterpreterException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
