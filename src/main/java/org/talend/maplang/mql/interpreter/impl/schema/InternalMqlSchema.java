package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * A step of a walk through a schema: a schema, and the field of it being visited if any.
 */
public class InternalMqlSchema {

    private final MqlSchema schema;

    private final MqlSchemaField field;

    /**
     * This step is a schema itself, not a field of it.
     */
    public InternalMqlSchema(MqlSchema schema) {
        this(schema, null);
    }

    /**
     * When a field is given, the schema is the record that the field belongs to.
     */
    public InternalMqlSchema(MqlSchema schema, MqlSchemaField field) {
        this.schema = schema;
        this.field = field;
    }

    public MqlSchema getSchema() {
        return schema;
    }

    public MqlSchemaField getField() {
        return field;
    }
}
