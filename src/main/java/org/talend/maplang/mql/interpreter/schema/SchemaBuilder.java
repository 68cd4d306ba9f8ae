package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;

/**
 * Builds native schemas (e.g. Avro schemas) from the content of MQL schemas. Named schemas
 * (records, enumerations) built by a builder can be referred to by their names.
 *
 * @param <S> the native schema type
 */
public interface SchemaBuilder<S> {

    /**
     * Fields carry their position. The name overload of field lets a record refer to a named
     * schema that is not built yet.
     */
    interface RecordSchemaBuilder<S> {

        /**
         * @param index the position of the field
         * @param name the field name as scripts write it
         * @param originalName the name the field had in its origin, or null
         * @param schema the field schema
         * @param optional true when the field may be absent or null
         */
        RecordSchemaBuilder<S> field(int index, String name, String originalName, S schema, boolean optional);

        /**
         * Adds a field whose schema is the named schema being built (recursive schemas).
         */
        RecordSchemaBuilder<S> field(int index, String name, String originalName, String schemaName, boolean optional);

        S build();
    }

    interface ArraySchemaBuilder<S> {

        ArraySchemaBuilder<S> items(S schema);

        /**
         * An items schema given by name lets an array hold a named schema still being built, as in
         * recursive schemas.
         */
        ArraySchemaBuilder<S> items(String schemaName);

        S build();
    }

    /**
     * In MQL a map is an array of records {key, value}, but the native map builder is given only
     * the value schema.
     */
    interface MapSchemaBuilder<S> {

        MapSchemaBuilder<S> values(S schema);

        MapSchemaBuilder<S> values(String schemaName);

        S build();
    }

    interface ChoiceSchemaBuilder<S> {

        ChoiceSchemaBuilder<S> addType(S schema);

        ChoiceSchemaBuilder<S> addType(String schemaName);

        S build();
    }

    interface EnumSchemaBuilder<S> {

        /**
         * The symbol schema is the primitive type shared by all symbols of the enumeration.
         */
        EnumSchemaBuilder<S> symbolType(S schema);

        EnumSchemaBuilder<S> symbol(String symbol);

        S build();
    }

    /**
     * @return the named schema already built with the name, or null
     */
    S getSchema(String name);

    /**
     * @return the record already built with the name, or null
     */
    S getRecord(String name);

    /**
     * @return the enumeration already built with the name, or null
     */
    S getEnum(String name);

    /**
     * @param name the record name, null to have one generated
     */
    RecordSchemaBuilder<S> record(String name);

    ArraySchemaBuilder<S> array();

    MapSchemaBuilder<S> map();

    ChoiceSchemaBuilder<S> choice();

    /**
     * @param name the enumeration name, null to have one generated
     */
    EnumSchemaBuilder<S> enumeration(String name);

    /**
     * Primitive schemas take no name, so getSchema, getRecord and getEnum never return them.
     */
    S primitive(PrimitiveMqlSchema primitiveMqlSchema);
}
