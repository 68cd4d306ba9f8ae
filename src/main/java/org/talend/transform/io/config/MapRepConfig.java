/*
 * Keeps the map representation's settings, a string input delimiter and a character encoding, in
 * the inherited key store, with getters that fall back to defaults and setters that chain.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * Extends RepConfigBase directly rather than CharRepConfigBase, so only what RepConfigBase
 * provides is inherited.
 */
public class MapRepConfig extends RepConfigBase<MapRepConfig> {
    public static final String REP_NAME = "Map";
    public static final String CLASSNAME = "org.talend.transform.io.config.MapRepConfig";
    private static final String STRINGINPUT_DELIMITER = "stringInputDelimiter";
    private static final String ENCODING = "encoding";
    /**
     * Returned while the keys are unset: a single comma as delimiter and UTF-8 as encoding.
     */
    private static final String DEFAULT_STRINGINPUT_DELIMITER = ",";
    private static final String DEFAULT_ENCODING = "UTF-8";
    
    public MapRepConfig() {
        super(REP_NAME);
    }
    
    public MapRepConfig(JSONObject jo) {
        super(jo);
    }

    @Override
    public String getClassName() {
        return CLASSNAME;
    }

    public String getStringInputDelimiter() {
        return optString(STRINGINPUT_DELIMITER, DEFAULT_STRINGINPUT_DELIMITER);
    }

    public MapRepConfig setStringInputDelimiter(String stringInputDelimiter) {
        put(STRINGINPUT_DELIMITER, stringInputDelimiter);
        return this;
    }

    public String getEncoding() {
        return optString(ENCODING, DEFAULT_ENCODING);
    }

    public MapRepConfig setEncoding(String encoding) {
        put(ENCODING, encoding);
        return this;
    }
    
    public static MapRepConfig newBuilder() {
        return new MapRepConfig();
    }

    /**
     * Returns the same instance; no copy is made.
     */
    public MapRepConfig build() {
        return this;
    }

    @Override
    public SchemaExternalConstants.Representation getRepresentation() {
        return SchemaExternalConstants.Representation.MAP;
    }

    @Override
    public MapRepConfig self() {
        return this;
    }

}
