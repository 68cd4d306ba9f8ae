/*
 * Holds every option for reading and writing CSV in one mutable object whose setters return this,
 * so calls can be chained. Instances come from the full constructor, the copy constructor, a
 * conversion from CsvRepConfig that turns its strings and enums into chars and CsvQuoteMode, or
 * the static factories, each of which hands out a fresh copy of a preset. CsvFormatUtil reads the
 * getters to build the library CSVFormat. setIgnoreSkipLines, inherited from RepConfiguration,
 * lets generic code switch header skipping off on read.
 */
package org.talend.transform.io.csv;

import java.nio.charset.StandardCharsets;

import com.valtano.util.Util;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.QuoteMode;

public class CsvConfiguration implements RepConfiguration {

    /**
     * Initialised by a method call rather than a literal, so it must stay declared above DEFAULT,
     * which reads it during class initialisation.
     */
    public static final String DEFAULT_CHARSET_NAME = StandardCharsets.UTF_8.name();

    public static final String DEFAULT_DELIMITER = ","; //$NON-NLS-N$

    public static final String DEFAULT_HEADER = "Col"; //$NON-NLS-N$

    public static final String DEFAULT_QUOTE_CHARACTER = "\"";

    public static final char DEFAULT_QUOTE_CHAR = '\"';

    /**
     * Matches the quote mode given to the DEFAULT preset.
     */
    public static final int DEFAULT_QUOTE_MODE = CsvQuoteMode.NONE.getCode();

    /**
     * The arguments are positional in constructor order. The first four are skipHeaderReading
     * true, skipHeaderWriting false, generateDefaultHeader false and defaultHeader null, and the
     * inline labels name the rest.
     */
    private static final CsvConfiguration DEFAULT = new CsvConfiguration(true, false, false, null,
            /* delimiter */DEFAULT_DELIMITER, /* quoteChar */CsvConstants.DOUBLE_QUOTE_CHAR, CsvQuoteMode.NONE, /* skipComment */
            false, /* commentStart */null, /* escape */null, /* ignoreSurroundingSpaces */false, /* ignoreEmptyLines */true,
            /* recordSeparator */"\r\n", /* nullString */null, /* allowMissingColumnNames */false, /* ignoreHeaderCase */false,
            /* trim */false, /* trailingDelimiter */false, /* charsetName */DEFAULT_CHARSET_NAME);

    /**
     * Static initialisers run in declaration order, so each derived preset is declared after the
     * one it copies; this one is an unchanged copy of DEFAULT.
     */
    private static final CsvConfiguration DEFAULT_READ = new CsvConfiguration(DEFAULT);

    /**
     * DEFAULT has skipHeaderReading true, so this is the only preset with it false.
     */
    private static final CsvConfiguration DEFAULT_READ_WITHOUT_HEADER = new CsvConfiguration(DEFAULT_READ)//
            .setSkipHeaderReading(false);

    /**
     * Setting skipHeaderWriting to false repeats the DEFAULT value, so this preset equals DEFAULT
     * field for field.
     */
    private static final CsvConfiguration DEFAULT_WRITE_WITH_HEADER = new CsvConfiguration(DEFAULT)//
            .setSkipHeaderWriting(false);

    /**
     * The only preset with skipHeaderWriting true.
     */
    private static final CsvConfiguration DEFAULT_WRITE_WITHOUT_HEADER = new CsvConfiguration(DEFAULT)//
            .setSkipHeaderWriting(true);

    /**
     * Each factory returns a new copy, so setters called on the result never change the shared
     * static presets.
     */
    public static CsvConfiguration getDefault() {
        return new CsvConfiguration(DEFAULT);
    }

    public static CsvConfiguration getDefaultRead() {
        return new CsvConfiguration(DEFAULT_READ);
    }

    public static CsvConfiguration getDefaultReadWithoutHeader() {
        return new CsvConfiguration(DEFAULT_READ_WITHOUT_HEADER);
    }

    public static CsvConfiguration getDefaultWriteWithHeader() {
        return new CsvConfiguration(DEFAULT_WRITE_WITH_HEADER);
    }

    public static CsvConfiguration getDefaultWriteWithoutHeader() {
        return new CsvConfiguration(DEFAULT_WRITE_WITHOUT_HEADER);
    }

    /**
     * Cleared by setIgnoreSkipLines(true); nothing else here changes it after construction except
     * its setter.
     */
    private boolean skipHeaderReading;

    private boolean skipHeaderWriting;

    private boolean generateDefaultHeader;

    private String defaultHeader;

    /**
     * Stored as given; CsvFormatUtil unescapes it when building the format and passes it on as a
     * String, so it is not limited to one character.
     */
    private String delimiter;

    private Character quoteChar;

    /**
     * May be null; CsvFormatUtil turns both null and NONE into a null library quote mode.
     */
    private CsvQuoteMode quoteMode;

    private boolean skipComment;

    /**
     * Passed to the CSV format only when skipComment is true.
     */
    private Character commentStart;

    private Character escape;

    private boolean ignoreSurroundingSpaces;

