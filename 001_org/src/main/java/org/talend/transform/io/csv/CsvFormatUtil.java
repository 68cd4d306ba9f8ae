/*
 * Turns a CsvConfiguration into a commons-csv CSVFormat. getCSVFormat copies each option onto a
 * builder started from CSVFormat.DEFAULT, with the delimiter, comment marker and quote mode first
 * translated by the helper methods. The public reading and writing entry points then rebuild that
 * format to add the header-record skipping flag.
 */
package org.talend.transform.io.csv;

import com.valtano.util.Util;

import org.talend.transform.apache.commons.csv.CSVFormat;
import org.talend.transform.apache.commons.csv.QuoteMode;

public class CsvFormatUtil {

    public static CSVFormat getCSVFormatForReading(CsvConfiguration config) {
        return getCSVFormat(config)//
                .builder().setSkipHeaderRecord(config.isSkipHeaderWriting()).build();
    }

    public static CSVFormat getCSVFormatForWriting(CsvConfiguration config) {
        return getCSVFormat(config)//
                .builder().setSkipHeaderRecord(config.isSkipHeaderWriting()).build();
    }

    /**
     * Options not set here keep their CSVFormat.DEFAULT values; a null from the configuration is
     * handed to the builder as is.
     */
    private static CSVFormat getCSVFormat(CsvConfiguration config) {
        return CSVFormat.DEFAULT.builder()//
                .setDelimiter(getDelimiter(config))//
                .setQuote(config.getQuoteChar())//
                .setQuoteMode(getQuoteMode(config))//
                .setCommentMarker(getCommentCharacter(config))//
                .setEscape(config.getEscape())//
                .setIgnoreSurroundingSpaces(config.isIgnoreSurroundingSpaces())//
                .setIgnoreEmptyLines(config.isIgnoreEmptyLines())//
                .setRecordSeparator(config.getRecordSeparator())//
                .setNullString(config.getNullString())//
                .setAllowMissingColumnNames(config.isAllowMissingColumnNames())//
                .setIgnoreHeaderCase(config.isIgnoreHeaderCase())//
                .setTrim(config.isTrim())//
                .setTrailingDelimiter(config.isTrailingDelimiter())//
                .build();
    }

    protected static String getDelimiter(CsvConfiguration config) {
        return Util.unescapeAll(config.getDelimiter());
    }

    /**
     * A null comment marker turns comment recognition off, so the configured comment start takes
     * effect only when skipComment is set.
     */
    protected static Character getCommentCharacter(CsvConfiguration config) {
        return config.isSkipComment() ? config.getCommentStart() : null;
    }

    /**
     * Maps the configuration's enum onto the library's, renaming NEVER to QuoteMode.NONE; NONE, a
     * null mode and any constant not listed all yield null, which getCSVFormat passes straight to
     * setQuoteMode.
     */
    public static QuoteMode getQuoteMode(CsvConfiguration config) {
        CsvQuoteMode quoteMode = config.getQuoteMode();
        if (quoteMode != null) {
            switch (quoteMode) {
            case ALL:
                return QuoteMode.ALL;
            case MINIMAL:
                return QuoteMode.MINIMAL;
            case NON_NUMERIC:
                return QuoteMode.NON_NUMERIC;
            case NEVER:
                return QuoteMode.NONE;
            case NONE:
                return null;
            }
        }
        return null;
    }

}
