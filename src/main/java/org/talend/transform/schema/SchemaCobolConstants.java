package org.talend.transform.schema;

/**
 * Values of the COBOL schema properties (talend.cobol.*).
 */
public class SchemaCobolConstants {

    /**
     * Holds only nested enums, so it is never instantiated.
     */
    private SchemaCobolConstants() {
    }

    /**
     * Storage of a decimal number: plain digits, zoned (sign in a zone nibble) or packed (COMP-3).
     */
    public enum CobolDecimalType {
        DISPLAY,
        ZONED,
        PACKED
    }

    /**
     * Which end of the number carries the sign.
     */
    public enum CobolDecimalSignLocation {
        LEADING,
        TRAILING
    }
}
