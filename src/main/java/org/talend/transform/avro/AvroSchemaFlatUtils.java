package org.talend.transform.avro;

import org.apache.avro.Schema;

/**
 * Utils to get flat (delimited / positional) specific schema metadata
 */
public class AvroSchemaFlatUtils {

    private AvroSchemaFlatUtils() {
        // private utils constructor
    }

    /**
     * The text that starts the element, null when the schema has none.
     */
    public static String getInitiator(Schema schema) {
        // Read as a raw schema property, so it applies to any schema type, not only records.
        return schema.getProp("talend.flat.initiator");
    }
}
