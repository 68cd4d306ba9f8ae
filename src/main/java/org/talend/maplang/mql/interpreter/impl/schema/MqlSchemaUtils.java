package org.talend.maplang.mql.interpreter.impl.schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Helpers on MQL schemas. The kind tests (isRecord, isArray...) look at the schema itself, a
 * reference is not followed (see {@link #unref(MqlSchema)}).
 */
public class MqlSchemaUtils {

    private static final String MAP_ENTRY_NAME = "entry";

    private static final String MAP_KEY = "key";

    private static final String MAP_VALUE = "value";

    private MqlSchemaUtils() {

    }

    // Kinds //

    /**
     * @return true for a null or unknown schema
     */
    public static boolean isUnknown(MqlSchema schema) {
        // A null schema counts as unknown.
        return schema == null || schema.isUnknown();
    }

    /**
     * @return true when the schema, or a schema inside it, is unknown (a reference not registered
     *         yet counts as unknown)
     */
    public static boolean hasUnknown(MqlSchema schema) {
        return hasUnknown(schema, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static boolean hasUnknown(MqlSchema schema, Set<MqlSchema> visited) {
        if (isUnknown(schema)) {
            return true;
        }
        // A schema met again counts as not unknown. Its first visit decides, and cycles stop here.
        if (!visited.add(schema)) {
            return false;
        }
        switch (schema.getSchemaType()) {
        case RECORD:
            for (MqlSchemaField field : ((RecordMqlSchema) schema).getFields()) {
                if (hasUnknown(field.getSchema(), visited)) {
                    return true;
                }
            }
            return false;
        case ARRAY:
            return hasUnknown(schema.getItemSchema(), visited);
        case CHOICE:
            for (MqlSchema altSchema : ((ChoiceMqlSchema) schema).getChoiceTypes()) {
                if (hasUnknown(altSchema, visited)) {
                    return true;
                }
            }
            return false;
        case REF:
            // An unregistered reference gives null, which isUnknown takes as unknown.
            return hasUnknown(((RefMqlSchema) schema).getReferencedSchema(), visited);
        default:
            return false;
        }
    }

    public static boolean isRecord(MqlSchema schema) {
        return schema instanceof RecordMqlSchema;
    }

    /**
     * @return true for an array, a map included
     */
    public static boolean isArray(MqlSchema schema) {
        return schema instanceof ArrayMqlSchema;
    }

    public static boolean isArrayNotMap(MqlSchema schema) {
        return schema instanceof ArrayMqlSchema && !((ArrayMqlSchema) schema).isMapEntries();
    }

    /**
     * @param flagged true to rely on the map flag of the array, false to look at the shape of its
     *            items (records {key: STRING, value})
     * @return true when the schema is a map
     */
    public static boolean isMap(MqlSchema schema, boolean flagged) {
        if (!(schema instanceof ArrayMqlSchema)) {
            return false;
        }
        if (flagged) {
            return ((ArrayMqlSchema) schema).isMapEntries();
        }
        // The shape test: a reference item is followed, and the item must be a record with exactly
        // two fields, a STRING "key" and a "value".
        MqlSchema itemSchema = unref(schema.getItemSchema());
        if (!isRecord(itemSchema)) {
            return false;
        }
        RecordMqlSchema entrySchema = (RecordMqlSchema) itemSchema;
        MqlSchemaField keyField = entrySchema.getField(MAP_KEY);
        return entrySchema.getFields().size() == 2 && keyField != null && isString(keyField.getSchema())
                && entrySchema.hasField(MAP_VALUE);
    }

    public static boolean isString(MqlSchema schema) {
        return schema != null && schema.getSchemaType() == SchemaType.STRING;
    }

    public static boolean isPrimitive(MqlSchema schema) {
        return schema != null && schema.getSchemaType().isPrimitive();
    }

    public static boolean isDecimal(MqlSchema schema) {
        return schema != null && schema.getSchemaType().isDecimal();
    }

    public static boolean isChoice(MqlSchema schema) {
        return schema instanceof ChoiceMqlSchema;
    }

    public static boolean isRef(MqlSchema schema) {
        return schema instanceof RefMqlSchema;
    }

    /**
     * @return true when the type of the schema is the type of one of the alternatives of the choice
     */
    public static boolean isOneOfSchemaType(MqlSchema schema, ChoiceMqlSchema choiceSchema) {
        return schema != null && choiceSchema.hasType(schema.getSchemaType());
    }

    // References //

    public static MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    /**
     * Follows references to the schema they stand for.
     *
     * @param expand true to give the unknown schema for a reference not registered yet, false to give
     *            the reference itself
     */
    public static MqlSchema unref(MqlSchema schema, boolean expand) {
        MqlSchema current = schema;
        Set<MqlSchema> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // The visited set stops a cycle of references. On a cycle, the reference where it closes
        // is given back.
        while (current instanceof RefMqlSchema && visited.add(current)) {
            MqlSchema referenced = ((RefMqlSchema) current).getReferencedSchema();
            if (referenced == null) {
                // Expand gives a new unknown schema; otherwise the unregistered reference itself
                // is given.
                return expand ? MqlSchemaConstants.getUnknownSchema() : current;
            }
            current = referenced;
        }
        return current;
    }

    /**
     * @return the schema the reference stands for, or null when it is not registered
     */
    public static MqlSchema getReferencedSchema(RefMqlSchema refSchema) {
        MqlSchema schema = unref(refSchema);
        // Null is also given for a cycle of references, since unref then ends on a reference.
        return schema instanceof RefMqlSchema ? null : schema;
    }

    // Arrays and maps //

    /**
     * @return the schema of the items of an array, of the values of a map, null for other schemas
     */
    public static MqlSchema getItemOrValueSchema(MqlSchema schema) {
        return schema instanceof ArrayMqlSchema ? getItemOrValueSchema((ArrayMqlSchema) schema) : null;
    }

    public static MqlSchema getItemOrValueSchema(ArrayMqlSchema arraySchema) {
        // For a map, the item is the entry record, so the schema of its "value" field is given.
        return arraySchema.isMapEntries() ? getValueSchema(arraySchema) : arraySchema.getItemSchema();
    }

    /**
     * @return the schema of the values of a map, or of the "value" field of a map entry record
     */
    public static MqlSchema getValueSchema(MqlSchema schema) {
        MqlSchema mqlSchema = unref(schema);
        if (mqlSchema instanceof ArrayMqlSchema) {
            // The map flag is not checked: any array whose items are records with a "value" field
            // gives that field's schema.
            return getValueSchema(unref(mqlSchema.getItemSchema()));
        }
        return mqlSchema instanceof RecordMqlSchema ? getValueSchema((RecordMqlSchema) mqlSchema) : null;
    }

    public static MqlSchema getValueSchema(RecordMqlSchema mapEntrySchema) {
        MqlSchemaField valueField = mapEntrySchema.getField(MAP_VALUE);
        return valueField != null ? valueField.getSchema() : null;
    }

    /**
     * @return the entries of a map as a plain array of records {key, value}; the same array schema is
     *         given for a map schema each time
     */
    public static ArrayMqlSchema getMapEntriesSchema(ArrayMqlSchema mapSchema) {
        return mapSchema.getMapEntriesSchema();
    }

    /**
     * @return the record of a map entry: {key: STRING, value: valueSchema}
     */
    public static RecordMqlSchema buildMapEntrySchema(MqlSchema valueSchema) {
        RecordMqlSchema entrySchema = new RecordMqlSchema(MAP_ENTRY_NAME);
        // The key uses the shared STRING_SCHEMA constant, and neither field has an original name.
        entrySchema.addField(new MqlSchemaField(MAP_KEY, null, MqlSchemaConstants.STRING_SCHEMA));
        entrySchema.addField(new MqlSchemaField(MAP_VALUE, null, valueSchema));
        return entrySchema;
    }

    /**
     * @return an array whose items follow one of the given schemas (null ones are skipped)
     */
    public static ArrayMqlSchema buildArrayMqlSchema(MqlSchema... itemSchemas) {
        MqlSchema itemSchema = null;
        for (MqlSchema schema : itemSchemas) {
            if (schema != null) {
                // Example: INTEGER, null, STRING give the item choice {INTEGER, STRING}. No schema
                // at all gives an unknown item.
                itemSchema = convertToChoiceIfNeededAndAppend(itemSchema, schema);
            }
        }
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        arraySchema.setItemSchema(itemSchema != null ? itemSchema : MqlSchemaConstants.getUnknownSchema());
        return arraySchema;
    }

    /**
     * @return an array whose items follow the schemas inferred for the nodes (unknown when a node has
     *         none)
     */
    public static ArrayMqlSchema buildArraySchemaFromELNodes(ELNode[] nodes) {
        MqlSchema[] itemSchemas = new MqlSchema[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            MqlSchema schema = nodes[i] instanceof ELNodeWithMqlSchema ? ((ELNodeWithMqlSchema) nodes[i]).getMqlSchema()
                    : null;
            // One node without a schema makes the whole item unknown, because unknown wins in
            // convertToChoiceIfNeededAndAppend.
            itemSchemas[i] = schema != null ? schema : MqlSchemaConstants.getUnknownSchema();
        }
        return buildArrayMqlSchema(itemSchemas);
    }

    // Choices //

    /**
     * Gives a schema that covers both schemas: the first one when the second one is the same, an
     * unknown one when one of them is unknown, else a new choice of the alternatives of both (the
     * given schemas are not changed).
     */
    public static MqlSchema convertToChoiceIfNeededAndAppend(MqlSchema schema, MqlSchema otherSchema) {
        if (schema == null) {
            return otherSchema;
        }
        // Check order: a null first gives the other schema, then an unknown first or an equivalent
        // pair gives the first, then an unknown other gives the other.
        if (otherSchema == null || schema.isUnknown() || areEquivalent(schema, otherSchema)) {
            return schema;
        }
        if (otherSchema.isUnknown()) {
            return otherSchema;
        }
        ChoiceMqlSchema choice = new ChoiceMqlSchema();
        appendAlternatives(choice, schema);
        appendAlternatives(choice, otherSchema);
        // Nested choices may collapse to one alternative, as with {A} and A; that schema is then
        // given alone.
        return choice.getNbrOfAlternatives() == 1 ? choice.getAlternative(0).getSchema() : choice;
    }

    private static void appendAlternatives(ChoiceMqlSchema choice, MqlSchema schema) {
        if (schema instanceof ChoiceMqlSchema) {
            for (MqlSchema altSchema : ((ChoiceMqlSchema) schema).getChoiceTypes()) {
                appendAlternatives(choice, altSchema);
            }
        } else if (choice.getChoiceTypes().stream().noneMatch(s -> areEquivalent(s, schema))) {
            choice.addSchema(schema);
        }
    }

    /**
     * @return true when both schemas describe the same values (same types, fields and items; the
     *         scale of decimals and the names are not compared)
     */
    static boolean areEquivalent(MqlSchema schema1, MqlSchema schema2) {
        if (schema1 == schema2) {
            return true;
        }
        if (schema1 == null || schema2 == null || schema1.getSchemaType() != schema2.getSchemaType()) {
            return false;
        }
        switch (schema1.getSchemaType()) {
        case RECORD:
            RecordMqlSchema record1 = (RecordMqlSchema) schema1;
            RecordMqlSchema record2 = (RecordMqlSchema) schema2;
            // The same count plus every field found by name means the same field names. Optional
            // flags are not compared.
            if (record1.getFields().size() != record2.getFields().size()) {
                return false;
            }
            for (MqlSchemaField field1 : record1.getFields()) {
                MqlSchemaField field2 = record2.getField(field1.getName());
                if (field2 == null || !areEquivalent(field1.getSchema(), field2.getSchema())) {
                    return false;
                }
            }
            return true;
        case ARRAY:
            return ((ArrayMqlSchema) schema1).isMapEntries() == ((ArrayMqlSchema) schema2).isMapEntries()
                    && areEquivalent(schema1.getItemSchema(), schema2.getItemSchema());
        case CHOICE:
            ChoiceMqlSchema choice1 = (ChoiceMqlSchema) schema1;
            ChoiceMqlSchema choice2 = (ChoiceMqlSchema) schema2;
            return choice1.getNbrOfAlternatives() == choice2.getNbrOfAlternatives()
                    && choice1.getChoiceTypes().stream()
                            .allMatch(s1 -> choice2.getChoiceTypes().stream().anyMatch(s2 -> areEquivalent(s1, s2)));
        case ENUM:
            // The symbols are compared in order; their symbol type is not.
            return ((EnumMqlSchema) schema1).getSymbols().equals(((EnumMqlSchema) schema2).getSymbols());
        case REF:
            return ((RefMqlSchema) schema1).getReferencedId().equals(((RefMqlSchema) schema2).getReferencedId());
        case UNKNOWN:
            // Unknown is never equivalent, not even to another unknown schema; only identity
            // matches it, above.
            return false;
        default:
            // Primitives of the same type are equivalent whatever their scale.
            return true;
        }
    }

    /**
     * Finds the alternative a value of the given schema goes to: one of the same type, else for a
     * number the closest wider numeric one, else the first primitive one that is not null.
     *
     * @return the alternative, or null when none fits
     */
    public static MqlSchemaAlternative getBestAlternative(ChoiceMqlSchema choiceSchema, MqlSchema valueSchema) {
        // Only primitive value schemas get an alternative. Records, arrays, choices and references
        // give null.
        if (valueSchema == null || !valueSchema.getSchemaType().isPrimitive()) {
            return null;
        }
        SchemaType valueType = valueSchema.getSchemaType();
        for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
            if (alternative.getSchema().getSchemaType() == valueType) {
                return alternative;
            }
        }
        // A null value fits only a null alternative.
        if (valueType == SchemaType.NULL) {
            return null;
        }
        int valueRank = numericRank(valueType);
        MqlSchemaAlternative best = null;
        if (valueRank >= 0) {
            for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                int rank = numericRank(alternative.getSchema().getSchemaType());
                // Strictly wider ranks only. Example: a LONG value with INTEGER, DOUBLE and
                // DECIMAL alternatives picks DOUBLE, the smallest rank above 1.
                if (rank > valueRank && (best == null || rank < numericRank(best.getSchema().getSchemaType()))) {
                    best = alternative;
                }
            }
        }
        if (best == null) {
            // Fallback by conversion. Example: a STRING value with {INTEGER, BOOLEAN} gives the
            // INTEGER alternative. Enums count here too.
            for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
                if (alternative.getSchema().getSchemaType().isPrimitive()
                        || alternative.getSchema().getSchemaType().isEnum()) {
                    return alternative;
                }
            }
        }
        return best;
    }

    /**
     * @return the first alternative that is not the null schema, or null
     */
    public static MqlSchemaAlternative getFirstNotNullAlternative(ChoiceMqlSchema choiceSchema) {
        return choiceSchema.getNotNullAlternatives().stream().findFirst().orElse(null);
    }

    /**
     * @return the schema itself when it is of the type, else its first alternative of the type, else
     *         null
     */
    public static MqlSchema getSchemaWithType(MqlSchema schema, SchemaType schemaType) {
        // Expand is false, so an unregistered reference is given back for a REF type and gives
        // null for others.
        MqlSchema mqlSchema = unref(schema);
        if (mqlSchema == null) {
            return null;
        }
        if (mqlSchema.getSchemaType() == schemaType) {
            return mqlSchema;
        }
        if (mqlSchema instanceof ChoiceMqlSchema) {
            for (MqlSchema altSchema : ((ChoiceMqlSchema) mqlSchema).getChoiceTypes()) {
                // Alternatives are compared as they are; references inside the choice are not
                // followed.
                if (altSchema.getSchemaType() == schemaType) {
                    return altSchema;
                }
            }
        }
        return null;
    }

    // Expression value types //

    /**
     * @return the schema of the values of a type, the unknown schema for a null type
     */
    public static MqlSchema get(ExprValueType exprValueType) {
        if (exprValueType == null) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        switch (exprValueType) {
        case BOOLEAN:
            return MqlSchemaConstants.BOOLEAN_SCHEMA;
        case INTEGER:
            return MqlSchemaConstants.INTEGER_SCHEMA;
        case LONG:
            return MqlSchemaConstants.LONG_SCHEMA;
        case FLOAT:
            return MqlSchemaConstants.FLOAT_SCHEMA;
        case DOUBLE:
            return MqlSchemaConstants.DOUBLE_SCHEMA;
        case BIGDECIMAL:
            // The decimal is new on every call because its scale may be set. The other constants
            // are shared and must not be changed.
            return MqlSchemaConstants.createDecimalSchema();
        case STRING:
            return MqlSchemaConstants.STRING_SCHEMA;
        case BYTES:
            return MqlSchemaConstants.BYTES_SCHEMA;
        case DATE:
            // There are no constants for dates and times, so a new schema is made on each call.
            return new PrimitiveMqlSchema(SchemaType.DATE);
        case TIME:
            return new PrimitiveMqlSchema(SchemaType.TIME);
        case DATETIME:
            return new PrimitiveMqlSchema(SchemaType.DATETIME);
        default:
            // NULL and any other type give the null schema.
            return MqlSchemaConstants.NULL_SCHEMA;
        }
    }

    /**
     * @return the schema of the values of one of the types: the schema of the type when there is one
     *         type, else a choice
     */
    public static MqlSchema get(ExprValueType[] exprValueTypes) {
        MqlSchema schema = null;
        for (ExprValueType exprValueType : exprValueTypes) {
            schema = convertToChoiceIfNeededAndAppend(schema, get(exprValueType));
        }
        // An empty array of types gives the unknown schema.
        return schema != null ? schema : MqlSchemaConstants.getUnknownSchema();
    }

    /**
     * @return the type of the expression values of a primitive or enumeration schema, else null
     */
    public static ExprValueType getExprValueType(MqlSchema schema) {
        if (schema == null) {
            return null;
        }
        switch (schema.getSchemaType()) {
        case NULL:
            return ExprValueType.NULL;
        case BOOLEAN:
            return ExprValueType.BOOLEAN;
        case BYTES:
            return ExprValueType.BYTES;
        case STRING:
            return ExprValueType.STRING;
        case INTEGER:
            return ExprValueType.INTEGER;
        case LONG:
            return ExprValueType.LONG;
        case FLOAT:
            return ExprValueType.FLOAT;
        case DOUBLE:
            return ExprValueType.DOUBLE;
        case DECIMAL:
            return ExprValueType.BIGDECIMAL;
        case DATE:
            return ExprValueType.DATE;
        case TIME:
            return ExprValueType.TIME;
        case DATETIME:
            return ExprValueType.DATETIME;
        case ENUM:
            // An enum takes the type of its symbols.
            return getExprValueType(schema.getSymbolSchema());
        default:
            return null;
        }
    }

    // Operations //

    /**
     * @return the promotion order of the numeric types (as for the arithmetic of the expression
     *         values), -1 for the others
     */
    static int numericRank(SchemaType schemaType) {
        // The order follows NUMERICS_SCHEMA, and numericSchema is its inverse.
        switch (schemaType) {
        case INTEGER:
            return 0;
        case LONG:
            return 1;
        case FLOAT:
            return 2;
        case DOUBLE:
            return 3;
        case DECIMAL:
            return 4;
        default:
            return -1;
        }
    }

    private static MqlSchema numericSchema(int rank) {
        switch (rank) {
        case 0:
            return MqlSchemaConstants.INTEGER_SCHEMA;
        case 1:
            return MqlSchemaConstants.LONG_SCHEMA;
        case 2:
            return MqlSchemaConstants.FLOAT_SCHEMA;
        case 3:
            return MqlSchemaConstants.DOUBLE_SCHEMA;
        default:
            // Rank 4 and any other rank give a new decimal with no scale.
            return MqlSchemaConstants.createDecimalSchema();
        }
    }

    /**
     * Gives the schema of the result of an arithmetic operation, as the expression values compute it:
     * null with a null operand, a string for "+" with a string operand, the widest of two numeric
     * types. A string operand of another operation is read as a number of unknown type.
     */
    public static MqlSchema arithmeticOp(ELNodeType opType, MqlSchema schema1, MqlSchema schema2) {
        MqlSchema s1 = unref(schema1, true);
        MqlSchema s2 = unref(schema2, true);
        if (isUnknown(s1) || isUnknown(s2)) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        if (s1 instanceof ChoiceMqlSchema) {
            return arithmeticOpOnAlternatives(opType, (ChoiceMqlSchema) s1, s2, true);
        }
        if (s2 instanceof ChoiceMqlSchema) {
            return arithmeticOpOnAlternatives(opType, (ChoiceMqlSchema) s2, s1, false);
        }
        SchemaType type1 = s1.getSchemaType();
        SchemaType type2 = s2.getSchemaType();
        // Null is checked before strings, so null + "a" gives NULL.
        if (type1 == SchemaType.NULL || type2 == SchemaType.NULL) {
            return MqlSchemaConstants.NULL_SCHEMA;
        }
        if (opType == ELNodeType.PLUS && (type1 == SchemaType.STRING || type2 == SchemaType.STRING)) {
            return MqlSchemaConstants.STRING_SCHEMA;
        }
        int rank1 = numericRank(type1);
        int rank2 = numericRank(type2);
        if (rank1 >= 0 && rank2 >= 0) {
            return numericSchema(Math.max(rank1, rank2));
        }
        // Example: INTEGER - STRING and STRING * STRING give the numerics choice. STRING + INTEGER
        // gave STRING above.
        if ((rank1 >= 0 || type1 == SchemaType.STRING) && (rank2 >= 0 || type2 == SchemaType.STRING)) {
            return MqlSchemaConstants.NUMERICS_SCHEMA;
        }
        // Other operands, such as BOOLEAN or DATE, give unknown.
        return MqlSchemaConstants.getUnknownSchema();
    }

    private static MqlSchema arithmeticOpOnAlternatives(ELNodeType opType, ChoiceMqlSchema choice, MqlSchema other,
            boolean choiceFirst) {
        MqlSchema result = null;
        for (MqlSchema altSchema : choice.getChoiceTypes()) {
            // Null alternatives are skipped, so the result holds no null unless every alternative
            // is null.
            if (altSchema.getSchemaType() == SchemaType.NULL) {
                continue;
            }
            MqlSchema altResult = choiceFirst ? arithmeticOp(opType, altSchema, other)
                    : arithmeticOp(opType, other, altSchema);
            if (altResult.isUnknown()) {
                // One unknown result makes the whole result unknown.
                return altResult;
            }
            result = convertToChoiceIfNeededAndAppend(result, altResult);
        }
        return result != null ? result : MqlSchemaConstants.NULL_SCHEMA;
    }

    /**
     * Gives the schema of the greatest (or smallest) of two values: max and min give one of their
     * arguments, so the result is of the type of one of them; strings are read as numbers of unknown
     * type.
     */
    public static MqlSchema minMaxOp(MqlSchema schema1, MqlSchema schema2) {
        MqlSchema s1 = unref(schema1, true);
        MqlSchema s2 = unref(schema2, true);
        if (isUnknown(s1) || isUnknown(s2)) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        // A non-numeric operand, such as a string, gives the choice of all numeric types.
        if (numericRank(s1.getSchemaType()) < 0 || numericRank(s2.getSchemaType()) < 0) {
            return MqlSchemaConstants.NUMERICS_SCHEMA;
        }
        // No widening: INTEGER and DOUBLE give the choice {INTEGER, DOUBLE}, since the result is
        // one of the two values.
        return convertToChoiceIfNeededAndAppend(s1, s2);
    }

    /**
     * Converts a decimal value into the bytes of the decimal logical type (the two's-complement
     * unscaled value), with the scale of the field schema (else the one of the value schema, else
     * the one of the value).
     */
    public static Object decimalToBytesWithFieldSchema(Object value, MqlSchema valueMqlSchema, MqlSchema fieldMqlSchema) {
        if (value == null) {
            return null;
        }
        BigDecimal decimal;
        if (value instanceof BigDecimal) {
            decimal = (BigDecimal) value;
        } else if (value instanceof ByteBuffer) {
            // Duplicate leaves the caller's buffer position unchanged. The bytes are read as a
            // two's-complement unscaled value with the scale of the value schema, else 0.
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            decimal = new BigDecimal(new BigInteger(bytes), getScale(valueMqlSchema, 0));
        } else {
            // Other values are parsed from their text; a non-numeric text makes the BigDecimal
            // constructor throw NumberFormatException.
            decimal = new BigDecimal(value.toString());
        }
        // Example: a field scale of 2 and the value 1.005 give 1.01 (HALF_UP), unscaled 101, and
        // the one byte 0x65.
        int scale = getScale(fieldMqlSchema, getScale(valueMqlSchema, decimal.scale()));
        return ByteBuffer.wrap(decimal.setScale(scale, RoundingMode.HALF_UP).unscaledValue().toByteArray());
    }

    private static int getScale(MqlSchema schema, int defaultScale) {
        // Only primitive schemas with a defined scale give their scale.
        if (schema instanceof PrimitiveMqlSchema && ((PrimitiveMqlSchema) schema).isScaleDefined()) {
            return ((PrimitiveMqlSchema) schema).getScale();
        }
        return defaultScale;
    }
}
