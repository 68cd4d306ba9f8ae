/*
 * Holds the SAP IDoc representation's settings, three type strings and two trailing-field trimming
 * flags, read back through the inherited key store and written by setters that chain.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

public class SapIDocsRepConfig extends CharRepConfigBase<SapIDocsRepConfig> {

    /**
     * The name stored and matched by RepConfigUtils.createRepConfig is IDocs, not the class's
     * simple name, so the two factories match on different strings for this class.
     */
    public static final String REP_NAME = "IDocs";
    public static final String CLASSNAME = "org.talend.transform.io.config.SapIDocsRepConfig";

    private static final String TRIM_TRAILING_ZERO_FIELDS = "trimTrailingZeroFields";
    private static final String TRIM_TRAILING_EMPTY_FIELDS = "trimTrailingEmptyFields";
    /**
     * Keys for the three type strings; their getters pass no default, so an unset one reads as
     * whatever the inherited optString gives for a missing key.
     */
    private static final String MESTYP = "mestyp";
    private static final String CIMTYP = "cimtyp";
    private static final String IDOCTYP = "idoctyp";
    /**
     * Both trimming flags default to true, so a configuration built without touching them trims,
     * and turning trimming off needs an explicit false to be stored.
     */
    private static final boolean DEFAULT_TRIM_TRAILING_ZERO_FIELDS = true;
    private static final boolean DEFAULT_TRIM_TRAILING_EMPTY_FIELDS = true;

    public SapIDocsRepConfig() {
        super(REP_NAME);
    }

    public SapIDocsRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public String getIdoctyp() {
        return optString(IDOCTYP);
    }

    public SapIDocsRepConfig setIdoctyp(String idoctyp) {
        put(IDOCTYP, idoctyp);
        return this;
    }

    public String getCimtyp() {
        return optString(CIMTYP);
    }

    public SapIDocsRepConfig setCimtyp(String cimtyp) {
        put(CIMTYP, cimtyp);
        return this;
    }

    public String getMestyp() {
        return optString(MESTYP);
    }

    public SapIDocsRepConfig setMestyp(String mestyp) {
        put(MESTYP, mestyp);
        return this;
    }

    public boolean getTrimTrailingEmptyFields() {
        return optBoolean(TRIM_TRAILING_EMPTY_FIELDS, DEFAULT_TRIM_TRAILING_EMPTY_FIELDS);
    }

    /**
     * Stores the value even when it equals the default, unlike the RepConfigBase setters, which
     * skip unchanged writes.
     */
    public SapIDocsRepConfig setTrimTrailingEmptyFields(boolean trimTrailingEmptyFields) {
        put(TRIM_TRAILING_EMPTY_FIELDS, trimTrailingEmptyFields);
        return this;
    }

    public boolean getTrimTrailingZeroFields() {
        return optBoolean(TRIM_TRAILING_ZERO_FIELDS, DEFAULT_TRIM_TRAILING_ZERO_FIELDS);
    }

    public SapIDocsRepConfig setTrimTrailingZeroFields(boolean trimTrailingZeroFields) {
        put(TRIM_TRAILING_ZERO_FIELDS, trimTrailingZeroFields);
        return this;
    }
    
    public static SapIDocsRepConfig newBuilder() {
        return new SapIDocsRepConfig();
    }

    public SapIDocsRepConfig build() {
        return this;
    }

    @Override
    public SapIDocsRepConfig self() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.SAP_IDOC;
    }
}
