/*
 * Exception signalling that an expression met a missing value; the full constructor hands message,
 * cause, script content and range to DSLException.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Raised when an expression meets a missing value.
 */
public class MissingValueException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MissingValueException() {
        super();
    }

    public MissingValueException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
