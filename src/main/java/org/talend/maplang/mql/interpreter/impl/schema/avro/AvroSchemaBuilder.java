/*
 * Builds Avro Schema objects from MQL schema descriptions by driving one shared Avro fluent type
 * builder. The outer class turns primitives into Avro types and tracks the record and enum names
 * it has handed out; its inner builders for records, arrays, maps, unions and enums each wrap an
 * Avro sub-builder taken from that same type builder. Because they share it, a named record or
 * enum built earlier can be referenced later by name. The name sets also gate the name lookups, so
 * a lookup answers only for names this builder registered.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

/**
 * Builds Avro schemas.
 * 
 * Field names that are not valid Avro names are renamed (see {@link AvroUtils#toReadableAvroName(String, String)}),
 * and the original name is kept in a custom property of the field.
 * Unnamed records and enums get a generated unique name with an incremental index.
 */
public class AvroSchemaBuilder implements SchemaBuilder<Schema> {

    /**
     * Used for decimals whose MQL schema defines no scale.
     */
    private static final int DEFAULT_SCALE = 18;

    /**
     * Every decimal gets this precision; the MQL schema's precision is never read.
     */
    private static final int DEFAULT_PRECISION = 18;

    /**
     * Single Avro builder shared by all inner builders, so named types they define can be resolved
     * by name through it.
     */
    private org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder;

    private static final String RECORD_NAME = "Record";

    private static final String ENUM_NAME = "Enum";

    private static final String FIELD_NAME = "field";

    private static final String DEFAULT_SEP = "_";

    /**
     * Names reserved for enums; getSchema and getEnum answer only for names in this set.
     */
    private Set<String> enumNames = new HashSet<>();

    /**
     * Names reserved for records, filled by the uniqueness check and also by names the type
     * builder already knows.
     */
    private Set<String> recordNames = new HashSet<>();

    /**
     * Property key for the DSQL name of a renamed field; null selects "talend.dsql.name".
     */
    private String dsqlNameProp;

    /**
     * Property key for a field's original name; null selects "talend.original.name".
     */
    private String originalNameProp;

    /**
     * AvroSchemaBuilder constructor.
     * There is no schema being built, only the builders.
     */
    public AvroSchemaBuilder() {
        // Null keys make record fields fall back to the default property names.
        this(null, null);
    }

    /**
     * AvroSchemaBuilder constructor.
     * There is no schema being built, only the builders.
     */
    public AvroSchemaBuilder(String dsqlNameProp, String originalNameProp) {
        typeBuilder = org.apache.avro.SchemaBuilder.builder();
        this.dsqlNameProp = dsqlNameProp;
        this.originalNameProp = originalNameProp;
    }

    @Override
    public Schema getSchema(String name) {
        // A name the type builder could resolve still yields null unless it was registered here as
        // a record or enum.
        return !recordNames.contains(name) && !enumNames.contains(name) ? null : typeBuilder.type(name);
    }

    /**
     * Returns a unique Avro name starting from {@code name} and looking in names and typeBuilder.
     * If the generated name exists in names or in the typeBuilder, a new name is generated with an incremental index.
     */
    private String getUniqueAvroName(String name, Set<String> names,
            org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder, boolean forceIndex) {
        return getUniqueAvroName(name, names, typeBuilder, DEFAULT_SEP, forceIndex);
    }

    /**
     * Returns a unique Avro name starting from {@code name} and looking in names and typeBuilder.
     * If the generated name exists in names or in the typeBuilder, a new name is generated with an incremental index.
     * The sep parameter is the separator put between the name and the index.
     */
    private String getUniqueAvroName(String name, Set<String> names,
            org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder, String sep, boolean forceIndex) {
        return getUniqueName(name, names, typeBuilder, sep, forceIndex);
    }

    /**
     * Enum names always carry an index and are checked only against enumNames, so a null name
     * yields "Enum_1", then "Enum_2".
     */
    private String getEnumName(String name) {
        return getUniqueName(name, enumNames, null, DEFAULT_SEP, true);
    }

