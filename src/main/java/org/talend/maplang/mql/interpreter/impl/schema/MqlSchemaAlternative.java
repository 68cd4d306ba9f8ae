/*
 * Wraps one schema of a choice schema; the wrapped schema is set at construction and never
 * changes.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * An alternative of a choice schema.
 */
public class MqlSchemaAlternative {

    private final MqlSchema schema;

    public MqlSchemaAlternative(MqlSchema schema) {
        this.schema = schema;
    }

    public MqlSchema getSchema() {
        return schema;
    }
}
