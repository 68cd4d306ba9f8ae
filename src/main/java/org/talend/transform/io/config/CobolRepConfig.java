/*
 * Holds the settings for COBOL data: an encoding, a byte order, a threshold for large OCCURS
 * groups, and boolean switches for how decimals and input are read. Values are stored under string
 * keys through RepConfigBase. Setters return this so they chain, and newBuilder and build hand
 * back that same instance. Unlike the CSV and EDI configs, it extends RepConfigBase directly, so
 * it inherits no encoding handling and its own getEncoding has no UTF-8 fallback.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public class CobolRepConfig extends RepConfigBase<CobolRepConfig> {

    public static final String REP_NAME = "Cobol"; //$NON-NLS-1$

    /**
     * Must match this class's fully qualified name, because getClassName returns it. Moving or
     * renaming the class without updating this literal leaves the two out of step.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config.CobolRepConfig"; //$NON-NLS-1$

    private static final String INPUT_VARIABLE_BLOCKED_FORMAT = "inputVariableBlockedFormat"; //$NON-NLS-1$

    private static final String ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS = "allowAnyCharForPackedDecimals"; //$NON-NLS-1$

    private static final String ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS = "allowAnyCharForZonedDecimals"; //$NON-NLS-1$

    private static final String ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS = "allowAnyCharForDisplayDecimals"; //$NON-NLS-1$

    private static final String ALLOW_SPACES_FOR_PACKED_DECIMALS = "allowSpacesForPackedDecimals"; //$NON-NLS-1$

    private static final String PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES = "padDecimalsOnReadWithLeadingZeroes"; //$NON-NLS-1$

    private static final String LARGE_OCCURS_ERROR_THRESHOLD = "largeOccursErrorThreshold"; //$NON-NLS-1$

    private static final String BYTE_ORDER = "byteOrder"; //$NON-NLS-1$

    /**
     * Same key text as the encoding key in CharRepConfigBase, but getEncoding below passes no
     * default to optString, so an unset encoding does not fall back to UTF-8 here.
     */
    private static final String ENCODING = "encoding"; //$NON-NLS-1$

    private static final String INPUT_REPLACE_ALL_CRLF_WITH_LF = "inputReplaceAllCRLFWithLF"; //$NON-NLS-1$

    private static final String INPUT_ACCEPT_EARLY_END_OF_FILE = "inputAcceptEarlyEndOfFile"; //$NON-NLS-1$

    private static final String INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES = "inputApplyDefaultChoiceStrategyToAllAlternatives"; //$NON-NLS-1$ 

    /**
     * Starts an empty config carrying REP_NAME. The JSONObject constructor below instead takes its
     * keys from an existing object.
     */
    public CobolRepConfig() {
        super(REP_NAME);
    }

    public CobolRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public String getEncoding() {
        return optString(ENCODING);
    }

    public CobolRepConfig setEncoding(String encoding) {
        put(ENCODING, encoding);
        return this;
    }

    public String getByteOrder() {
        return optString(BYTE_ORDER);
    }

    /**
     * The byte order is kept as free text, and nothing in this class checks it against a known set
     * of values.
     */
    public CobolRepConfig setByteOrder(String byteOrder) {
        put(BYTE_ORDER, byteOrder);
        return this;
    }

    /**
     * Read with optInt and no default. Any int, including zero or a negative number, is stored by
     * the setter exactly as given.
     */
    public int getLargeOccursErrorThreshold() {
        return optInt(LARGE_OCCURS_ERROR_THRESHOLD);
    }

    public CobolRepConfig setLargeOccursErrorThreshold(int largeOccursErrorThreshold) {
        put(LARGE_OCCURS_ERROR_THRESHOLD, largeOccursErrorThreshold);
        return this;
    }

    public boolean getPadDecimalsOnReadWithLeadingZeroes() {
        return optBoolean(PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES);
    }

    public CobolRepConfig setPadDecimalsOnReadWithLeadingZeroes(boolean padDecimalsOnReadWithLeadingZeroes) {
        // A false argument is passed to put as null rather than as Boolean.FALSE, and the getter
        // reads the key back with optBoolean and no default. Every boolean setter in this class
        // uses this true-or-null form, while the boolean setters in the CSV and EDI configs store
        // false as given.
        put(PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES, padDecimalsOnReadWithLeadingZeroes ? true : null);
        return this;
    }

    public boolean getAllowSpacesForPackedDecimals() {
        return optBoolean(ALLOW_SPACES_FOR_PACKED_DECIMALS);
    }

    public CobolRepConfig setAllowSpacesForPackedDecimals(boolean allowSpacesForPackedDecimals) {
        put(ALLOW_SPACES_FOR_PACKED_DECIMALS, allowSpacesForPackedDecimals ? true : null);
        return this;
    }

    public boolean getAllowAnyCharForDisplayDecimals() {
        return optBoolean(ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS);
    }

    public CobolRepConfig setAllowAnyCharForDisplayDecimals(boolean allowAnyCharForDisplayDecimals) {
        put(ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS, allowAnyCharForDisplayDecimals ? true : null);
        return this;
    }

    public boolean getAllowAnyCharForZonedDecimals() {
        return optBoolean(ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS);
    }

    public CobolRepConfig setAllowAnyCharForZonedDecimals(boolean allowAnyCharForZonedDecimals) {
        put(ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS, allowAnyCharForZonedDecimals ? true : null);
        return this;
    }

    public boolean getAllowAnyCharForPackedDecimals() {
        return optBoolean(ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS);
    }

    public CobolRepConfig setAllowAnyCharForPackedDecimals(boolean allowAnyCharForPackedDecimals) {
        put(ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS, allowAnyCharForPackedDecimals ? true : null);
        return this;
    }

    public boolean getInputVariableBlockedFormat() {
        return optBoolean(INPUT_VARIABLE_BLOCKED_FORMAT);
    }

    public CobolRepConfig setInputVariableBlockedFormat(boolean inputVariableBlockedFormat) {
        put(INPUT_VARIABLE_BLOCKED_FORMAT, inputVariableBlockedFormat ? true : null);
        return this;
    }

    public boolean getInputReplaceAllCRLFWithLF() {
        return optBoolean(INPUT_REPLACE_ALL_CRLF_WITH_LF);
    }

    public CobolRepConfig setInputReplaceAllCRLFWithLF(boolean inputReplaceAllCRLFWithLF) {
        put(INPUT_REPLACE_ALL_CRLF_WITH_LF, inputReplaceAllCRLFWithLF ? true : null);
        return this;
    }

    public boolean getInputAcceptEarlyEndOfFile() {
        return optBoolean(INPUT_ACCEPT_EARLY_END_OF_FILE);
    }

    public CobolRepConfig setInputAcceptEarlyEndOfFile(boolean inputAcceptEarlyEndOfFile) {
        put(INPUT_ACCEPT_EARLY_END_OF_FILE, inputAcceptEarlyEndOfFile ? true : null);
        return this;
    }

    public boolean getInputApplyDefaultChoiceStrategyToAllAlternatives() {
        return optBoolean(INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES);
    }

    public CobolRepConfig setInputApplyDefaultChoiceStrategyToAllAlternatives(boolean inputApplyDefaultChoiceStrategyToAllAlternatives) {
        put(INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES, inputApplyDefaultChoiceStrategyToAllAlternatives ? true : null);
        return this;
    }

    /**
     * Creates an empty config through the REP_NAME constructor. build then returns that same
     * object, so anyone holding the built config sees any later setter calls.
     */
    public static CobolRepConfig newBuilder() {
        return new CobolRepConfig();
    }

    public CobolRepConfig build() {
        return this;
    }

    /**
     * Always COBOL, whatever values are stored.
     */
    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.COBOL;
    }

    /**
     * Satisfies the base class's generic chaining; here the type argument is CobolRepConfig
     * itself, so self() is simply this.
     */
    @Override
    public CobolRepConfig self() {
        return this;
    }
}