    /**
     * The index starts at 1 and is bumped before the first retry. With forceIndex false, "Person"
     * stays "Person" if free, otherwise becomes "Person_2", then "Person_3". With forceIndex true
     * the first candidate is already "Person_1". The result is added to names, reserving it for
     * later calls.
     */
    private String getUniqueName(String name, Set<String> names,
            org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder, String sep, boolean forceIndex) {
        int index = 1;
        String avroName = forceIndex ? name + sep + index : name;
        while (isAlreadyDefined(avroName, names, typeBuilder)) {
            index++;
            avroName = name + sep + index;
        }
        names.add(avroName);
        return avroName;
    }

    /**
     * A name found only in the type builder is copied into the set, so later checks skip the
     * probe; with a null type builder only the set is consulted.
     */
    private boolean isAlreadyDefined(String name, Set<String> names,
            org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder) {
        if (names.contains(name)) {
            return true;
        } else if (typeBuilder != null) {
            try {
                //asking for the type to see if it exists or not
                typeBuilder.type(name);
                names.add(name);
                return true;
            } catch (SchemaParseException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public Schema getRecord(String name) {
        return recordNames.contains(name) ? typeBuilder.type(name) : null;
    }

    @Override
    public RecordSchemaBuilder<Schema> record(String name) {
        return new AvroRecordSchemaBuilder(name);
    }

    @Override
    public ArraySchemaBuilder<Schema> array() {
        return new AvroArraySchemaBuilder();
    }

    @Override
    public MapSchemaBuilder<Schema> map() {
        return new AvroMapSchemaBuilder();
    }

    @Override
    public ChoiceSchemaBuilder<Schema> choice() {
        return new AvroUnionSchemaBuilder();
    }

    @Override
    public Schema getEnum(String name) {
        return enumNames.contains(name) ? typeBuilder.type(name) : null;
    }

    @Override
    public EnumSchemaBuilder<Schema> enumeration(String name) {
        return new AvroEnumSchemaBuilder(name);
    }

    @Override
    public Schema primitive(PrimitiveMqlSchema primitiveMqlSchema) {
        return buildPrimitiveSchema(primitiveMqlSchema);
    }

    /**
     * Scale falls back to DEFAULT_SCALE when the MQL schema has none.
     */
    private int getScale(PrimitiveMqlSchema primitiveMqlSchema) {
        return primitiveMqlSchema.isScaleDefined() ? primitiveMqlSchema.getScale() : DEFAULT_SCALE;
    }

    private Schema buildPrimitiveSchema(PrimitiveMqlSchema primitiveMqlSchema) {
        switch (primitiveMqlSchema.getSchemaType()) {
        case BOOLEAN:
            return typeBuilder.booleanType();
        case BYTES:
            return typeBuilder.bytesType();
        case DECIMAL:
            // Decimals are bytes with a "decimal" logicalType; scale and precision are added as
            // properties after the bytes schema is finished.
            Schema decimalSchema = typeBuilder.bytesBuilder().prop("logicalType", "decimal").endBytes();
            decimalSchema.addProp("scale", Integer.valueOf(getScale(primitiveMqlSchema)));
            decimalSchema.addProp("precision", Integer.valueOf(DEFAULT_PRECISION));
            return decimalSchema;
        case DOUBLE:
            return typeBuilder.doubleType();
        case FLOAT:
            return typeBuilder.floatType();
        case INTEGER:
            return typeBuilder.intType();
        case LONG:
            return typeBuilder.longType();
        case STRING:
            return typeBuilder.stringType();
        case DATE:
            // Dates, times and datetimes use int or long with the matching Avro logicalType
            // property.
            return typeBuilder.intBuilder().prop("logicalType", "date").endInt();
        case TIME:
            return typeBuilder.intBuilder().prop("logicalType", "time-millis").endInt();
        case DATETIME:
            return typeBuilder.longBuilder().prop("logicalType", "timestamp-millis").endLong();
        case NULL:
            return typeBuilder.nullType();
        default:
            // Any type not listed, such as a complex one, is rejected as not primitive.
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", "PRIMITIVE"));
        }
    }

    /**
     * When a field is not optional, a schema that AvroSchemaUtils reports as optional is replaced
     * by the schema that getOptionalSchema extracts from it.
     */
    private Schema checkOptional(Schema schema) {
        if (AvroSchemaUtils.isOptional(schema)) {
            return AvroSchemaUtils.getOptionalSchema(schema);
        }
        return schema;
    }

    /**
     * Optional or null schemas are returned unchanged, as is a union that already has a null
     * branch. Another union is rebuilt with null first, e.g. [int, string] becomes [null, int,
     * string]; any other schema becomes [null, schema].
     */
    private Schema wrapAsOptional(Schema schema) {
        if (AvroSchemaUtils.isOptional(schema) || schema.getType() == Schema.Type.NULL) {
            return schema;
        } else if (schema.getType() == Schema.Type.UNION) {
            if (AvroSchemaUtils.hasNullAlternative(schema)) {
                return schema;
            }
            org.apache.avro.SchemaBuilder.UnionAccumulator<Schema> unionAcc = typeBuilder.unionOf().nullType();
            for (Schema type : schema.getTypes()) {
                unionAcc = unionAcc.and().type(type);
            }
            return unionAcc.endUnion();
        } else {
            //accumulate schemas
            return typeBuilder.unionOf().nullType().and().type(schema).endUnion();
        }
    }

    /**
     * Builds one record; each field call appends a field in call order and build closes the
     * record.
     */
    private class AvroRecordSchemaBuilder implements RecordSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.RecordBuilder<Schema> avroRecordBuilder;

        private org.apache.avro.SchemaBuilder.FieldAssembler<Schema> avroFieldAssembler;

        /**
         * Holds only the generated names of renamed fields, which keeps them distinct within this
         * record.
         */
        private Set<String> fieldNames = new HashSet<>();

        /**
         * An explicit name is used as given unless the builder already holds it, then it gets an
         * index as well; a null name gets a generated one.
         */
        public AvroRecordSchemaBuilder(String name) {
            // Two records named "Person" become "Person" and "Person_2"; unnamed ones become
            // "Record_1", "Record_2", checked only against recordNames.
            String recordName = name != null ? getUniqueAvroName(name, recordNames, typeBuilder, false)
                    : getUniqueAvroName(RECORD_NAME, recordNames, null, true);
            avroRecordBuilder = typeBuilder.record(recordName);
        }

        @Override
        public RecordSchemaBuilder<Schema> field(int index, String name, String originalName, Schema schema,
                boolean optional) {
            org.apache.avro.SchemaBuilder.FieldBuilder<Schema> fieldBuilder = field(index, name, originalName);
            // Optional fields gain a null branch; non-optional ones lose the optional wrapper, so
            // the flag alone decides nullability.
            Schema fieldSchema = optional ? wrapAsOptional(schema) : checkOptional(schema);
            // noDefault completes the field and returns control to the record's field assembler,
            // ready for the next field.
            fieldBuilder.type(fieldSchema).noDefault();
            return this;
        }

        @Override
        public RecordSchemaBuilder<Schema> field(int index, String name, String originalName, String schemaName,
                boolean optional) {
            org.apache.avro.SchemaBuilder.FieldBuilder<Schema> fieldBuilder = field(index, name, originalName);
            //TODO handle when optional is true
            fieldBuilder.type(schemaName).noDefault();
            return this;
        }

        protected org.apache.avro.SchemaBuilder.FieldBuilder<Schema> field(int index, String name,
                String originalName) {
            // The assembler is created lazily, on the first field or in build, so a record with no
            // fields can still be finished.
            if (avroFieldAssembler == null) {
                avroFieldAssembler = avroRecordBuilder.fields();
            }
            boolean needCustomPropForOriginalName = false;
            boolean needCustomPropForDsqlName = false;
            // Escaped DSL names are unescaped before validation and renaming.
            String fieldName = DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
            // A caller-supplied original name that differs from the unescaped name must be kept as
            // a property.
            needCustomPropForOriginalName = originalName != null && !fieldName.equals(originalName);
            final String avroName;
            if (AvroUtils.isValidAvroName(fieldName)) {
                avroName = fieldName;
            } else {
                // If the readable conversion leaves only "field", the 1-based position is
                // appended, e.g. index 2 gives "field_3".
                String readableAvroName = AvroUtils.toReadableAvroName(fieldName, FIELD_NAME);
                if (FIELD_NAME.equals(readableAvroName)) {
                    readableAvroName += "_" + (index + 1); //1-based index in generated names
                }
                // Two renamed fields converting to the same readable name get, for example, "a_b"
                // and "a_b_2".
                avroName = getUniqueAvroName(readableAvroName, fieldNames, null, false);
                // A renamed field that is still a valid DSQL name keeps that name in the DSQL
                // property; otherwise it is recorded as the original name.
                if (DslEscapeUtils.isValidDsqlFieldName(fieldName)) {
                    needCustomPropForDsqlName = true;
                } else {
                    needCustomPropForOriginalName = true;
                }
            }
            org.apache.avro.SchemaBuilder.FieldBuilder<Schema> avroFieldBuilder = avroFieldAssembler.name(avroName);
            if (needCustomPropForOriginalName) {
                // Prefers the caller's original name and falls back to the unescaped field name.
                String customPropValue = originalName != null ? originalName : fieldName;
                String pty = AvroSchemaBuilder.this.originalNameProp != null ? AvroSchemaBuilder.this.originalNameProp : "talend.original.name";
                avroFieldBuilder.prop(pty, customPropValue);
            }
            if (needCustomPropForDsqlName) {
                String customPropValue = fieldName;
                String pty = AvroSchemaBuilder.this.dsqlNameProp != null ? AvroSchemaBuilder.this.dsqlNameProp : "talend.dsql.name";
                avroFieldBuilder.prop(pty, customPropValue);
            }
            return avroFieldBuilder;
        }

        @Override
        public Schema build() {
            // Lets a record with no fields still be closed.
            if (avroFieldAssembler == null) {
                avroFieldAssembler = avroRecordBuilder.fields();
            }
            return avroFieldAssembler.endRecord();
        }

    }

    /**
     * Holds the schema from the most recent items call; build returns null if items was never
     * called.
     */
    private class AvroArraySchemaBuilder implements ArraySchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.ArrayBuilder<Schema> avroArrayBuilder;

        private Schema arraySchema;

        public AvroArraySchemaBuilder() {
            avroArrayBuilder = typeBuilder.array();
        }

        @Override
        public ArraySchemaBuilder<Schema> items(Schema schema) {
            arraySchema = avroArrayBuilder.items(schema);
            return this;
        }

        @Override
        public ArraySchemaBuilder<Schema> items(String schemaName) {
            arraySchema = avroArrayBuilder.items().type(schemaName);
            return this;
        }

        @Override
        public Schema build() {
            return arraySchema;
        }

    }

    /**
     * Same pattern as arrays: build returns the schema from the last values call, or null if none
     * was set.
     */
    private class AvroMapSchemaBuilder implements MapSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.MapBuilder<Schema> avroMapBuilder;

        private Schema mapSchema;

        public AvroMapSchemaBuilder() {
            avroMapBuilder = typeBuilder.map();
        }

        @Override
        public MapSchemaBuilder<Schema> values(Schema schema) {
            mapSchema = avroMapBuilder.values(schema);
            return this;
        }

        @Override
        public MapSchemaBuilder<Schema> values(String schemaName) {
            mapSchema = avroMapBuilder.values().type(schemaName);
            return this;
        }

        @Override
        public Schema build() {
            return mapSchema;
        }

    }

