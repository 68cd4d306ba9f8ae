package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A reference to a schema of the registry of the context, read when needed: the schema may be
 * registered after the reference is made (recursive schemas).
 */
public class RefMqlSchema extends AbstractMqlSchema {

    /**
     * The context is kept so that the registry is read at each lookup rather than when the
     * reference is made.
     */
    private final MqlInterpreterContext context;

    private final String referencedId;

    public RefMqlSchema(MqlInterpreterContext context, String referencedId) {
        this.context = context;
        this.referencedId = referencedId;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.REF;
    }

    public String getReferencedId() {
        return referencedId;
    }

    /**
     * @return the referenced schema, or null when it is not registered yet
     */
    public MqlSchema getReferencedSchema() {
        // A null id gives null without touching the context.
        return referencedId != null ? context.getMqlSchemaRegistry().get(referencedId) : null;
    }

    @Override
    protected AbstractMqlSchema newCopy() {
        // The copy shares the context and the id, so it resolves to the same registry entry.
        return new RefMqlSchema(context, referencedId);
    }

    @Override
    public String toString() {
        return "REF(" + referencedId + ")";
    }
}
