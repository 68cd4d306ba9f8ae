/*
 * Ties the HL7 v2 representation to the shared character-based configuration base. self returns
 * this to fill the base's generic type, while getClassName and getRepresentation name the stored
 * class and the representation.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * Configuration for the HL7 v2 representation; it has only the character-based settings.
 */
public class Hl7V2RepConfig extends CharRepConfigBase<Hl7V2RepConfig> {

    public static final String REP_NAME = "Hl7V2"; //$NON-NLS-1$

    public static final String CLASSNAME = "org.talend.transform.io.config.Hl7V2RepConfig"; //$NON-NLS-1$

    /**
     * Starts an empty configuration and hands the representation name to the base. The JSON
     * constructor below instead wraps an existing stored object.
     */
    public Hl7V2RepConfig() {
        super(REP_NAME);
    }

    public Hl7V2RepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    @Override
    public Hl7V2RepConfig self() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.HL7V2;
    }
}
