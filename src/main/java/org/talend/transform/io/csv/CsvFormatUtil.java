package org.talend.transform.io.csv;

import com.valtano.util.Util;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;

public class CsvFormatUtil {
    
    /**
     * Computes CSV parsing format for given configuration
     * @param config CSV format configuration for source
     * @return {@link CSVFormat} object corresponding to given configuration
     */
    public static CSVFormat getCSVFormatForReading(CsvConfiguration config) {
        // Reading and writing currently build the same format; both take the skip-header flag from
        // isSkipHeaderWriting.
        return getCSVFormat(config)
                .builder()
                .setSkipHeaderRecord(config.isSkipHeaderWriting())
                .build();
    }

    /**
     * Computes CSV writing format for given configuration
     * @param config CSV format configuration for target
     * @return {@link CSVFormat} object corresponding to given configuration
     */
    public static CSVFormat getCSVFormatForWriting(CsvConfiguration config) {
        return getCSVFormat(config)
                .builder()
                .setSkipHeaderRecord(config.isSkipHeaderWriting())
                .build();
    }

    private static CSVFormat getCSVFormat(CsvConfiguration config) {
        return CSVFormat.DEFAULT.builder()
                .setDelimiter(getDelimiter(config))
                .setQuote(config.getQuoteChar())
                .setQuoteMode(getQuoteMode(config))
                .setCommentMarker(getCommentCharacter(config))
                .setEscape(config.getEscape())
                .setIgnoreSurroundingSpaces(config.isIgnoreSurroundingSpaces())
                .setIgnoreEmptyLines(config.isIgnoreEmptyLines())
                .setRecordSeparator(config.getRecordSeparator())
                .setNullString(config.getNullString())
                .setAllowMissingColumnNames(config.isAllowMissingColumnNames())
                .setIgnoreHeaderCase(config.isIgnoreHeaderCase())
                .setTrim(config.isTrim())
                .setTrailingDelimiter(config.isTrailingDelimiter())
                .build();
    }

    /**
     * Specifies the delimiter that separates CSV record field values.
     * @param config CSV configuration
     * @return CSV fields delimiter character configured for this format.
     */
    protected static String getDelimiter(CsvConfiguration config) {
        // The configured delimiter may be written in escaped form and is unescaped before use.
        return Util.unescapeAll(config.getDelimiter());
    }

    /**
     * Specifies the comment start marker of the format.
     * @param config CSV configuration
     * @return comment start marker or {@code null} if comments are not skipped
     */
    protected static Character getCommentCharacter(CsvConfiguration config) {
        // Comment lines are only recognised when skipping is on; otherwise the marker is null and
        // lines starting with it are read as data.
        return config.isSkipComment() ? config.getCommentStart() : null;
    }

    /**
     * Specifies the quote mode to use to escape field values in CSV records when writing.
     * @param config CSV configuration
     * @return quote mode to use, {@code null} by default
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
                // NEVER maps to the library's NONE, while NONE maps to null so the format keeps
                // its default quote mode.
                case NEVER:
                    return QuoteMode.NONE;
                case NONE:
                    return null;
            }
        }
        return null;
    }

}
