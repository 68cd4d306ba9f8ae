package org.talend.maplang.mql.interpreter;

import java.util.List;

import org.talend.maplang.el.parser.SeverityLevel;

/**
 * The items (errors, warnings, information) logged while a script is compiled and evaluated.
 */
public interface MqlExecutionStatus {

    List<MqlStatusItem> getStatusItems();

    /**
     * @return the highest severity level of the items, {@link SeverityLevel#OK} when there is none
     */
    SeverityLevel getHighestSeverityLevel();
}
