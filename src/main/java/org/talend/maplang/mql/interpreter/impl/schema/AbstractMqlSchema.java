package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

/**
 * Base of the MQL schemas: an optional registry identifier and name, the native schema kept by the
 * schema, and the path of its values in the input.
 */
public abstract class AbstractMqlSchema implements MqlSchema {

    private String id;

    private String name;

    private Object schema;

    private SchemaPath fullPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Keeps the native schema of this schema (the one it was built from or converted into).
     */
    public void setSchema(Object schema) {
        this.schema = schema;
    }

    /**
     * @return the native schema kept by this schema, whatever its class
     */
    Object getNativeSchema() {
        // This is package-private and gives the native schema whatever its class, unlike
        // getSchema(Class).
        return schema;
    }

    @Override
    public boolean hasSchema() {
        return schema != null;
    }

    @Override
    public <S> S getSchema(Class<S> schemaClass) {
        // The result is null both when there is no native schema and when it is of another class.
        // It never throws a ClassCastException.
        return schemaClass.isInstance(schema) ? schemaClass.cast(schema) : null;
    }

    @Override
    public SchemaPath getFullPath() {
        return fullPath;
    }

    public void setFullPath(SchemaPath fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public boolean isUnknown() {
        // Whether the schema is unknown depends only on its type.
        return getSchemaType().isUnknown();
    }

    @Override
    public MqlSchema getItemSchema() {
        // The default is null. Schemas with items override this.
        return null;
    }

    @Override
    public MqlSchema getSymbolSchema() {
        // The default is null. Schemas with symbols override this.
        return null;
    }

    /**
     * The copy keeps the identifier, the name, the native schema and the path.
     */
    @Override
    public MqlSchema copy() {
        // The native schema and the path are shared with the copy, not duplicated. Only the
        // content built by newCopy is deep.
        AbstractMqlSchema copy = newCopy();
        copy.id = id;
        copy.name = name;
        copy.schema = schema;
        copy.fullPath = fullPath;
        return copy;
    }

    /**
     * @return a deep copy of the content of the schema
     */
    protected abstract AbstractMqlSchema newCopy();

    protected static MqlSchema copyOf(MqlSchema schema) {
        // A null schema gives a null copy, so optional parts such as the item schema can be copied
        // without a check.
        return schema != null ? schema.copy() : null;
    }
}
