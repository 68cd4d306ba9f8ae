package org.talend.transform.apache.commons.csv;

/**
 * Controls which fields a CSV printer wraps in quotes; NONE relies on an escape character instead
 * and fails without one.
 */
public enum QuoteMode {

    /**
     * Quotes all fields.
     */
    ALL,

    /**
     * Quotes all non-null fields.
     */
    ALL_NON_NULL,

    /**
     * Quotes fields which contain special characters such as a delimiter, double-quote or line termination
     * characters.
     */
    MINIMAL,

    /**
     * Quotes all non-numeric fields.
     */
    NON_NUMERIC,

    /**
     * Never quotes fields. When the delimiter occurs in data, it is preceded by the current escape character. If the
     * escape character is not set, an exception is thrown.
     */
    NONE

}
