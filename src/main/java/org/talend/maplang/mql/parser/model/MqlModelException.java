package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;

/**
 * Violation of a rule of the query model, such as two group keys with the same alias; the range,
 * when known, is the one of the faulty element.
 */
public class MqlModelException extends DSLException {

    private static final long serialVersionUID = 1L;

    /**
     * No range: for an element whose position is not known.
     */
    public MqlModelException(String message) {
        super(message);
    }

    public MqlModelException(String message, Range range) {
        super(message, null, range);
    }
}
