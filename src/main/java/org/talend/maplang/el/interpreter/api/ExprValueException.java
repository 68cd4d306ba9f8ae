package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised by an operation or a conversion of an expression value.
 */
public class ExprValueException extends DSLException {

    private static final long serialVersionUID = 1L;

    public ExprValueException(String message) {
        super(message);
    }

    public ExprValueException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The ranged forms tie the error to the DSL content and source range of the failing part, so
     * it can be reported at that place.
     */
    public ExprValueException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public ExprValueException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