    private boolean ignoreEmptyLines;

    /**
     * When built from CsvRepConfig it is derived from the new line type by
     * recordSeparator(CsvRepConfig).
     */
    private String recordSeparator;

    private String nullString;

    private boolean allowMissingColumnNames;

    private boolean ignoreHeaderCase;

    private boolean trim;

    private boolean trailingDelimiter;

    private String charsetName;

    /**
     * No constructor fills it; it stays null until setHeaderFields is called.
     */
    private CsvHeaderFields headerFields;

    public CsvConfiguration(boolean skipHeaderReading, boolean skipHeaderWriting, boolean generateDefaultHeader,
            String defaultHeader, String delimiter, Character quoteChar, CsvQuoteMode quoteMode, boolean skipComment,
            Character commentStart, Character escape, boolean ignoreSurroundingSpaces, boolean ignoreEmptyLines,
            String recordSeparator, String nullString, boolean allowMissingColumnNames, boolean ignoreHeaderCase, boolean trim,
            boolean trailingDelimiter, String charsetName) {
        super();
        this.skipHeaderReading = skipHeaderReading;
        this.skipHeaderWriting = skipHeaderWriting;
        this.generateDefaultHeader = generateDefaultHeader;
        this.defaultHeader = defaultHeader;
        this.delimiter = delimiter;
        this.quoteChar = quoteChar;
        this.quoteMode = quoteMode;
        this.skipComment = skipComment;
        this.commentStart = commentStart;
        this.escape = escape;
        this.ignoreSurroundingSpaces = ignoreSurroundingSpaces;
        this.ignoreEmptyLines = ignoreEmptyLines;
        this.recordSeparator = recordSeparator;
        this.nullString = nullString;
        this.allowMissingColumnNames = allowMissingColumnNames;
        this.ignoreHeaderCase = ignoreHeaderCase;
        this.trim = trim;
        this.trailingDelimiter = trailingDelimiter;
        this.charsetName = charsetName;
    }

    /**
     * Copies every constructor argument. headerFields is not one of them, so the copy starts with
     * it null.
     */
    public CsvConfiguration(CsvConfiguration config) {
        this(config.skipHeaderReading, config.skipHeaderWriting, config.generateDefaultHeader, config.defaultHeader,
                config.delimiter, config.quoteChar, config.quoteMode, config.skipComment, config.commentStart, config.escape,
                config.ignoreSurroundingSpaces, config.ignoreEmptyLines, config.recordSeparator, config.nullString,
                config.allowMissingColumnNames, config.ignoreHeaderCase, config.trim, config.trailingDelimiter, config.charsetName);
    }

    /**
     * nullString, allowMissingColumnNames, ignoreHeaderCase and trailingDelimiter are not read
     * from csvRepConfig but fixed to null and false. The quote, comment and escape strings keep
     * only their first character. An empty comment string gives skipComment true with a null
     * commentStart, so no comment marker reaches the format.
     */
    public CsvConfiguration(CsvRepConfig csvRepConfig) {
        this(csvRepConfig.getSkipHeaderReading(), csvRepConfig.getSkipHeaderWriting(),
                csvRepConfig.getGenerateDefaultHeader(), csvRepConfig.getDefaultHeader(), csvRepConfig.getDelimiter(),
                asCharacter(csvRepConfig.getQuoteCharacter()), asCsvQuoteMode(csvRepConfig.getQuoteMode()),
                skipComment(csvRepConfig), asCharacter(csvRepConfig.getCommentStartCharacter()),
                asCharacter(csvRepConfig.getEscapeCharacter()), csvRepConfig.getIgnoreSurroundingSpaces(),
                csvRepConfig.getIgnoreEmptyLines(), recordSeparator(csvRepConfig), null, false, false, csvRepConfig.getTrim(), false,
                csvRepConfig.getEncoding());
    }

    /**
     * The separator of the new line type; SPECIFIED takes the configured new line, unescaped.
     */
    private static String recordSeparator(CsvRepConfig csvRepConfig) {
        // A null type makes the enum switch throw NullPointerException. Any type not listed falls
        // back to the platform line separator, so the output then depends on the machine running
        // it.
        switch (csvRepConfig.getNewLineType()) {
        case SPECIFIED:
            return Util.unescapeAll(csvRepConfig.getNewLine());
        case WINDOWS:
            return "\r\n";
        case UNIX:
            return "\n";
        case MAC:
            return "\r";
        default:
            return System.lineSeparator();
        }
    }

