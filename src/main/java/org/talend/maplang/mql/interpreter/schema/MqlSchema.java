package org.talend.maplang.mql.interpreter.schema;

/**
 * The schema of the values handled by the query language, independent of the data model. A schema
 * may keep the native schema (e.g. an Avro schema) it was built from or converted into.
 */
public interface MqlSchema {

    /**
     * The types of the MQL schemas.
     */
    enum SchemaType {
        /**
         * The primitive types must stay declared first and end with DATETIME, because isPrimitive
         * compares ordinals. A primitive added after DATETIME would not count as primitive, and a
         * non-primitive added before it would.
         */
        NULL,
        BOOLEAN,
        BYTES,
        STRING,
        INTEGER,
        LONG,
        FLOAT,
        DOUBLE,
        DECIMAL,
        DATE,
        TIME,
        DATETIME,
        /** a set of symbols, of a primitive type */
        ENUM,
        RECORD,
        /** an array; a map is an array of records {key, value} */
        ARRAY,
        /** one of several alternative schemas */
        CHOICE,
        /** a reference to a schema of the registry (recursive schemas) */
        REF,
        /** a schema that cannot be known before the values are */
        UNKNOWN;

        public boolean isPrimitive() {
            // ENUM and every constant after it are not primitive. For example, DECIMAL is
            // primitive and RECORD is not.
            return ordinal() <= DATETIME.ordinal();
        }

        public boolean isDecimal() {
            return this == DECIMAL;
        }

        public boolean isEnum() {
            return this == ENUM;
        }

        public boolean isArray() {
            return this == ARRAY;
        }

        public boolean isChoice() {
            return this == CHOICE;
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }

    SchemaType getSchemaType();

    boolean isUnknown();

    /**
     * @return a deep copy of the schema (references are not followed)
     */
    MqlSchema copy();

    /**
     * @return the path of the values of this schema in the input, or null when not set
     */
    SchemaPath getFullPath();

    /**
     * @return the schema of the items of an array (the entries of a map), null for other schemas
     */
    MqlSchema getItemSchema();

    /**
     * @return the schema of the symbols of an enumeration, null for other schemas
     */
    MqlSchema getSymbolSchema();

    boolean hasSchema();

    /**
     * @return the native schema kept by this schema when it is of the given class, else null
     */
    <S> S getSchema(Class<S> schemaClass);
}