    /**
     * Accumulates union branches in call order, dropping repeats of plain primitive types.
     */
    private class AvroUnionSchemaBuilder implements ChoiceSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.BaseTypeBuilder<org.apache.avro.SchemaBuilder.UnionAccumulator<Schema>> avroUnionBuilder;

        private org.apache.avro.SchemaBuilder.UnionAccumulator<Schema> unionAccumulator;

        /**
         * Types of primitive branches already added, used to skip duplicates.
         */
        private Set<Schema.Type> primitiveTypes = new HashSet<>();

        public AvroUnionSchemaBuilder() {
            avroUnionBuilder = typeBuilder.unionOf();
        }

        /**
         * Enum, fixed, record, array, map and union types count as non-primitive and are never
         * deduplicated.
         */
        private boolean isPrimitive(Schema.Type type) {
            switch (type) {
            case BOOLEAN:
            case BYTES:
            case DOUBLE:
            case FLOAT:
            case INT:
            case LONG:
            case STRING:
            case NULL:
                return true;
            default:
                return false;
            }
        }

        @Override
        public ChoiceSchemaBuilder<Schema> addType(Schema schema) {
            Schema.Type schemaType = schema.getType();
            // Only null and these plain primitives are deduplicated; named, array, map and
            // logical-type schemas are added every time, and a logical type counts as its base
            // type.
            if (isPrimitive(schemaType)) {
                if (primitiveTypes.contains(schemaType)) { //do not add several times the same primitive schema
                    return this;
                } else {
                    primitiveTypes.add(schemaType);
                }
            }
            // The first branch starts the accumulator from the union builder; later branches are
            // chained with and().
            if (unionAccumulator == null) {
                unionAccumulator = avroUnionBuilder.type(schema);
            } else {
                unionAccumulator = unionAccumulator.and().type(schema);
            }
            return this;
        }

