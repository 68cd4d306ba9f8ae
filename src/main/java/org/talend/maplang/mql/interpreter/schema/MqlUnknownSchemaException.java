package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.el.parser.DSLException;

/**
 * Raised when a schema cannot be known before the values are.
 */
public class MqlUnknownSchemaException extends DSLException {

    private static final long serialVersionUID = 1L;

    /**
     * There is no message or cause, so callers can tell this fault only by its type.
     */
    public MqlUnknownSchemaException() {
        super();
    }
}
