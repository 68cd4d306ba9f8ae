package org.talend.maplang.el.parser;

/**
 * Severity of a DSL problem, from the lowest to the highest.
 */
public enum SeverityLevel {
    /**
     * The declaration order is the severity order that compareTo and isGreaterOrEqualsTo use.
     */
    OK,
    INFO,
    WARN,
    ERROR,
    FATAL;

    public boolean isFatal() {
        return this == FATAL;
    }

    public boolean isGreaterOrEqualsTo(SeverityLevel level) {
        return compareTo(level) >= 0;
    }
}
