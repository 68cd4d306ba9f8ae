/*
 * Holds the settings for EDI data: the EDI variant, an edifactIncludeUna flag, the segment,
 * element, sub-element and repetition delimiters, the release and decimal characters, and a
 * section-tracking flag. It also inherits the UTF-8 encoding default from CharRepConfigBase. The
 * repetition delimiter, release character and decimal character have fallbacks, while the other
 * three delimiters pass none. Unlike the other configs, the stored EDI type also decides
 * getRepresentation, so the representation varies with the variant rather than being fixed.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public class EdiRepConfig extends CharRepConfigBase<EdiRepConfig> {

    public static final String REP_NAME = "Edi"; //$NON-NLS-1$

    public static final String CLASSNAME = "org.talend.transform.io.config.EdiRepConfig"; //$NON-NLS-1$

    private static final String TRACK_SECTIONS = "trackSections";

    private static final String DECIMAL_CHAR = "decimalChar";

    private static final String RELEASE_CHAR = "releaseChar";

    private static final String REPETITION_DELIMITER = "repetitionDelimiter";

    private static final String SUB_ELEMENT_DELIMITER = "subElementDelimiter";

    private static final String ELEMENT_DELIMITER = "elementDelimiter";

    private static final String SEGMENT_DELIMITER = "segmentDelimiter";

    private static final String EDIFACT_INCLUDE_UNA = "edifactIncludeUna";

    private static final String EDI_TYPE = "ediType";

    /**
     * Fallback values passed to the getters for the repetition delimiter, release character and
     * decimal character.
     */
    private static final String DEFAULT_REPETITION_DELIMITER = "^";

    private static final String DEFAULT_RELEASE_CHAR = "?";

    private static final String DEFAULT_DECIMAL_CHAR = ".";

    public EdiRepConfig() {
        super(REP_NAME);
    }

    public EdiRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    /**
     * An absent or empty value maps to null.
     */
    public EdiType getEdiType() {
        String ediType = optEnum(EDI_TYPE, "org.talend.transform.io.config.EdiType"); //$NON-NLS-1$
        // Any text other than null or empty must be an EdiType constant name, otherwise valueOf
        // throws IllegalArgumentException.
        return ediType == null || ediType.isEmpty() ? null : EdiType.valueOf(ediType);
    }

    public EdiRepConfig setEdiType(EdiType ediType) {
        // The type is stored as its toString text so that the getter's valueOf can turn it back; a
        // null type passes null to put.
        put(EDI_TYPE, ediType == null ? null : ediType.toString());
        return this;
    }

    public boolean getEdifactIncludeUna() {
        return optBoolean(EDIFACT_INCLUDE_UNA);
    }

    /**
     * Booleans in this class are stored as given, false included, unlike the true-or-null form
     * used in CobolRepConfig.
     */
    public EdiRepConfig setEdifactIncludeUna(boolean edifactIncludeUna) {
        put(EDIFACT_INCLUDE_UNA, edifactIncludeUna);
        return this;
    }

    public String getSegmentDelimiter() {
        return optString(SEGMENT_DELIMITER);
    }

    public EdiRepConfig setSegmentDelimiter(String segmentDelimiter) {
        put(SEGMENT_DELIMITER, segmentDelimiter);
        return this;
    }

    public String getElementDelimiter() {
        return optString(ELEMENT_DELIMITER);
    }

    public EdiRepConfig setElementDelimiter(String elementDelimiter) {
        put(ELEMENT_DELIMITER, elementDelimiter);
        return this;
    }

    public String getSubElementDelimiter() {
        return optString(SUB_ELEMENT_DELIMITER);
    }

    public EdiRepConfig setSubElementDelimiter(String subElementDelimiter) {
        put(SUB_ELEMENT_DELIMITER, subElementDelimiter);
        return this;
    }

    public String getRepetitionDelimiter() {
        return optString(REPETITION_DELIMITER, DEFAULT_REPETITION_DELIMITER);
    }

    public EdiRepConfig setRepetitionDelimiter(String repetitionDelimiter) {
        put(REPETITION_DELIMITER, repetitionDelimiter);
        return this;
    }

    public String getReleaseChar() {
        return optString(RELEASE_CHAR, DEFAULT_RELEASE_CHAR);
    }

    public EdiRepConfig setReleaseChar(String releaseChar) {
        put(RELEASE_CHAR, releaseChar);
        return this;
    }

    public String getDecimalChar() {
        return optString(DECIMAL_CHAR, DEFAULT_DECIMAL_CHAR);
    }

    public EdiRepConfig setDecimalChar(String decimalChar) {
        put(DECIMAL_CHAR, decimalChar);
        return this;
    }

    public boolean getTrackSections() {
        return optBoolean(TRACK_SECTIONS);
    }

    public EdiRepConfig setTrackSections(boolean trackSections) {
        put(TRACK_SECTIONS, trackSections);
        return this;
    }

    /**
     * newBuilder creates the instance, and build returns that same instance, with no copy taken.
     */
    public static EdiRepConfig newBuilder() {
        return new EdiRepConfig();
    }

    public EdiRepConfig build() {
        return this;
    }

    @Override
    public EdiRepConfig self() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        // Requires an EDI type to be set, since getEdiType() otherwise returns null and name() is
        // called on the result. The name, upper-cased, must equal a Representation constant's
        // name, or valueOf throws IllegalArgumentException.
        String name = getEdiType().name();
        return SchemaExternalConstants.Representation.valueOf(name.toUpperCase());
    }

}
