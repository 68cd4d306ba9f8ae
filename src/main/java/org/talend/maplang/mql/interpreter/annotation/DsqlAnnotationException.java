package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;

public class DsqlAnnotationException extends DSLException {

    private static final long serialVersionUID = 1L;

    public DsqlAnnotationException(String message, DslContent dslContent, Range range) {
        super(message, dslContent, range);
    }
}
