package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;

/**
 * The schema of primitive values (null, boolean, bytes, string, numbers, dates and times). A decimal
 * may have a scale.
 */
public class PrimitiveMqlSchema extends AbstractMqlSchema {

    private final SchemaType schemaType;

    /**
     * Null means no scale was given; an explicit 0 still counts as defined.
     */
    private Integer scale;

    public PrimitiveMqlSchema(SchemaType schemaType) {
        // The type is checked before anything is stored, so no instance ever holds a non-primitive
        // type.
        if (!schemaType.isPrimitive()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", "PRIMITIVE"));
        }
        this.schemaType = schemaType;
    }

    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }

    public PrimitiveMqlSchema setScale(int scale) {
        this.scale = scale;
        return this;
    }

    public boolean isScaleDefined() {
        return scale != null;
    }

    /**
     * @return the scale of a decimal, 0 when it is not defined
     */
    public int getScale() {
        return scale != null ? scale : 0;
    }

    @Override
    protected AbstractMqlSchema newCopy() {
        PrimitiveMqlSchema copy = new PrimitiveMqlSchema(schemaType);
        // Assigned directly so that an undefined scale stays undefined in the copy.
        copy.scale = scale;
        return copy;
    }

    @Override
    public String toString() {
        // A scale is printed in parentheses after the type, e.g. scale 2 gives the type name
        // followed by "(2)".
        return scale != null ? schemaType + "(" + scale + ")" : schemaType.toString();
    }
}
