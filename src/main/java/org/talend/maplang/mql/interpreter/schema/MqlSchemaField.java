package org.talend.maplang.mql.interpreter.schema;

/**
 * A field of a record schema.
 */
public class MqlSchemaField {

    private final String name;

    private final String originalName;

    /**
     * The schema is the only mutable part of a field, so a field built without a schema can get
     * one later.
     */
    private MqlSchema schema;

    private final boolean optional;

    /**
     * A field whose schema is not known.
     */
    public MqlSchemaField(String name) {
        // With no original name and no schema, the field is not optional.
        this(name, null, null);
    }

    public MqlSchemaField(String name, String originalName, MqlSchema schema) {
        // Fields built this way are never optional.
        this(name, originalName, schema, false);
    }

    /**
     * @param name the field name as scripts write it
     * @param originalName the name the field had in its origin, or null
     * @param schema the schema of the field values
     * @param optional true when the field may be absent or null
     */
    public MqlSchemaField(String name, String originalName, MqlSchema schema, boolean optional) {
        this.name = name;
        this.originalName = originalName;
        this.schema = schema;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public MqlSchema getSchema() {
        return schema;
    }

    public void setSchema(MqlSchema schema) {
        this.schema = schema;
    }

    public boolean isOptional() {
        return optional;
    }
}
