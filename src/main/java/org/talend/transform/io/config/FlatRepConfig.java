package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * Configuration for the flat (fixed-width or delimited) representation. Absent flags read false,
 * the line separator type PLATFORM and the byte order BIG_ENDIAN.
 */
public class FlatRepConfig extends CharRepConfigBase<FlatRepConfig> {

    /**
     * Key under which ElementIOConfig.setRepConfig stores this config, so configs already stored
     * carry this exact name.
     */
    public static final String CLASSNAME = "org.talend.transform.io.config.FlatRepConfig"; //$NON-NLS-1$

    private static final String BINARY_ENCODE_DECIMALS = "binaryEncodeDecimals"; //$NON-NLS-1$

    private static final String BINARY_PHYSICAL_ENCODING = "binaryPhysicalEncoding"; //$NON-NLS-1$

    private static final String IGNORE_AMBIGUOUS_INIT_TERMS = "ignoreAmbiguousInitTerms"; //$NON-NLS-1$

    private static final String NUM_ROWS_SKIP = "numRowsSkip"; //$NON-NLS-1$

    private static final String TRUNCATABLE = "truncatable"; //$NON-NLS-1$

    private static final String NEW_LINE_TYPE = "newLineType"; //$NON-NLS-1$

    private static final String USER_SPECIFIED_NEW_LINE = "userSpecifiedNewLine"; //$NON-NLS-1$

    private static final String POSITIONAL = "positional"; //$NON-NLS-1$

    private static final String PAD_OCCURS = "padOccurs"; //$NON-NLS-1$

    private static final String OUTPUT_AS_DELIMITED = "outputAsDelimited"; //$NON-NLS-1$

    private static final String OUTPUT_DELIMITER = "outputDelimiter"; //$NON-NLS-1$

    private static final String PAD_OUTPUT_AS_DELIMITED = "padOutputAsDelimited"; //$NON-NLS-1$

    private static final String OUTPUT_DELIMITED_HEADER = "outputDelimitedHeader"; //$NON-NLS-1$

    private static final String OUTPUT_DELIMITED_HEADER_USE_PATH_NAMES = "outputDelimitedHeaderUsePathNames"; //$NON-NLS-1$

    private static final String BYTE_ORDER = "byteOrder"; //$NON-NLS-1$

    private static final String DEFAULT_NEW_LINE_TYPE = "PLATFORM"; //$NON-NLS-1$

    /**
     * The name java.nio.ByteOrder gives, which the flat factories turn back into a ByteOrder.
     */
    private static final String DEFAULT_BYTE_ORDER = "BIG_ENDIAN"; //$NON-NLS-1$

    /**
     * There is no empty constructor, so a flat config is always built over an existing JSON
     * object.
     */
    public FlatRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public boolean getBinaryEncodeDecimals() {
        return optBoolean(BINARY_ENCODE_DECIMALS);
    }

    public boolean getBinaryPhysicalEncoding() {
        return optBoolean(BINARY_PHYSICAL_ENCODING);
    }

    public boolean getIgnoreAmbiguousInitTerms() {
        return optBoolean(IGNORE_AMBIGUOUS_INIT_TERMS);
    }

    public int getNumRowsSkip() {
        // An absent value reads 0, so no rows are skipped.
        return optInt(NUM_ROWS_SKIP);
    }

    public boolean getTruncatable() {
        return optBoolean(TRUNCATABLE);
    }

    public NewLineType getNewLineType() {
        String newLineType = optEnum(NEW_LINE_TYPE, "org.talend.transform.io.config.NewLineType", DEFAULT_NEW_LINE_TYPE); //$NON-NLS-1$
        // A stored name with no matching NewLineType constant makes valueOf throw.
        return NewLineType.valueOf(newLineType);
    }

    /**
     * Used when the line separator type is SPECIFIED; it may hold escapes such as "\\r\\n".
     */
    public String getUserSpecifiedNewLine() {
        return optString(USER_SPECIFIED_NEW_LINE);
    }

    public boolean getPositional() {
        return optBoolean(POSITIONAL);
    }

    public boolean getPadOccurs() {
        return optBoolean(PAD_OCCURS);
    }

    public boolean getOutputAsDelimited() {
        return optBoolean(OUTPUT_AS_DELIMITED);
    }

    /**
     * Null when absent; the flat configuration then writes a comma.
     */
    public String getOutputDelimiter() {
        return optString(OUTPUT_DELIMITER);
    }

    public boolean getPadOutputAsDelimited() {
        return optBoolean(PAD_OUTPUT_AS_DELIMITED);
    }

    public boolean getOutputDelimitedHeader() {
        return optBoolean(OUTPUT_DELIMITED_HEADER);
    }

    public boolean getOutputDelimitedHeaderUsePathNames() {
        return optBoolean(OUTPUT_DELIMITED_HEADER_USE_PATH_NAMES);
    }

    public String getByteOrder() {
        // Returned as a name rather than a java.nio.ByteOrder, and nothing here checks it.
        return optString(BYTE_ORDER, DEFAULT_BYTE_ORDER);
    }

    @Override
    public FlatRepConfig self() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        // Always FLAT, whatever the delimited-output or binary flags say.
        return SchemaExternalConstants.Representation.FLAT;
    }
}
