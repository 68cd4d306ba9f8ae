package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

/**
 * Error raised while parsing a query script, with the range of the fault when known. For a call
 * of an unknown function, it tells the number of arguments of the call.
 */
public class MqlParserException extends DSLException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 unless set. MqlParser sets it only for unknown-function errors.
     */
    private int unknownFuncArgCount = -1;

    /**
     * Has no cause, content or range. It is used for errors found after parsing, such as input
     * that is not a path.
     */
    public MqlParserException(String message) {
        super(message);
    }

    public MqlParserException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }

    /**
     * @return the number of arguments of the call of an unknown function, -1 for other errors
     */
    public int getUnknownFuncArgCount() {
        return unknownFuncArgCount;
    }

    public void setUnknownFuncArgCount(int unknownFuncArgCount) {
        this.unknownFuncArgCount = unknownFuncArgCount;
    }
}
