/*
 * Signals a failure of the MQL functions as a DSLException, made from a message alone, with a
 * cause, or with the script content and the range it concerns.
 */
package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MqlFunctionException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlFunctionException(String message) {
        super(message);
    }

    public MqlFunctionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Use this form when the failing node's range is known.
     */
    public MqlFunctionException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }
}