        @Override
        public ChoiceSchemaBuilder<Schema> addType(String schemaName) {
            // Branches given by name are never deduplicated and must resolve through the shared
            // builder.
            if (unionAccumulator == null) {
                unionAccumulator = avroUnionBuilder.type(schemaName);
            } else {
                unionAccumulator = unionAccumulator.and().type(schemaName);
            }
            return this;
        }

        @Override
        public Schema build() {
            // A union with no branches is rejected.
            if (unionAccumulator == null) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.emptyUnion"));
            }
            return unionAccumulator.endUnion();
        }

    }

    private class AvroEnumSchemaBuilder implements EnumSchemaBuilder<Schema> {

        private org.apache.avro.SchemaBuilder.EnumBuilder<Schema> avroEnumBuilder;

        private List<String> symbols = new ArrayList<>();

        public AvroEnumSchemaBuilder(String name) {
            // An explicit name is used as given and only recorded in enumNames, with no uniqueness
            // check, unlike record names.
            String enumName = name != null ? name : getEnumName(ENUM_NAME);
            if (name != null) {
                enumNames.add(name);
            }
            avroEnumBuilder = typeBuilder.enumeration(enumName);
        }

        @Override
        public EnumSchemaBuilder<Schema> symbolType(Schema schema) {
            // Only the Avro base type is stored, lower-cased; a STRING symbol schema gives
            // "string".
            avroEnumBuilder.prop("talend.data.type", schema.getType().toString().toLowerCase());
            return this;
        }

        @Override
        public EnumSchemaBuilder<Schema> symbol(String symbol) {
            symbols.add(symbol);
            return this;
        }

        @Override
        public Schema build() {
            // Symbols are passed in the order they were added; adding the same symbol twice is not
            // filtered here.
            return avroEnumBuilder.symbols(symbols.toArray(new String[symbols.size()]));
        }

    }

}
