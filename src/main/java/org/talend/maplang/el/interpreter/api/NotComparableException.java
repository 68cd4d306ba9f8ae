package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised when two values of an expression cannot be compared.
 */
public class NotComparableException extends DSLException {

    private static final long serialVersionUID = 1L;

    public NotComparableException(String message) {
        super(message);
    }

    public NotComparableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The visitor raises this at the comparison node's range, with the ExprValueException from
     * compareTo as the cause.
     */
    public NotComparableException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public NotComparableException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
