package org.talend.transform.io.csv;

/**
 * Quote modes of the CSV representation; NONE leaves the format's own default in place.
 */
public enum CsvQuoteMode {

    /**
     * Codes run 0 to 4 in declaration order; NONE keeps the format's default.
     */
    NONE(0), ALL(1), MINIMAL(2), NON_NUMERIC(3), NEVER(4);

    private final int _code;

    CsvQuoteMode(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
