/*
 * Signals that a path read through MqlDatum.get is not known, reported as a DSLException.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.el.parser.DSLException;

public class MqlUnknownPathException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlUnknownPathException(String message) {
        super(message);
    }
}
