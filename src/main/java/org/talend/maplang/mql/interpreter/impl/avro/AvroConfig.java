package org.talend.maplang.mql.interpreter.impl.avro;

/**
 * Options of the Avro binding: the properties of the Avro fields that keep the name of a field in
 * the scripts (when it is not a valid Avro name) and its original name.
 */
public class AvroConfig {

    public static final String DEFAULT_DSQL_NAME_PROP = "talend.dsql.name";

    public static final String DEFAULT_ORIGINAL_NAME_PROP = "talend.original.name";

    private final String dsqlNameProp;

    private final String originalNameProp;

    /**
     * Both properties take their default names.
     */
    public AvroConfig() {
        this(null, null);
    }

    /**
     * @param dsqlNameProp the property of the script name, null for the default one
     * @param originalNameProp the property of the original name, null for the default one
     */
    public AvroConfig(String dsqlNameProp, String originalNameProp) {
        // Null selects the default property name, so neither getter ever returns null.
        this.dsqlNameProp = dsqlNameProp != null ? dsqlNameProp : DEFAULT_DSQL_NAME_PROP;
        this.originalNameProp = originalNameProp != null ? originalNameProp : DEFAULT_ORIGINAL_NAME_PROP;
    }

    public String getDsqlNameProp() {
        return dsqlNameProp;
    }

    public String getOriginalNameProp() {
        return originalNameProp;
    }
}