    /**
     * True whenever a comment start string is present, even an empty one.
     */
    private static boolean skipComment(CsvRepConfig csvRepConfig) {
        if (csvRepConfig.getCommentStartCharacter() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null or empty gives null; longer strings are cut to their first char, so "ab" yields 'a'.
     */
    private static Character asCharacter(String value) {
        if (value != null && !value.isEmpty()) {
            return value.charAt(0);
        } else {
            return null;
        }
    }

    /**
     * NEVER maps to CsvQuoteMode.NEVER, which CsvFormatUtil then turns into the library's NONE. A
     * null or unlisted mode gives null, never CsvQuoteMode.NONE.
     */
    private static CsvQuoteMode asCsvQuoteMode(QuoteMode quoteMode) {
        if (quoteMode != null) {
            switch (quoteMode) {
            case ALL:
                return CsvQuoteMode.ALL;
            case MINIMAL:
                return CsvQuoteMode.MINIMAL;
            case NON_NUMERIC:
                return CsvQuoteMode.NON_NUMERIC;
            case NEVER:
                return CsvQuoteMode.NEVER;
            }
        }
        return null;
    }

    public boolean isSkipHeaderReading() {
        return skipHeaderReading;
    }

    public CsvConfiguration setSkipHeaderReading(boolean skipHeaderReading) {
        this.skipHeaderReading = skipHeaderReading;
        return this;
    }

    public boolean isSkipHeaderWriting() {
        return skipHeaderWriting;
    }

    public CsvConfiguration setSkipHeaderWriting(boolean skipHeaderWriting) {
        this.skipHeaderWriting = skipHeaderWriting;
        return this;
    }

    public boolean isGenerateDefaultHeader() {
        return generateDefaultHeader;
    }

    public CsvConfiguration setGenerateDefaultHeader(boolean generateDefaultHeader) {
        this.generateDefaultHeader = generateDefaultHeader;
        return this;
    }

    public String getDefaultHeader() {
        return defaultHeader;
    }

    public CsvConfiguration setDefaultHeader(String defaultHeader) {
        this.defaultHeader = defaultHeader;
        return this;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public CsvConfiguration setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public Character getQuoteChar() {
        return quoteChar;
    }

    public CsvConfiguration setQuoteChar(Character quoteChar) {
        this.quoteChar = quoteChar;
        return this;
    }

    public CsvQuoteMode getQuoteMode() {
        return quoteMode;
    }

    public CsvConfiguration setQuoteMode(CsvQuoteMode quoteMode) {
        this.quoteMode = quoteMode;
        return this;
    }

    public boolean isSkipComment() {
        return skipComment;
    }

    public CsvConfiguration setSkipComment(boolean skipComment) {
        this.skipComment = skipComment;
        return this;
    }

    public Character getCommentStart() {
        return commentStart;
    }

    public CsvConfiguration setCommentStart(Character commentStart) {
        this.commentStart = commentStart;
        return this;
    }

    public Character getEscape() {
        return escape;
    }

    public CsvConfiguration setEscape(Character escape) {
        this.escape = escape;
        return this;
    }

    public boolean isIgnoreSurroundingSpaces() {
        return ignoreSurroundingSpaces;
    }

    public CsvConfiguration setIgnoreSurroundingSpaces(boolean ignoreSurroundingSpaces) {
        this.ignoreSurroundingSpaces = ignoreSurroundingSpaces;
        return this;
    }

    public boolean isIgnoreEmptyLines() {
        return ignoreEmptyLines;
    }

    public CsvConfiguration setIgnoreEmptyLines(boolean ignoreEmptyLines) {
        this.ignoreEmptyLines = ignoreEmptyLines;
        return this;
    }

    public String getRecordSeparator() {
        return recordSeparator;
    }

    public CsvConfiguration setRecordSeparator(String recordSeparator) {
        this.recordSeparator = recordSeparator;
        return this;
    }

    public String getNullString() {
        return nullString;
    }

    public CsvConfiguration setNullString(String nullString) {
        this.nullString = nullString;
        return this;
    }

    public boolean isAllowMissingColumnNames() {
        return allowMissingColumnNames;
    }

    public CsvConfiguration setAllowMissingColumnNames(boolean allowMissingColumnNames) {
        this.allowMissingColumnNames = allowMissingColumnNames;
        return this;
    }

    public boolean isIgnoreHeaderCase() {
        return ignoreHeaderCase;
    }

    public CsvConfiguration setIgnoreHeaderCase(boolean ignoreHeaderCase) {
        this.ignoreHeaderCase = ignoreHeaderCase;
        return this;
    }

    public boolean isTrim() {
        return trim;
    }

    public CsvConfiguration setTrim(boolean trim) {
        this.trim = trim;
        return this;
    }

    public boolean isTrailingDelimiter() {
        return trailingDelimiter;
    }

    public CsvConfiguration setTrailingDelimiter(boolean trailingDelimiter) {
        this.trailingDelimiter = trailingDelimiter;
        return this;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public CsvConfiguration setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return this;
    }

    public CsvHeaderFields getHeaderFields() {
        return headerFields;
    }

    public CsvConfiguration setHeaderFields(CsvHeaderFields headerFields) {
        this.headerFields = headerFields;
        return this;
    }

    /**
     * Only true has an effect, turning header skipping on read off. False leaves skipHeaderReading
     * as it was, and the writing flag is never touched.
     */
    @Override
    public void setIgnoreSkipLines(boolean ignoreSkipLines) {
        if (ignoreSkipLines) {
            setSkipHeaderReading(false);
        }
    }
}
