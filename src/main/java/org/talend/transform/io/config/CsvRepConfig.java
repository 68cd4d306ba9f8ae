/*
 * Holds the settings for CSV data: header handling; the delimiter, quote, escape and comment
 * characters; a quote mode; the line ending; and whitespace and empty-line handling. It also
 * inherits the UTF-8 encoding default from CharRepConfigBase. The getters for the delimiter, quote
 * character, empty-line flag and line-ending type pass a default, while the other getters pass
 * none. Enum options are stored as text and turned back into constants with valueOf. Setters
 * return this for chaining, and newBuilder and build hand back that same instance.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public class CsvRepConfig extends CharRepConfigBase<CsvRepConfig> {

    public static final String REP_NAME = "Csv"; //$NON-NLS-1$

    public static final String CLASSNAME = "org.talend.transform.io.config.CsvRepConfig"; //$NON-NLS-1$

    private static final String TRIM = "trim"; //$NON-NLS-1$

    private static final String NEW_LINE = "newLine"; //$NON-NLS-1$

    private static final String NEW_LINE_TYPE = "newLineType"; //$NON-NLS-1$

    private static final String IGNORE_EMPTY_LINES = "ignoreEmptyLines"; //$NON-NLS-1$

    private static final String IGNORE_SURROUNDING_SPACES = "ignoreSurroundingSpaces"; //$NON-NLS-1$

    private static final String ESCAPE_CHARACTER = "escapeCharacter"; //$NON-NLS-1$

    private static final String COMMENT_START_CHARACTER = "commentStartCharacter"; //$NON-NLS-1$

    private static final String QUOTE_MODE = "quoteMode"; //$NON-NLS-1$

    private static final String QUOTE_CHARACTER = "quoteCharacter"; //$NON-NLS-1$

    private static final String DELIMITER = "delimiter"; //$NON-NLS-1$

    private static final String DEFAULT_HEADER = "defaultHeader"; //$NON-NLS-1$

    private static final String GENERATE_DEFAULT_HEADER = "generateDefaultHeader"; //$NON-NLS-1$

    private static final String SKIP_HEADER_WRITING = "skipHeaderWriting"; //$NON-NLS-1$

    private static final String SKIP_HEADER_READING = "skipHeaderReading"; //$NON-NLS-1$

    /**
     * setIgnoreEmptyLines stores false as false. So an explicit setIgnoreEmptyLines(false) is read
     * back as false by getIgnoreEmptyLines and is not replaced by this default of true.
     */
    private static final boolean DEFAULT_IGNORE_EMPTY_LINES = true;

    /**
     * Must match a NewLineType constant name, because getNewLineType passes this default straight
     * to valueOf.
     */
    private static final String DEFAULT_NEW_LINE_TYPE = "PLATFORM"; //$NON-NLS-1$

    /**
     * The delimiter and quote character defaults are each a one-character string: a comma here and
     * a double quote below.
     */
    private static final String DEFAULT_DELIMITER = ","; //$NON-NLS-1$

    private static final String DEFAULT_QUOTE_CHARACTER = "\""; //$NON-NLS-1$

    public CsvRepConfig() {
        super(REP_NAME);
    }

    public CsvRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public boolean getSkipHeaderReading() {
        return optBoolean(SKIP_HEADER_READING);
    }

    public CsvRepConfig setSkipHeaderReading(boolean skipHeaderReading) {
        put(SKIP_HEADER_READING, skipHeaderReading);
        return this;
    }

    public boolean getSkipHeaderWriting() {
        return optBoolean(SKIP_HEADER_WRITING);
    }

    public CsvRepConfig setSkipHeaderWriting(boolean skipHeaderWriting) {
        put(SKIP_HEADER_WRITING, skipHeaderWriting);
        return this;
    }

    public boolean getGenerateDefaultHeader() {
        return optBoolean(GENERATE_DEFAULT_HEADER);
    }

    public CsvRepConfig setGenerateDefaultHeader(boolean generateDefaultHeader) {
        put(GENERATE_DEFAULT_HEADER, generateDefaultHeader);
        return this;
    }

    public String getDefaultHeader() {
        return optString(DEFAULT_HEADER);
    }

    public CsvRepConfig setDefaultHeader(String defaultHeader) {
        put(DEFAULT_HEADER, defaultHeader);
        return this;
    }

    public String getDelimiter() {
        return optString(DELIMITER, DEFAULT_DELIMITER);
    }

    public CsvRepConfig setDelimiter(String delimiter) {
        put(DELIMITER, delimiter);
        return this;
    }

    public String getQuoteCharacter() {
        return optString(QUOTE_CHARACTER, DEFAULT_QUOTE_CHARACTER);
    }

    public CsvRepConfig setQuoteCharacter(String quoteCharacter) {
        put(QUOTE_CHARACTER, quoteCharacter);
        return this;
    }

    /**
     * A null from optEnum stays null. Any non-null text that is not a QuoteMode constant name
     * makes valueOf throw IllegalArgumentException.
     */
    public QuoteMode getQuoteMode() {
        String quoteMode = optEnum(QUOTE_MODE, "org.talend.transform.io.config.QuoteMode"); //$NON-NLS-1$
        return quoteMode == null ? null : QuoteMode.valueOf(quoteMode);
    }

    public CsvRepConfig setQuoteMode(QuoteMode quoteMode) {
        // The getter reads this text back with valueOf, so the round trip only works while
        // toString gives the constant's name.
        put(QUOTE_MODE, quoteMode == null ? null : quoteMode.toString());
        return this;
    }

    public String getCommentStartCharacter() {
        return optString(COMMENT_START_CHARACTER);
    }

    public CsvRepConfig setCommentStartCharacter(String commentStartCharacter) {
        put(COMMENT_START_CHARACTER, commentStartCharacter);
        return this;
    }

    public String getEscapeCharacter() {
        return optString(ESCAPE_CHARACTER);
    }

    public CsvRepConfig setEscapeCharacter(String escapeCharacter) {
        put(ESCAPE_CHARACTER, escapeCharacter);
        return this;
    }

    public boolean getIgnoreSurroundingSpaces() {
        return optBoolean(IGNORE_SURROUNDING_SPACES);
    }

    public CsvRepConfig setIgnoreSurroundingSpaces(boolean ignoreSurroundingSpaces) {
        put(IGNORE_SURROUNDING_SPACES, ignoreSurroundingSpaces);
        return this;
    }

    public boolean getIgnoreEmptyLines() {
        return optBoolean(IGNORE_EMPTY_LINES, DEFAULT_IGNORE_EMPTY_LINES);
    }

    public CsvRepConfig setIgnoreEmptyLines(boolean ignoreEmptyLines) {
        put(IGNORE_EMPTY_LINES, ignoreEmptyLines);
        return this;
    }

    /**
     * Unlike getQuoteMode, there is no null check here. The code relies on optEnum returning the
     * PLATFORM default when no line-ending type is stored.
     */
    public NewLineType getNewLineType() {
        String newLineType = optEnum(NEW_LINE_TYPE, "org.talend.transform.io.config.NewLineType", DEFAULT_NEW_LINE_TYPE); //$NON-NLS-1$
        return NewLineType.valueOf(newLineType);
    }

    /**
     * Same storage rule as setQuoteMode: the text written here must be a constant name for
     * getNewLineType's valueOf to accept it.
     */
    public CsvRepConfig setNewLineType(NewLineType newLineType) {
        put(NEW_LINE_TYPE, newLineType == null ? null : newLineType.toString());
        return this;
    }

    public String getNewLine() {
        return optString(NEW_LINE);
    }

    public CsvRepConfig setNewLine(String newLine) {
        put(NEW_LINE, newLine);
        return this;
    }

    public boolean getTrim() {
        return optBoolean(TRIM);
    }

    public CsvRepConfig setTrim(boolean trim) {
        put(TRIM, trim);
        return this;
    }

    /**
     * Same builder shape as the other configs: build returns the very instance newBuilder created.
     */
    public static CsvRepConfig newBuilder() {
        return new CsvRepConfig();
    }

    public CsvRepConfig build() {
        return this;
    }

    @Override
    public CsvRepConfig self() {
        return this;
    }

    /**
     * Always CSV, whatever values are stored.
     */
    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.CSV;
    }
}
