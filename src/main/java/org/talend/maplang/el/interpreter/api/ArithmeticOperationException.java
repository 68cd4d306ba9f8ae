package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised by an arithmetic operation (+, -, *, /, %) of an expression.
 */
public class ArithmeticOperationException extends DSLException {

    private static final long serialVersionUID = 1L;

    /**
     * Without content and range, the error carries no position in the expression text.
     */
    public ArithmeticOperationException(String message) {
        super(message);
    }

    public ArithmeticOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The content and range locate the failing operation in the expression source.
     */
    public ArithmeticOperationException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public ArithmeticOperationException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
