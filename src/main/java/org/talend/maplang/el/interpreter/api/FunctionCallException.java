package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised by a function call of an expression.
 */
public class FunctionCallException extends DSLException {

    private static final long serialVersionUID = 1L;

    public FunctionCallException(String message) {
        super(message);
    }

    public FunctionCallException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The visitor uses the ranged forms so the error points at the call node; the message-only
     * form is used when Java calls are not allowed.
     */
    public FunctionCallException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public FunctionCallException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
