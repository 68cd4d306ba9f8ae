/*
 * Holds schemas that callers share by reference, and factories for the unknown and decimal
 * schemas, which are built new on each call. isConstant picks out the shared instances, including
 * the alternatives created inside the shared choices. MqlSchemaPathBuilder uses it to skip these
 * schemas, so it never sets a full path on them.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.Arrays;
import java.util.List;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;

/**
 * Shared schemas. They must not be changed: copy them first.
 */
public class MqlSchemaConstants {

    public static final PrimitiveMqlSchema NULL_SCHEMA = new PrimitiveMqlSchema(SchemaType.NULL);

    public static final PrimitiveMqlSchema BOOLEAN_SCHEMA = new PrimitiveMqlSchema(SchemaType.BOOLEAN);

    public static final PrimitiveMqlSchema BYTES_SCHEMA = new PrimitiveMqlSchema(SchemaType.BYTES);

    public static final PrimitiveMqlSchema STRING_SCHEMA = new PrimitiveMqlSchema(SchemaType.STRING);

    public static final PrimitiveMqlSchema INTEGER_SCHEMA = new PrimitiveMqlSchema(SchemaType.INTEGER);

    public static final PrimitiveMqlSchema LONG_SCHEMA = new PrimitiveMqlSchema(SchemaType.LONG);

    public static final PrimitiveMqlSchema FLOAT_SCHEMA = new PrimitiveMqlSchema(SchemaType.FLOAT);

    public static final PrimitiveMqlSchema DOUBLE_SCHEMA = new PrimitiveMqlSchema(SchemaType.DOUBLE);

    /** the numeric types, from the narrowest to the widest */
    public static final ChoiceMqlSchema NUMERICS_SCHEMA = choice(INTEGER_SCHEMA, LONG_SCHEMA, FLOAT_SCHEMA,
            DOUBLE_SCHEMA, new PrimitiveMqlSchema(SchemaType.DECIMAL));

    /**
     * Has no NULL alternative. Its DECIMAL, DATE, TIME and DATETIME alternatives exist only inside
     * this choice, so only the second check in isConstant can find them.
     */
    public static final ChoiceMqlSchema CHOICE_OF_ALL_PRIMITIVES = choice(BOOLEAN_SCHEMA, BYTES_SCHEMA, STRING_SCHEMA,
            INTEGER_SCHEMA, LONG_SCHEMA, FLOAT_SCHEMA, DOUBLE_SCHEMA, new PrimitiveMqlSchema(SchemaType.DECIMAL),
            new PrimitiveMqlSchema(SchemaType.DATE), new PrimitiveMqlSchema(SchemaType.TIME),
            new PrimitiveMqlSchema(SchemaType.DATETIME));

    public static final ChoiceMqlSchema CHOICE_OF_STRING_BYTES = choice(STRING_SCHEMA, BYTES_SCHEMA);

    /**
     * Lists every public shared schema, for the identity test in isConstant.
     */
    private static final List<MqlSchema> CONSTANTS = Arrays.asList(NULL_SCHEMA, BOOLEAN_SCHEMA, BYTES_SCHEMA,
            STRING_SCHEMA, INTEGER_SCHEMA, LONG_SCHEMA, FLOAT_SCHEMA, DOUBLE_SCHEMA, NUMERICS_SCHEMA,
            CHOICE_OF_ALL_PRIMITIVES, CHOICE_OF_STRING_BYTES);

    private MqlSchemaConstants() {

    }

    /**
     * @return a new unknown schema
     */
    public static UnknownMqlSchema getUnknownSchema() {
        // A new instance on each call, so no two callers hold the same unknown schema.
        return new UnknownMqlSchema();
    }

    /**
     * @return a new decimal schema, with no scale
     */
    public static PrimitiveMqlSchema createDecimalSchema() {
        // Not taken from the shared constants, so isConstant is false for the result.
        return new PrimitiveMqlSchema(SchemaType.DECIMAL);
    }

    /**
     * @return true for a shared schema of this class (or one of their alternatives)
     */
    static boolean isConstant(MqlSchema schema) {
        for (MqlSchema constant : CONSTANTS) {
            // Compares by identity: a copy of STRING_SCHEMA that has the same type is not a
            // constant, which is what lets a copy be changed.
            if (constant == schema) {
                return true;
            }
        }
        // Covers the alternatives created inside the two choices, such as the DECIMAL of
        // NUMERICS_SCHEMA.
        return NUMERICS_SCHEMA.getChoiceTypes().contains(schema)
                || CHOICE_OF_ALL_PRIMITIVES.getChoiceTypes().contains(schema);
    }

    private static ChoiceMqlSchema choice(MqlSchema... schemas) {
        ChoiceMqlSchema choice = new ChoiceMqlSchema();
        for (MqlSchema schema : schemas) {
            choice.addSchema(schema);
        }
        return choice;
    }
}
