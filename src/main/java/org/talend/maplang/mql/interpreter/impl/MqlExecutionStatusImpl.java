/*
 * Collects the status items logged by the interpreter and tracks the most severe level among them.
 * addItem appends an immutable StatusItem and may raise the highest level, clear empties the list
 * and puts the level back to OK, and getStatusItems exposes a read-only view of the same list.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlStatusItem;

/**
 * The items logged by the interpreter, in the order they were added.
 */
public class MqlExecutionStatusImpl implements MqlExecutionStatus {

    private final List<MqlStatusItem> statusItems = new ArrayList<>();

    /**
     * Starts at OK, so a status with no items, or only items without a level, reports OK.
     */
    private SeverityLevel highestSeverityLevel = SeverityLevel.OK;

    public void addItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception) {
        statusItems.add(new StatusItem(severityLevel, message, range, elementPath, exception));
        // An item with a null level is still stored but leaves the highest level unchanged.
        if (severityLevel != null && severityLevel.isGreaterOrEqualsTo(highestSeverityLevel)) {
            highestSeverityLevel = severityLevel;
        }
    }

    public int getSize() {
        return statusItems.size();
    }

    public void clear() {
        statusItems.clear();
        // Resetting the level together with the items makes a cleared status report OK again.
        highestSeverityLevel = SeverityLevel.OK;
    }

    @Override
    public List<MqlStatusItem> getStatusItems() {
        // The view wraps the live list, so it shows later addItem and clear calls while callers
        // cannot change it.
        return Collections.unmodifiableList(statusItems);
    }

    @Override
    public SeverityLevel getHighestSeverityLevel() {
        return highestSeverityLevel;
    }

    private static class StatusItem implements MqlStatusItem {

        private final SeverityLevel severityLevel;

        private final String message;

        private final Range range;

        private final String elementPath;

        private final DSLException exception;

        StatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
                DSLException exception) {
            this.severityLevel = severityLevel;
            this.message = message;
            this.range = range;
            this.elementPath = elementPath;
            this.exception = exception;
        }

        @Override
        public SeverityLevel getSeverityLevel() {
            return severityLevel;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Range getRange() {
            return range;
        }

        @Override
        public String getElementPath() {
            return elementPath;
        }

        @Override
        public Throwable getException() {
            return exception;
        }
    }
}
