/*
 * Signals a datum operation the value does not allow, such as setting an item by index on a
 * builder that is not an array builder.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.el.parser.DSLException;

public class MqlDatumException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlDatumException(String message) {
        super(message);
    }

    public MqlDatumException(String message, Throwable cause) {
        super(message, cause);
    }
}
