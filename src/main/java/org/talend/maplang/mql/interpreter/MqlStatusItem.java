package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;

/**
 * One item of the execution status.
 */
public interface MqlStatusItem {

    SeverityLevel getSeverityLevel();

    String getMessage();

    /**
     * @return the script range the item relates to, or null
     */
    Range getRange();

    /**
     * @return the path of the output element being produced when the item was logged, or null
     */
    String getElementPath();

    /**
     * @return the exception behind the item, or null
     */
    Throwable getException();
}
