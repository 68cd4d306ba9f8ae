package org.talend.transform.schema;

public class SchemaExternalConstants {

    /**
     * Constant holder only; the private constructor blocks instances.
     */
    private SchemaExternalConstants() {
    }

    /**
     * External representations a structure can be read from or written to.
     */
    public enum Representation {
        AVRO,
        COBOL,
        CSV,
        EDIFACT,
        FLAT,
        HL7V2,
        JSON,
        MAP,
        SAP_IDOC,
        X12,
        XML
    }
}
