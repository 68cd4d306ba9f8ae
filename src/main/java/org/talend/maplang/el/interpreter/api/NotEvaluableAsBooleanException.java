package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised when a value of an expression has no boolean meaning.
 */
public class NotEvaluableAsBooleanException extends DSLException {

    private static final long serialVersionUID = 1L;

    public NotEvaluableAsBooleanException(String message) {
        super(message);
    }

    public NotEvaluableAsBooleanException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotEvaluableAsBooleanException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    /**
     * The and/or visitors pass a pending DSLException as the cause and reuse its range, so the
     * range may be a child's rather than the operator's.
     */
    public NotEvaluableAsBooleanException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
