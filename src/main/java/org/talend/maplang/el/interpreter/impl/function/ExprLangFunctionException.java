/*
 * Carries an error message up to DSLException, optionally with a cause and with the DSL content
 * and range it concerns; each of the four constructors only passes its arguments to the matching
 * superclass constructor.
 */
package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised by a function of the expression language: wrong arguments or a failed call.
 */
public class ExprLangFunctionException extends DSLException {

    /**
     * Fixed serialization version, needed because the class is Serializable through Throwable.
     */
    private static final long serialVersionUID = 1L;

    public ExprLangFunctionException(String message) {
        super(message);
    }

    public ExprLangFunctionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExprLangFunctionException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public ExprLangFunctionException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
