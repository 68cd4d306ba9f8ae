package org.talend.transform.io.config;

/**
 * CSV quoting policies as stored in a CsvRepConfig.
 */
public enum QuoteMode {
    /**
     * The constants carry no data; how each one quotes is decided by the code that reads the
     * config.
     */
    ALL,
    MINIMAL,
    NON_NUMERIC,
    NEVER
}
