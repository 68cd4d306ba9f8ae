package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A schema that cannot be known before the values are. It may tell the kind of the values
 * (record, array, map) through an encapsulated schema.
 */
public class UnknownMqlSchema extends AbstractMqlSchema {

    /**
     * Null when the kind of the values is not known either.
     */
    private MqlSchema encapsulatedSchema;

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.UNKNOWN;
    }

    public void setEncapsulatedSchema(MqlSchema encapsulatedSchema) {
        this.encapsulatedSchema = encapsulatedSchema;
    }

    @Override
    protected AbstractMqlSchema newCopy() {
        UnknownMqlSchema copy = new UnknownMqlSchema();
        // The encapsulated schema goes through copyOf rather than being shared.
        copy.encapsulatedSchema = copyOf(encapsulatedSchema);
        return copy;
    }

    @Override
    public String toString() {
        return encapsulatedSchema != null ? "UNKNOWN<" + encapsulatedSchema + ">" : "UNKNOWN";
    }
}
