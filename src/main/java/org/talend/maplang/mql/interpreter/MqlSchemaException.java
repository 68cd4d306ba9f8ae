package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class MqlSchemaException extends DSLException {

    private static final long serialVersionUID = 1L;

    public MqlSchemaException(String message) {
        super(message);
    }

    public MqlSchemaException(String message, Throwable cause) {
        super(message, cause);
    }

    public MqlSchemaException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }

    public MqlSchemaException(String message, Throwable cause, DslContent dslContent, Range range) {
        super(message, cause, dslContent, range);
    }
}
