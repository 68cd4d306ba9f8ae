/*
 * Static helpers for Apache Avro schemas. They load a schema from a byte stream, character stream,
 * URL or file, reading the header of an Avro data file when one is found and otherwise parsing
 * JSON text. They classify schemas by Avro type and by "logicalType" or "talend.*" properties, and
 * peel away two-branch null unions, "__TypeWrapper_" records and arrays to reach an effective or
 * inner schema. Most predicates build on isOfType, isOptional and getOptionalSchema, and name
 * lookups compare the Avro name, the "talend.original.name" property and the
 * "talend.external.name" property. The class keeps no state of its own; the naming helpers record
 * names only in the map or list the caller passes in.
 */
package org.talend.transform.avro;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DatumReader;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.InputSource;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class AvroSchemaUtils {

    /**
     * Property key read by isLogicalType and resolveLogicalType; its value is compared with the
     * LOGICAL_TYPE_* names below.
     */
    public static final String LOGICAL_TYPE_PROP = "logicalType";

    public static final String LOGICAL_TYPE_DECIMAL = "decimal";

    public static final String LOGICAL_TYPE_DATE = "date";

    public static final String LOGICAL_TYPE_DURATION = "duration";

    public static final String LOGICAL_TYPE_TIME_MILLIS = "time-millis";

    public static final String LOGICAL_TYPE_TIMESTAMP_MILLIS = "timestamp-millis";

    public static final String LOGICAL_TYPE_DECIMAL_PRECISION = "precision";

    public static final String LOGICAL_TYPE_DECIMAL_SCALE = "scale";

    public static final String AVSC_JAVACLASS = "java-class";

    public static final String AVSC_JAVASTRING = "avro.java.string";

    public static final String DEFAULT_VALUE_NULL = "null";

    /**
     * Byte size of the fixed type that backs the Avro duration logical type.
     */
    public static final int AVRO_DURATION_FIXED_SIZE = 12;

    /**
     * Number of chars read per call in getStringFromReader, 16 * 1024 = 16384.
     */
    private static final int BUF_SIZE = 16 * 1024;

    /**
     * Joins a type name to its collision count in uniqueTypeName, so a second "Item" becomes
     * "Item__1".
     */
    private static final String TYPE_NAME_COLLISION_SUFFIX_SEPARATOR = "__";

    /**
     * Joins a field name to its numeric suffix in uniqueFieldName and getIndexQualifier, so a
     * second "Code" becomes "Code_1".
     */
    private static final String FIELD_NAME_COLLISION_SUFFIX_SEPARATOR = "_";

    // header of an Avro data file ("Obj" followed by version 1)
    public static byte[] IMBEDDED_SCHEMA_MAGIC_MARKER = { 79, 98, 106, 1 };

    /**
     * Plain form of the separator in enum metadata values; splitting uses the escaped form below
     * because String.split takes a regular expression.
     */
    public static final String ENUM_PROPS_SEPARATOR = "|";

    /**
     * The backslash is needed because an unescaped "|" is regex alternation of two empty patterns,
     * which would split the value between every character.
     */
    private static final String ENUM_PROPS_SEPARATOR_REGEX = "\\|";

    private AvroSchemaUtils() {
        // static method container
    }

    /**
     * There are many variants of how schema is defined. This tries to load it from the input source and returns it.
     *
     * @param schemaSource
     * @return
     * @throws IOException
     */
    public static Schema parseSchema(InputSource schemaSource) throws IOException {
        // A fresh Schema.Parser per call matters because a parser remembers the named types it has
        // parsed and rejects a second definition of the same full name.
        return parseSchema(schemaSource, new Schema.Parser());
    }

    /**
     * There are many variants of how schema is defined. This tries to load it from the input source and returns it.
     *
     * @param schemaSource
     * @return
     * @throws IOException
     */
    public static Schema parseSchema(InputSource schemaSource, Schema.Parser parser) throws IOException {
        // Stays null when the InputSource carries no byte stream, no character stream and no
        // system id, so callers must expect a null result.
        Schema schema = null;
        // The byte stream is checked first, then the character stream, then the system id; only
        // the byte stream path can detect an Avro data file header.
        if (schemaSource.getByteStream() != null) {
            schema = parseSchema(schemaSource.getByteStream(), parser);
        } else if (schemaSource.getCharacterStream() != null) {
            // Characters can only hold JSON schema text, so the whole reader is copied into a
            // String and parsed with no header check; the reader itself is left open.
            schema = parser.parse(getStringFromReader(schemaSource.getCharacterStream()));
        } else if (schemaSource.getSystemId() != null) {
            // The URL stream is opened here and is closed once the schema has been read.
            try (InputStream urlStream = new URL(schemaSource.getSystemId()).openStream()) {
                // The system id is treated as a URL, so a string that is not a valid URL fails
                // with MalformedURLException, which is an IOException.
                schema = parseSchema(urlStream, parser);
            }
        }
        return schema;
    }

    /**
     * There are many variants of how schema is defined. This tries to load it from file and returns it.
     *
     * @param avscOrAvroFile
     * @return
     * @throws IOException
     */
    public static Schema parseSchema(File avscOrAvroFile) throws IOException {
        // Uses a new parser so named types from earlier calls cannot clash with this file.
        return parseSchema(avscOrAvroFile, new Schema.Parser());
    }

    /**
     * There are many variants of how schema is defined. This tries to load it from file and returns it.
     *
     * @param avscOrAvroFile
     * @return
     * @throws IOException
     */
    public static Schema parseSchema(File avscOrAvroFile, Schema.Parser parser) throws IOException {
        // try-with-resources closes the file stream even when parsing throws.
        try (InputStream fileStream = new FileInputStream(avscOrAvroFile)) {
            return parseSchema(fileStream, parser);
        }
    }

    /**
     * There are many variants of how schema is defined. This tries to load it from inputstream and returns it.
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static Schema parseSchema(InputStream inputStream, Schema.Parser parser) throws IOException {
        // Wrapping in a BufferedInputStream guarantees mark/reset support, so hasEmbeddedSchema
        // can peek at the header and rewind before either the Avro data file reader or the JSON
        // parser consumes the stream from the start. This method never closes the stream; the File
        // overload closes the FileInputStream it opens once parsing is done.
        InputStream is = new BufferedInputStream(inputStream);
        // The header test only peeks: hasEmbeddedSchema resets the buffered stream, so both
        // branches below start reading at the first byte.
        if (AvroSchemaUtils.hasEmbeddedSchema(is)) {
            // The Avro data file reader consumes the header from byte zero and returns the schema
            // written there.
            return AvroSchemaUtils.getEmbeddedSchema(is);
        } else {
            // Plain JSON schema text is handed to the supplied parser, which registers any named
            // types it defines.
            return parser.parse(is);
        }
    }

    /**
     * An inputstream has embedded schema if appropriate header is found
     *
     * @param is
     * @return
     * @throws IOException
     */
    public static boolean hasEmbeddedSchema(InputStream is) throws IOException {
        // A stream that cannot mark cannot be rewound after peeking, so the check reports false
        // instead of consuming bytes the caller still needs.
        if (!is.markSupported()) {
            return false;
        }
        // The read limit equals the marker length, four bytes, which is all the loop below reads
        // before reset.
        is.mark(IMBEDDED_SCHEMA_MAGIC_MARKER.length);
        // Set only when the last marker byte matches, so a mismatch at any position or end of
        // stream after fewer than four bytes leaves it false; a JSON document starting with "{"
        // fails on the first byte.
        boolean isAvroFile = false;
        for (int i = 0; i < IMBEDDED_SCHEMA_MAGIC_MARKER.length; i++) {
            final int c = is.read();
            if (c == -1) {
                break;
            }
            if (c != IMBEDDED_SCHEMA_MAGIC_MARKER[i]) {
                break;
            }
            if (i == IMBEDDED_SCHEMA_MAGIC_MARKER.length - 1) {
                isAvroFile = true;
            }
        }
        // Reset runs on every path, so the stream is back at the mark whether or not the header
        // matched.
        is.reset();
        return isAvroFile;
    }

    /**
     * Reads the schema embedded in the header of an Avro data file.
     *
     * @param is
     */
    public static Schema getEmbeddedSchema(InputStream is) throws IOException {
        // A generic reader is enough because only the header is used and no records are decoded.
        final DatumReader<GenericContainer> datumReader = new GenericDatumReader<>();
        // Constructing the DataFileStream reads the file header, including the writer schema, from
        // the stream.
        final DataFileStream<GenericContainer> dataFileReader = new DataFileStream<>(is, datumReader);
        final Schema schema = dataFileReader.getSchema();
        // Closed straight after the schema is taken; the data blocks after the header are never
        // read.
        dataFileReader.close();
        return schema;
    }

    /**
     * Tests only the logicalType property, not whether the underlying Avro type is bytes or fixed.
     */
    public static boolean isLogicalTypeDecimal(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_DECIMAL);
    }

    /**
     * Reads the integer "scale" property; returns 0 when the property is absent, the same as an
     * explicit 0.
     */
    public static int getLogicalTypeDecimalScale(Schema schema) {
        return getIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_SCALE);
    }

    /**
     * Stores the scale as a JSON integer so getIntegerCustomProp can read it back through
     * getObjectProp.
     */
    public static void setLogicalTypeDecimalScale(Schema schema, int decimalScale) {
        setIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_SCALE, decimalScale);
    }

    public static int getLogicalTypeDecimalPrecision(Schema schema) {
        return getIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_PRECISION);
    }

    public static void setLogicalTypeDecimalPrecision(Schema schema, int decimalPrecision) {
        setIntegerCustomProp(schema, LOGICAL_TYPE_DECIMAL_PRECISION, decimalPrecision);
    }

    public static boolean isDate(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_DATE);
    }

    public static boolean isTimeMillis(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_TIME_MILLIS);
    }

    public static boolean isDuration(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_DURATION);
    }

    public static boolean isTimestampMillis(Schema schema) {
        return isLogicalType(schema, LOGICAL_TYPE_TIMESTAMP_MILLIS);
    }

    /**
     * Calls equals on the expected name, so a schema without a logicalType property gives false,
     * while a null logicalType argument throws NullPointerException.
     */
    public static boolean isLogicalType(Schema schema, String logicalType) {
        return logicalType.equals(schema.getProp(LOGICAL_TYPE_PROP));
    }

    /**
     * This means the schema is a union and it has null as alternative
     *
     * @param schema
     * @return if the schema has null as alternative
     */
    public static boolean hasNullAlternative(Schema schema) {
        // Accepts a union of any size; a non-union schema, even the plain "null" type, gives
        // false.
        if (schema.getType() != Schema.Type.UNION) {
            return false;
        }
        for (Schema altSchema : schema.getTypes()) {
            if (altSchema.getType() == Schema.Type.NULL) {
                return true;
            }
        }
        return false;
    }

    /**
     * When this is called on a union it means there is only two alternatives and one of them must be null.
     *
     * @param schema
     * @return True if the schema is a union and one of the two alternative is null.
     */
    public static boolean isOptional(Schema schema) {
        // Requires exactly two branches: ["null","string"] is optional, while
        // ["null","string","int"] has a null branch but three branches and is not. Avro forbids
        // two null branches in one union, so two branches with a null means exactly one non-null
        // branch.
        if (hasNullAlternative(schema) && schema.getTypes().size() == 2) {
            return true;
        }
        return false;
    }

    /**
     * This return true if it's an optional schema.
     *
     * @param field
     * @return
     * @see isOptional(Schema schema)
     */
    public static boolean isOptional(Schema.Field field) {
        // Checks the field's own schema, so a field typed as an optional array or record also
        // counts.
        return AvroSchemaUtils.isOptional(field.schema());
    }

    /**
     * Compares only the top-level type, so an optional ["null","float"] is a UNION and isFloat
     * returns false for it.
     */
    public static boolean isOfType(Schema schema, Schema.Type type) {
        if (schema.getType() == type) {
            return true;
        }
        return false;
    }

    public static boolean isFloat(Schema schema) {
        return isOfType(schema, Schema.Type.FLOAT);
    }

    public static boolean isDouble(Schema schema) {
        return isOfType(schema, Schema.Type.DOUBLE);
    }

    public static boolean isFixed(Schema schema) {
        return isOfType(schema, Schema.Type.FIXED);
    }

    /**
     * With checkOptional the non-null branch of a two-branch null union is also tested:
     * ["null",{"type":"map"}] matches MAP only when checkOptional is true.
     */
    public static boolean isOfType(Schema schema, Schema.Type type, boolean checkOptional) {
        boolean result = isOfType(schema, type);
        if (!result && checkOptional) {
            Schema optionalSchema = getOptionalSchema(schema);
            result = (optionalSchema != null && optionalSchema.getType() == type);
        }
        return result;
    }

    /**
     * Only non-optional unions are searched; a non-union schema or a ["null", X] union always
     * gives false, whatever its branches are.
     */
    public static boolean hasType(Schema unionSchema, Schema.Type type, boolean checkOptional) {
        if (isChoice(unionSchema)) {
            for (Schema schema : unionSchema.getTypes()) {
                if (isOfType(schema, type, checkOptional)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRecord(Schema schema) {
        return isOfType(schema, Schema.Type.RECORD);
    }

    /**
     * getOptionalSchema is reached only after isOptional passed, so it never returns null here.
     */
    public static boolean isOptionalRecord(Schema schema) {
        if (isOptional(schema) && isRecord(getOptionalSchema(schema))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With checkOptional true, a ["null", record] union counts as a record too.
     */
    public static boolean isRecord(Schema schema, boolean checkOptional) {
        return isOfType(schema, Schema.Type.RECORD, checkOptional);
    }

    /**
     * Accepts a record or a two-branch null union around a record and throws for anything else,
     * including a wider union that holds a record branch.
     */
    public static Schema getRecord(Schema schema) {
        if (isRecord(schema)) {
            return schema;
        }
        if (isOptionalRecord(schema)) {
            return getOptionalSchema(schema);
        }
        throw new IllegalArgumentException("Invalid schema type");
    }

    /**
     * Counts branches that are records or optional records; a ["null", Rec] union is not a choice
     * and throws even though it contains a record.
     */
    public static int getNumberOfRecord(Schema unionSchema) {
        if (!isChoice(unionSchema)) {
            throw new IllegalArgumentException("Schema must be an union");
        }
        int nbrOfRecord = 0;
        for (Schema schema : unionSchema.getTypes()) {
            if (isRecord(schema, true)) {
                nbrOfRecord++;
            }
        }
        return nbrOfRecord;
    }

    /**
     * Only records, enums and fixed types have a namespace here; every other type yields null
     * without calling getNamespace.
     */
    public static String getNamespace(Schema schema) {
        return isNamedType(schema) ? schema.getNamespace() : null;
    }

    /**
     * Looks only at the top-level type, so an optional record is not a named type.
     */
    public static boolean isNamedType(Schema schema) {
        if (isRecord(schema) || isEnum(schema) || isFixed(schema)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEnum(Schema schema) {
        return isOfType(schema, Schema.Type.ENUM);
    }

    public static boolean isMap(Schema schema, boolean checkOptional) {
        return isOfType(schema, Schema.Type.MAP, checkOptional);
    }

    public static boolean isMap(Schema schema) {
        return isOfType(schema, Schema.Type.MAP);
    }

    /**
     * Tries a direct map first, then an optional map: ["null",{"type":"map","values":"long"}]
     * yields the long schema; any other schema throws.
     */
    public static Schema getSchemaOfMapValue(Schema map) {
        if (isMap(map, false)) {
            return map.getValueType();
        }
        if (isMap(map, true)) {
            return AvroSchemaUtils.getOptionalSchema(map).getValueType();
        }
        throw new IllegalArgumentException("Specified schema is not a map!");
    }

    public static boolean isArray(Schema schema) {
        return isOfType(schema, Schema.Type.ARRAY);
    }

    public static boolean isArray(Schema schema, boolean checkOptional) {
        return isOfType(schema, Schema.Type.ARRAY, checkOptional);
    }

    /**
     * Same two-step lookup as the map case: a direct array, then an optional array; anything else
     * throws.
     */
    public static Schema getSchemaOfArrayElement(Schema array) {
        if (isArray(array, false)) {
            return array.getElementType();
        }
        if (isArray(array, true)) {
            return AvroSchemaUtils.getOptionalSchema(array).getElementType();
        }
        throw new IllegalArgumentException("Specified schema is not an array!");
    }

    /**
     * Unpack any union with null as primary branch and return true if the resulting schema is an array. If there are
     * several non-null branches (like ["string", "int", "null"] as union), return false.
     *
     * @param fieldInParentRecord in the record
     * @return true if it that record is an array when unpacked of nullable unions.
     */
    public static boolean isArray(Schema.Field fieldInParentRecord) {
        // Unpacks only a two-branch null union, so a field typed
        // ["null","string",{"type":"array"}] is not treated as an array.
        return isArray(AvroSchemaUtils.unpackNullableUnion(fieldInParentRecord.schema()));
    }

    /**
     *
     * @param schema schema to check
     * @return true if it is an array whose elements are of a primitive type.
     */
    public static boolean isArrayOfPrimitiveType(Schema schema) {
        // The element type is checked with includeNull false, so an array of "null" does not
        // qualify, and an optional array returns false because isArray checks only the top level.
        if (isArray(schema) && isPrimitiveType(schema.getElementType(), false)) {
            return true;
        }
        return false;
    }

    /**
     * @param schema
     * @return True if there is two alternatives and one of them is null and the other one is an array.
     */
    public static boolean isOptionalArray(Schema schema) {
        // True only for a union of exactly two branches, one null and the other an array.
        if (isOptional(schema) && isArray(getOptionalSchema(schema))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Covers a bare array and a two-branch null union around one, but not an array inside a wider
     * union.
     */
    public static boolean isArrayOrOptionalArray(Schema schema) {
        if (isArray(schema) || isOptionalArray(schema)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUnion(Schema schema) {
        if (schema.getType() == Schema.Type.UNION) {
            return true;
        }
        return false;
    }

    /**
     * A null field gives false; otherwise the rule is the same as isChoice applied to the field
     * schema.
     */
    public static boolean isChoiceField(Schema.Field field) {
        if (field != null && field.schema().getType() == Schema.Type.UNION && !isOptional(field.schema())) {
            return true;
        }
        return false;
    }

    /**
     * Any union except a two-branch null union: ["string","int"] and ["null","string","int"] are
     * choices, ["null","string"] is not.
     */
    public static boolean isChoice(Schema schema) {
        if (isUnion(schema) && !isOptional(schema)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * getInnerSchema strips wrappers, an optional union and one array level first, so an array
     * whose element is a union also counts.
     */
    public static boolean isChoiceOrArrayOfChoices(Schema schema) {
        Schema innerSchema = AvroSchemaUtils.getInnerSchema(schema);
        return AvroSchemaUtils.isChoice(innerSchema);
    }

    /**
     * Unwraps one "__TypeWrapper_" record before testing, so a wrapper whose "type" field is a
     * union counts.
     */
    public static boolean isChoiceOrWrappedChoice(Schema schema) {
        return (isTypeWrapper(schema) ? isChoice(unwrapSchema(schema)) : isChoice(schema));
    }

    public static boolean isRecordArray(Schema schema) {
        if (isArray(schema) && isRecord(schema.getElementType())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Boolean.parseBoolean makes any value other than a case-insensitive "true" count as false,
     * the same as an absent property.
     */
    public static boolean isRow(Schema schema) {
        String rowElementStr = schema.getProp("talend.row.element");
        if (rowElementStr != null) {
            return Boolean.parseBoolean(rowElementStr);
        }
        return false;
    }

    /**
     * The size check runs before getFirstChildMandatorySchema, so get(0) is reached only on a
     * record with exactly one field, whose schema, after null-union unpacking, must be an array of
     * records.
     */
    public static boolean isRows(Schema schema) {
        if (isRecord(schema) && schema.getFields().size() == 1 && isRecordArray(getFirstChildMandatorySchema(schema))) {
            return true;
        }
        return false;
    }

    /**
     * One level above isRows: a record with a single field whose schema is itself a rows record.
     */
    public static boolean isRowsWrapper(Schema schema) {
        if (isRecord(schema) && schema.getFields().size() == 1 && isRows(getFirstChildMandatorySchema(schema))) {
            return true;
        }
        return false;
    }

    /**
     * Example: Wrapper{rows: Rows{items: array<Item>}} goes through the wrapper branch to Rows,
     * then the rows branch returns Item through getInnerSchema. Any other schema is returned
     * unchanged.
     */
    public static Schema getRow(Schema schema) {
        if (isRows(schema)) {
            return getInnerSchema(getFirstChildMandatorySchema(schema));
        } else if (isRowsWrapper(schema)) {
            return getRow(getFirstChildMandatorySchema(schema));
        }
        return schema;
    }

    /**
     * Expects a record with at least one field; an empty record makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static Schema getFirstChildMandatorySchema(Schema schema) {
        return AvroSchemaUtils.getMandatorySchema(schema.getFields().get(0).schema());
    }

    /**
     * asks if this schema is a simple type.
     *
     * @param schema to check
     * @param includeNull whether null counts as a simple type
     * @return true if it is a simple type.
     */
    public static boolean isPrimitiveType(Schema schema, boolean includeNull) {
        // FIXED counts as simple, while ENUM, RECORD, ARRAY, MAP and UNION never do; NULL depends
        // on includeNull.
        Schema.Type type = schema.getType();

        switch (type) {
        // simple types are:
        case STRING:
        case BYTES:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
        case FIXED:
            return true;
        // accept null if includeNull is true
        case NULL:
            return includeNull;
        default:
            return false;
        }
    }

    /**
     * Strips a two-branch null union first, so ["null","long"] is numeric.
     */
    public static boolean isNumeric(Schema schema) {
        return AvroSchemaUtils.isNumericType(AvroSchemaUtils.getMandatorySchema(schema));
    }

    /**
     * Does not strip unions; use isNumeric for optional schemas.
     */
    public static boolean isNumericType(Schema schema) {
        Schema.Type type = schema.getType();

        switch (type) {
        // numeric simple types are:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case FIXED:
            return true;
        default:
            // Other types count only as decimals, either through logicalType "decimal" or
            // talend.data.type "decimal", so a bytes or string schema tagged that way is numeric.
            return AvroSchemaUtils.isDecimal(schema);
        }
    }

    /**
     * asks if this schema is an optional simple type, i.e. ["null", <simple_type>].
     *
     * @return true if it is an optional simple type.
     */
    public static boolean isOptionalPrimitiveType(Schema schema) {
        // Both the union shape and the non-null branch must pass; a null branch alone does not
        // count because includeNull is false.
        if (AvroSchemaUtils.isOptional(schema) && isPrimitiveType(AvroSchemaUtils.getOptionalSchema(schema), false)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for every schema that is not a two-branch null union, including plain non-union
     * schemas; several callers test this null result.
     */
    public static Schema getOptionalSchema(Schema schema) {
        if (AvroSchemaUtils.isOptional(schema)) {
            for (Schema altSchema : schema.getTypes()) {
                if (altSchema.getType() != Schema.Type.NULL) {
                    return altSchema;
                }
            }
        }
        return null;
    }

    /**
     * Returns the non-null alternative of an optional schema, or the schema itself otherwise
     * @param schema input schema
     * @return mandatory schema
     */
    public static Schema getMandatorySchema(Schema schema) {
        // Never returns null for a non-null input: optional unions give their non-null branch, and
        // every other schema comes back as is.
        return AvroSchemaUtils.isOptional(schema) ? AvroSchemaUtils.getOptionalSchema(schema) : schema;
    }

    /**
     * Returns the effective schema without type wrapper or optional union.
     *
     * @param schema raw schema
     * @return effective schema
     */
    public static Schema getEffectiveSchema(Schema schema) {
        // Unwrapping before and after the optional step covers both a wrapper around an optional
        // union and an optional union around a wrapper: ["null", __TypeWrapper_X{type: string}]
        // yields string.
        schema = AvroSchemaUtils.unwrapSchemaIfWrapped(schema);
        schema = AvroSchemaUtils.getMandatorySchema(schema);
        schema = AvroSchemaUtils.unwrapSchemaIfWrapped(schema);
        return schema;
    }

    /**
     * Strips one array level only and does not unwrap optional unions or wrappers.
     */
    public static Schema getItemSchema(Schema schema) {
        Schema itemSchema = schema;
        if (AvroSchemaUtils.isArray(schema)) {
            itemSchema = schema.getElementType();
        }
        return itemSchema;
    }

    /**
     * At most two array levels are removed: array<array<int>> gives int, while
     * array<array<array<int>>> gives array<int>; an optional element is not unwrapped.
     */
    public static Schema getInnerMostItemSchema(Schema schema) {
        Schema itemSchema = AvroSchemaUtils.getMandatorySchema(schema);
        if (AvroSchemaUtils.isArray(itemSchema)) {
            return AvroSchemaUtils.getItemSchema(itemSchema.getElementType());
        }
        return itemSchema;
    }

    /**
     * This only work on schema of field of tdm type.
     *
     * @param schema
     * @return item schema of array or schema
     */
    public static Schema getInnerSchema(Schema schema) {
        // Order matters: the wrapper is unwrapped first, then one array level, then an optional
        // union; each step restarts the checks.
        if (isTypeWrapper(schema)) {
            return getInnerSchema(unwrapSchema(schema));
        } else if (AvroSchemaUtils.isArray(schema)) {
            Schema firstSchema = schema.getElementType();
            // The element goes through the helper, which does not strip arrays again, so
            // array<array<Item>> yields array<Item>.
            return getInnerSchemaRecursively(firstSchema);
        } else if (AvroSchemaUtils.isOptional(schema)) {
            return getInnerSchema(AvroSchemaUtils.getOptionalSchema(schema));
        } else {
            return schema;
        }
    }

    /**
     * Repeats wrapper and optional unwrapping until neither applies, but stops at any array.
     */
    private static Schema getInnerSchemaRecursively(Schema schema) {
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            return getInnerSchemaRecursively(unwrapSchema(schema));
        } else if (AvroSchemaUtils.isOptional(schema)) {
            return getInnerSchemaRecursively(AvroSchemaUtils.getOptionalSchema(schema));
        } else {
            return schema;
        }
    }

    /**
     * Applies the getInnerSchema steps to the field's schema.
     */
    public static Schema getInnerSchema(Schema.Field field) {
        return AvroSchemaUtils.getInnerSchema(field.schema());
    }

    /**
     * Returns null when no branch matches by any of the three name passes.
     */
    public static Schema getAlternativeSchemaByName(Schema unionSchema, String altName) {
        Integer altIndex = AvroSchemaUtils.getAlternativeByName(unionSchema, altName);
        return altIndex == null ? null : unionSchema.getTypes().get(altIndex);
    }

    /**
     * Three whole passes in priority order: original name (property, falling back to the Avro
     * name), Avro name, then external name. A later branch whose original name matches wins over
     * an earlier branch that matches only by Avro name.
     */
    public static Integer getAlternativeByName(Schema unionSchema, String altName) {
        Integer altIndex = getAlternativeByName(unionSchema, altName, s -> AvroSchemaUtils.getOriginalName(s));
        if (altIndex == null) {
            altIndex = getAlternativeByName(unionSchema, altName, s -> s.getName());
        }
        if (altIndex == null) {
            altIndex = getAlternativeByName(unionSchema, altName, s -> AvroSchemaUtils.getExternalName(s));
        }
        return altIndex;
    }

    /**
     * Returns the index of the first branch matching under the given name function, or null. For
     * each branch it tests the branch, then its unwrapped form, then that form's array element
     * type.
     */
    public static Integer getAlternativeByName(Schema unionSchema, String altName, Function<Schema, String> f) {
        for (int i = 0; i < unionSchema.getTypes().size(); i++) {
            Schema altSchema = unionSchema.getTypes().get(i);
            // stringEquals treats two nulls as equal, so a null altName matches the first branch
            // for which the function returns null, such as one with no external name.
            if (stringEquals(altName, f.apply(altSchema))) {
                return i;
            } else {
                // The branch is replaced by its unwrapped form only for the two checks that
                // follow.
                if (isTypeWrapper(altSchema)) {
                    altSchema = unwrapSchema(altSchema);
                }
                if (stringEquals(altName, f.apply(altSchema))) {
                    return i;
                } else if (isArray(altSchema) && stringEquals(altName, f.apply(altSchema.getElementType()))) {
                    // Lets a name match an array branch through its element type, so a branch
                    // array<Item> is found by the name Item.
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Get alternative schema from union schema
     * @param unionSchema union schema
     * @param schema schema to test for equality
     * @return alternative schema in union schema if matching criteria, null otherwise
     */
    public static Schema getAlternativeBySchema(Schema unionSchema, Schema schema) {
        // Each branch is unwrapped before comparing, and the unwrapped form (or the array holding
        // the match) is returned, not the raw branch.
        for (Schema altSchema : unionSchema.getTypes()) {
            altSchema = unwrapSchemaIfWrapped(altSchema);
            // Schema.equals compares structure and names, so an equal schema built separately
            // still matches.
            if (altSchema.equals(schema)) {
                return altSchema;
            } else {
                // getItemSchema strips one array level, so the schema is also found as the element
                // of an array branch.
                Schema innerSchema = getItemSchema(altSchema);
                if (innerSchema.equals(schema)) {
                    return altSchema;
                } else if (isChoice(altSchema)) {
                    // A branch that is itself a choice is searched recursively, and its matching
                    // inner branch is returned.
                    Schema altAltSchema = getAlternativeBySchema(altSchema, schema);
                    if (altAltSchema != null) {
                        return altAltSchema;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An index outside the union throws IndexOutOfBoundsException; an optional branch is replaced
     * by its non-null side.
     */
    public static Schema getAlternativeByIndex(Schema unionSchema, int alternativeIndex) {
        Schema schema = unionSchema.getTypes().get(alternativeIndex);
        if (AvroSchemaUtils.isOptional(schema)) {
            schema = AvroSchemaUtils.getOptionalSchema(schema);
        }
        return schema;
    }

    /**
     * True as soon as any field carries an original name property; an empty record gives false.
     */
    public static boolean hasOriginalFieldNames(Schema recordSchema) {
        for (Schema.Field field : recordSchema.getFields()) {
            if (field.getProp("talend.original.name") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches either the Avro name or the original name, which falls back to the Avro name when no
     * property is set.
     */
    public static boolean isSchemaName(String name, Schema schema) {
        if (!stringEquals(name, schema.getName()) && !stringEquals(name, AvroSchemaUtils.getOriginalName(schema))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Matches the Avro field name, the original name, or the original name without a declared
     * namespace prefix.
     */
    public static boolean isFieldName(String name, Schema.Field field) {
        if (!stringEquals(name, field.name()) && !stringEquals(name, AvroSchemaUtils.getOriginalName(field))
                && !isFieldWithNewNamespace(name, field)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Return true if the namespace of a field has changed
     *
     * @param name test name
     * @param field base field
     * @return true if the namespace of a field has changed for this name
     */
    private static boolean isFieldWithNewNamespace(String name, Schema.Field field) {
        // The field schema must list its XML namespaces in "talend.xml.namespaces"; a blank or
        // missing value gives false.
        Schema schema = field.schema();
        String ns = schema.getProp("talend.xml.namespaces");
        if (StringUtils.isBlank(ns)) {
            return false;
        }

        String prefixedName = AvroSchemaUtils.getOriginalName(field);
        if (prefixedName == null) {
            return false;
        }
        // Only original names with a colon are considered; the prefix kept below includes the
        // colon.
        int pos = prefixedName.indexOf(":");
        if (pos == -1) {
            return false;
        }
        // Example: original name "ns1:Name" gives prefix "ns1:", and when the namespaces property
        // contains "ns1:" the bare name "Name" matches.
        String prefix = prefixedName.substring(0, pos + 1);
        if (ns.contains(prefix)) {
            return AvroSchemaUtils.stringEquals(name, prefixedName.substring(pos + 1));
        }

        return false;
    }

    /**
     * A start of -1 searches from the first field; any start of 0 or less behaves the same.
     */
    public static Schema.Field getFieldByName(Schema schema, String fieldName) {
        return getFieldByName(schema, fieldName, -1);
    }

    /**
     * Returns null for anything that is not a record, including an optional record, because
     * isRecord checks only the top level.
     */
    public static Schema.Field getFieldByName(Schema schema, String fieldName, int start) {
        if (!AvroSchemaUtils.isRecord(schema)) {
            return null;
        }
        int i = 0;
        for (Schema.Field field : schema.getFields()) {
            // start is a zero-based field position; fields before it are skipped, which lets
            // callers find a later field with the same name.
            if (i >= start && AvroSchemaUtils.isFieldName(fieldName, field)) {
                return field;
            }
            i++;
        }
        return null;
    }

    /**
     * Accepts a record or a two-branch null union around one; any other schema throws
     * IllegalArgumentException.
     */
    public static List<Schema.Field> getFields(Schema schema) {
        if (AvroSchemaUtils.isRecord(schema)) {
            return schema.getFields();
        } else if (AvroSchemaUtils.isOptionalRecord(schema)) {
            Schema record = AvroSchemaUtils.getOptionalSchema(schema);
            return record.getFields();
        } else {
            throw new IllegalArgumentException("The schema is not a record");
        }
    }

    /**
     * Strips only a two-branch null union; for wider unions the result is UNION.
     */
    public static Schema.Type getType(Schema.Field field) {
        Schema fieldSchema = field.schema();
        if (AvroSchemaUtils.isOptional(fieldSchema)) {
            return AvroSchemaUtils.getOptionalSchema(fieldSchema).getType();
        } else {
            return fieldSchema.getType();
        }
    }

    /**
     * ["null","int"] becomes int and qualifies, the plain "null" type qualifies because
     * includeNull is true, and ["null","int","string"] is not unpacked and fails.
     */
    public static boolean isPrimitiveType(Schema schema) {
        schema = AvroSchemaUtils.unpackNullableUnion(schema);
        if (isPrimitiveType(schema, true) || AvroSchemaUtils.isOptionalPrimitiveType(schema)) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null string.
     */
    public static boolean stringEquals(String str1, String str2) {
        return str1 == null ? (str2 == null) : str1.equals(str2);
    }

    /**
     * Reads to end of stream in BUF_SIZE chunks and leaves closing the reader to the caller.
     */
    private final static String getStringFromReader(final Reader inStr) throws IOException {
        final StringWriter sw = new StringWriter();
        final char[] buffer = new char[BUF_SIZE];
        int nb = 0;
        for (;;) {
            nb = inStr.read(buffer);
            if (nb == -1) {
                break;
            }
            sw.write(buffer, 0, nb);
        }
        return sw.toString();
    }

    /**
     * The map holds a collision count per base name: the first "Item" is stored with 0 and
     * returned unchanged, and later calls return "Item__1", "Item__2" and so on. The map is
     * modified in place.
     */
    public static String uniqueTypeName(final Map<String, Integer> names, final String name) {
        Integer collcount = names.get(name);
        if (collcount == null) {
            names.put(name, 0);
            return name;
        } else {
            collcount++;
            names.put(name, collcount);
            return name + TYPE_NAME_COLLISION_SUFFIX_SEPARATOR + collcount;
        }
    }

    /**
     * Uses the original name, which falls back to the Avro field name, against the Avro name, with
     * "_" as separator.
     */
    public static int getIndexQualifier(Schema.Field field) {
        return AvroSchemaUtils.getIndexQualifier(AvroSchemaUtils.getOriginalName(field), field.name(),
                FIELD_NAME_COLLISION_SUFFIX_SEPARATOR);
    }

    /**
     * Returns -1 when either name is null, when no suffix was added, or when the suffix is not an
     * integer.
     */
    public static int getIndexQualifier(final String originalName, final String avroName, String separator) {
        if (originalName == null || avroName == null) {
            return -1;
        }
        // The converted original name is the base that uniqueFieldName would have produced before
        // adding any suffix.
        final String avroNameInit = AvroUtils.toAvroName(originalName);
        if (avroNameInit.equals(avroName)) {
            return -1;
        } else {
            // lastIndexOf takes the final separator: if the converted name is "Code", "Code_3"
            // gives 3, "Code" gives -1, "Code_x" gives -1 and "Other_3" gives -1.
            final int pos = avroName.lastIndexOf(separator);
            // pos > 0 means a separator at position zero never counts, and the text before it must
            // equal the converted name exactly.
            if (pos > 0 && avroNameInit.equals(avroName.substring(0, pos))) {
                final String s = avroName.substring(pos + separator.length());
                try {
                    return Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Uses the isFieldName rules, so original names and namespace-stripped names match too; a
     * non-record schema throws from getFields.
     */
    public static boolean hasField(Schema recordSchema, String name) {
        for (Schema.Field field : recordSchema.getFields()) {
            if (isFieldName(name, field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The converted name gets "_1", "_2" and so on until it is absent from the list; the
     * pre-increment makes the first suffix 1. The chosen name is appended to the list, so later
     * calls see it.
     */
    public static String uniqueFieldName(final List<String> fieldNames, final String tdmChildName) {
        final String avroNameInit = AvroUtils.toAvroName(tdmChildName);
        String avroName = avroNameInit;
        int suffix = 0;
        while (fieldNames.contains(avroName)) {
            avroName = avroNameInit + FIELD_NAME_COLLISION_SUFFIX_SEPARATOR + ++suffix;
        }
        fieldNames.add(avroName);
        return avroName;
    }

    /**
     * Name of the field as it was given originaly by TDM. This may be wrong since it does not conform to AVRO name pattern.
     *
     * @param field
     * @return
     */
    public static String getOriginalName(Schema.Field field) {
        // Never null for an Avro field, because the Avro field name is the fallback.
        String originalName = AvroSchemaUtils.getOriginalNameProp(field);
        return (originalName == null) ? field.name() : originalName;
    }

    /**
     * Null-safe on the properties object, unlike getDsqlNameProp.
     */
    public static String getOriginalNameProp(final JsonProperties properties) {
        return (properties == null) ? null : properties.getProp("talend.original.name");
    }

    /**
     * Name of the TDM object as it was given originaly by TDM. This may be wrong since it does not conform to AVRO name
     * pattern.
     *
     * @param schema
     * @return
     */
    public static String getOriginalName(Schema schema) {
        // Falls back to the Avro name, which for unnamed types is the type name, such as "string".
        String originalName = schema.getProp("talend.original.name");
        return (originalName == null) ? schema.getName() : originalName;
    }

    public static String getExternalName(Schema schema) {
        // For a wrapper the wrapped schema's property is returned, and any property on the wrapper
        // itself is ignored.
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            return AvroSchemaUtils.getExternalName(unwrapSchema(schema));
        }
        return schema.getProp("talend.external.name");
    }

    /**
     * Reads only the field's own property; the field schema is not unwrapped.
     */
    public static String getExternalName(Schema.Field field) {
        return field.getProp("talend.external.name");
    }

    /**
     * Expects non-null properties; returns null when the property is absent.
     */
    public static String getDsqlNameProp(final JsonProperties properties) {
        return properties.getProp("talend.dsql.name");
    }

    public static String getOriginalDescription(Schema schema) {
        return schema.getProp("talend.original.description");
    }

    /**
     * Works for any schema because Avro gives unnamed types their type name, which never has this
     * prefix.
     */
    public static boolean isTypeWrapper(Schema schema) {
        return schema.getName().startsWith("__TypeWrapper_");
    }

    /**
     * Expects a record with a field named "type"; other schemas fail because getField returns null
     * or throws.
     */
    public static Schema unwrapSchema(Schema schema) {
        return schema.getField("type").schema();
    }

    public static Schema unwrapSchemaIfWrapped(Schema schema) {
        return isTypeWrapper(schema) ? unwrapSchema(schema) : schema;
    }

    /**
     * Returns the effective schema without type wrapper or optional union.
     *
     * @param field field
     * @return effective schema
     */
    public static Schema getEffectiveSchema(Schema.Field field) {
        // Applies the same wrapper, optional, wrapper order to the field's schema.
        return getEffectiveSchema(field.schema());
    }

    /**
     * The first original name set is kept and later calls do nothing; checking first also avoids
     * Avro's error on overwriting a property with a different value.
     */
    public static void setOriginalName(final Schema schema, final String originalName) {
        // Do not set null original name!
        if (originalName == null) {
            return;
        }
        if (schema.getProp("talend.original.name") == null) {
            schema.addProp("talend.original.name", originalName);
        }
    }

    /**
     * Same first-value-wins rule as setOriginalName.
     */
    public static void setOriginalDescription(final Schema schema, final String originalDescription) {
        // Do not set null original description!
        if (originalDescription == null) {
            return;
        }
        if (schema.getProp("talend.original.description") == null) {
            schema.addProp("talend.original.description", originalDescription);
        }
    }

    public static String getOriginalDataType(final Schema schema) {
        return schema.getProp("talend.data.type");
    }

    public static String getOriginalDataFormat(final Schema schema) {
        return schema.getProp("talend.data.format");
    }

    /**
     * Only a case-insensitive "true" makes a field invisible; absent or other values give false.
     */
    public static boolean isInvisible(Schema.Field field) {
        String fieldInvisible = field.getProp("talend.field.invisible");
        return fieldInvisible == null ? false : Boolean.valueOf(fieldInvisible);
    }

    public static boolean isInvisible(Schema altSchema) {
        String altInvisible = altSchema.getProp("talend.field.invisible");
        return altInvisible == null ? false : Boolean.valueOf(altInvisible);
    }

    public static boolean isOmitted(Schema.Field field) {
        String fieldOmitted = field.getProp("talend.field.omitted");
        return fieldOmitted == null ? false : Boolean.valueOf(fieldOmitted);
    }

    /**
     * Requires both a two-branch null union and an explicit JSON null default: ["null","string"]
     * with default null is nullable, and the same union with no default is not.
     */
    public static boolean isNullable(Schema.Field field) {
        if (AvroSchemaUtils.isOptional(field.schema()) && field.defaultVal() != null
                && field.defaultVal() == JsonProperties.NULL_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Returns the "talend.min.len" property, or the fixed size for a fixed type, or -1.
     */
    public static int getMinLength(Schema schema) {
        return getLength(schema, "talend.min.len");
    }

    /**
     * -1 when the property is absent.
     */
    public static int getMaxOccurs(Schema schema) {
        return getNumProp(schema, "talend.max.occurs", -1);
    }

    /**
     * Non-array fields count as one occurrence; an array, after optional unwrapping, reports its
     * own max occurs property or -1.
     */
    public static int getMaxOccurs(Schema.Field field) {
        Schema fieldSChema = AvroSchemaUtils.getMandatorySchema(field.schema());
        if (AvroSchemaUtils.isArray(fieldSChema)) {
            return getMaxOccurs(fieldSChema);
        }
        return 1;
    }

    public static int getMinOccurs(Schema schema) {
        return getNumProp(schema, "talend.min.occurs", -1);
    }

    public static int getMaxLength(Schema schema) {
        return getLength(schema, "talend.max.len");
    }

    /**
     * The property wins; otherwise a fixed schema of size 16 gives 16 as both minimum and maximum
     * length, and every other schema gives -1.
     */
    private static int getLength(Schema schema, String talendSizeProperty) {
        int talendSize = getNumProp(schema, talendSizeProperty, -1);
        if (talendSize > -1) {
            return talendSize;
        }
        // Only fixed types have a size to fall back on.
        if (schema.getType() == Schema.Type.FIXED) {
            return schema.getFixedSize();
        }
        return -1;
    }

    /**
     * getProp returns only string-valued properties, so bounds must be stored as text; a value
     * that is not an integer makes parseInt throw NumberFormatException.
     */
    private static int getNumProp(Schema schema, String propName, int defaultValue) {
        String maxLengthStr = schema.getProp(propName);
        return maxLengthStr == null ? defaultValue : Integer.parseInt(maxLengthStr);
    }

    public static boolean isBytesType(Schema schema) {
        return schema.getType().equals(Schema.Type.BYTES);
    }

    public static boolean isByteType(Schema schema) {
        return "byte".equals(schema.getProp("talend.data.type"));
    }

    public static boolean isShortType(Schema schema) {
        return "short".equals(schema.getProp("talend.data.type"));
    }

    /**
     * Either test is enough, so a LONG schema tagged "int" in talend.data.type counts as both int
     * and long.
     */
    public static boolean isIntType(Schema schema) {
        if (schema.getType().equals(Schema.Type.INT)
                || "int".equals(schema.getProp("talend.data.type"))) {
            return true;
        }
        return false;
    }

    public static boolean isLongType(Schema schema) {
        if (schema.getType().equals(Schema.Type.LONG)
                || "long".equals(schema.getProp("talend.data.type"))) {
            return true;
        }
        return false;
    }

    public static boolean isBooleanType(Schema schema) {
        if (schema.getType().equals(Schema.Type.BOOLEAN) || "boolean"
                .equals(schema.getProp("talend.data.type"))) {
            return true;
        }
        return false;
    }

    public static boolean isFloatType(Schema schema) {
        if (schema.getType().equals(Schema.Type.FLOAT)
                || "float".equals(schema.getProp("talend.data.type"))) {
            return true;
        }
        return false;
    }

    public static boolean isDoubleType(Schema schema) {
        if (schema.getType().equals(Schema.Type.DOUBLE) || "double"
                .equals(schema.getProp("talend.data.type"))) {
            return true;
        }
        return false;
    }

    public static boolean isUByteType(Schema schema) {
        return "ubyte".equals(schema.getProp("talend.data.type"));
    }

    public static boolean isUShortType(Schema schema) {
        return "ushort".equals(schema.getProp("talend.data.type"));
    }

    public static boolean isUIntType(Schema schema) {
        return "uint".equals(schema.getProp("talend.data.type"));
    }

    public static boolean isDecimalType(Schema schema) {
        return "decimal".equals(schema.getProp("talend.data.type"));
    }

    public static boolean isCharacterType(Schema schema) {
        return "character".equals(schema.getProp("talend.data.type"));
    }

    /**
     * Either marker is enough: talend.data.type "decimal" or logicalType "decimal".
     */
    public static boolean isDecimal(Schema schema) {
        if (isDecimalType(schema) || isLogicalTypeDecimal(schema)) {
            return true;
        }
        return false;
    }

    /**
     * A logical decimal reads "precision"; any other schema reads "talend.decimal.precision"; both
     * give 0 when absent.
     */
    public static int getDecimalPrecision(Schema field) {
        if (AvroSchemaUtils.isLogicalTypeDecimal(field)) {
            return AvroSchemaUtils.getLogicalTypeDecimalPrecision(field);
        } else {
            return AvroSchemaUtils.getCustomDecimalPrecision(field);
        }
    }

    /**
     * 0 when absent, the same as an explicit 0.
     */
    public static int getCustomDecimalPrecision(Schema schema) {
        return getIntegerCustomProp(schema, "talend.decimal.precision");
    }

    public static void setCustomDecimalPrecision(Schema schema, int precision) {
        setIntegerCustomProp(schema, "talend.decimal.precision", precision);
    }

    public static int getDecimalScale(Schema field) {
        if (AvroSchemaUtils.isLogicalTypeDecimal(field)) {
            return AvroSchemaUtils.getLogicalTypeDecimalScale(field);
        } else {
            return AvroSchemaUtils.getCustomDecimalScale(field);
        }
    }

    public static void setCustomDecimalScale(Schema schema, int scale) {
        setIntegerCustomProp(schema, "talend.decimal.scale", scale);
    }

    public static int getCustomDecimalScale(Schema schema) {
        return getIntegerCustomProp(schema, "talend.decimal.scale");
    }

    /**
     * Stores a JSON integer, which getIntegerCustomProp reads back as an Integer.
     */
    public static void setIntegerCustomProp(Schema schema, String propKey, int value) {
        schema.addProp(propKey, value);
    }

    /**
     * Expects an Integer value; a property stored as a string makes the cast throw
     * ClassCastException, and an absent one gives 0.
     */
    private static int getIntegerCustomProp(Schema schema, String propKey) {
        Object o = schema.getObjectProp(propKey);
        return o == null ? 0 : (Integer) o;
    }

    /**
     * Adds the value as an Avro object property on the schema.
     */
    public static void setObjectCustomProp(Schema schema, String propKey, Object value) {
        schema.addProp(propKey, value);
    }

    public static void setStringCustomProp(Schema schema, String propKey, String value) {
        schema.addProp(propKey, value);
    }

    /**
     * @param properties
     * @return true if the properties mark an expression operand location
     */
    public static boolean isExpressionOperandLocation(final JsonProperties properties) {
        // Only a case-insensitive "true" marks an operand location; absent gives false.
        String prop = properties.getProp("talend.expr.operand");
        return prop == null ? false : Boolean.valueOf(prop);
    }

    public static String getRealURLRep(final JsonProperties properties) {
        return properties.getProp(SchemaExpressionConstants.EXPRESSION_IO_READ_URL_REP);
    }

    public static String getWriteURLRep(final JsonProperties properties) {
        return properties.getProp(SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_REP);
    }

    public static String getReadNestedRep(final JsonProperties properties) {
        return properties.getProp(SchemaExpressionConstants.EXPRESSION_IO_READ_NESTED);
    }

    /**
     * If map entry has name, use name, other wise use element name. If the field name is invisible this useless and we use
     * record original name.
     *
     * @param elementSchema
     * @param fieldInParent
     * @param keyInMap
     * @return
     */
    public static String resolveElementOriginalName(Schema elementSchema, Schema.Field fieldInParent, String keyInMap) {
        // Precedence is map key, then the original name of a visible parent field, then the
        // element schema's original name.
        if (keyInMap != null) {
            return keyInMap;
        }
        if (fieldInParent != null && !AvroSchemaUtils.isInvisible(fieldInParent)) {
            return AvroSchemaUtils.getOriginalName(fieldInParent);
        }
        return AvroSchemaUtils.getOriginalName(elementSchema);
    }

    /**
     * Same precedence as resolveElementOriginalName, but with Avro names, and invisible parent
     * fields are still used.
     */
    public static String resolveElementRawName(Schema elementSchema, Schema.Field fieldInParent, String keyInMap) {
        if (keyInMap != null) {
            return keyInMap;
        }
        if (fieldInParent != null) {
            return fieldInParent.name();
        }
        return elementSchema.getName();
    }

    /**
     * Check that the union is optional and return the non-null branch
     *
     * @param schema
     * @return the non-null branch
     */
    public static Schema unpackNullableUnion(Schema schema) {
        // Only a two-branch null union is unpacked; any other schema, including wider unions, is
        // returned as is.
        boolean isOptional = AvroSchemaUtils.isOptional(schema);
        if (!isOptional) {
            return schema;
        }
        for (Schema altSchema : schema.getTypes()) {
            if (altSchema.getType() != Schema.Type.NULL) {
                return altSchema;
            }
        }
        return null;
    }

    public static String resolveLogicalType(Schema schema) {
        return schema.getProp(AvroSchemaUtils.LOGICAL_TYPE_PROP);
    }

    /**
     * Tries the narrowest type first: "42" gives INT, and "3000000000" exceeds the int maximum of
     * 2147483647, so it gives LONG.
     */
    public static Schema.Type getPrimitiveType(String value) {
        try {
            Integer.parseInt(value);
            return Schema.Type.INT;
        } catch (NumberFormatException e) {
        }
        try {
            Long.parseLong(value);
            return Schema.Type.LONG;
        } catch (NumberFormatException e) {
        }
        // Float is chosen only if the float prints back to the same text: "1.5" gives FLOAT, while
        // "3.14159265358979" prints as "3.1415927" and falls through.
        try {
            float floatValue = Float.parseFloat(value);
            String floatValueAsString = Float.toString(floatValue);
            // The round-trip test also rejects "1.50" and "1e3", whose float forms print as "1.5"
            // and "1000.0".
            if (floatValueAsString.equals(value)) {
                return Schema.Type.FLOAT;
            }
        } catch (NumberFormatException e) {
        }
        // Whatever parses as a double but fails the float test becomes DOUBLE; anything
        // unparseable, such as "abc", becomes STRING.
        try {
            Double.parseDouble(value);
            return Schema.Type.DOUBLE;
        } catch (NumberFormatException e) {
        }
        return Schema.Type.STRING;
    }

    /**
     * The schema's own property is checked first; a wrapper delegates to getInnerSchema, which may
     * also strip an optional union and an array level.
     */
    public static boolean hasExpressionProperty(Schema schema, SchemaExpressionConstants.ExpressionProperty prop) {
        if (schema.getProp(prop.getExprPropKey()) != null) {
            return true;
        }
        // Reached only when the schema itself lacks the property.
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            return AvroSchemaUtils.hasExpressionProperty(getInnerSchema(schema), prop);
        }
        return false;
    }

    public static String getExpressionProperty(Schema schema, SchemaExpressionConstants.ExpressionProperty prop) {
        if (schema.getProp(prop.getExprPropKey()) != null) {
            return schema.getProp(prop.getExprPropKey());
        }
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            return AvroSchemaUtils.getExpressionProperty(getInnerSchema(schema), prop);
        }
        return null;
    }

    /**
     * Returns the matching actual schema, not the target, or null when either argument is null or
     * nothing matches.
     */
    public static Schema matchSchema(Schema targetSchema, Schema actualSchema) {
        if (actualSchema == null || targetSchema == null) {
            return null;
        }
        // A two-branch null union is stripped at each recursion level, so an optional element
        // inside an array is handled too.
        actualSchema = AvroSchemaUtils.getMandatorySchema(actualSchema);
        if (AvroSchemaUtils.isTypeWrapper(actualSchema)) {
            return matchSchema(targetSchema, AvroSchemaUtils.unwrapSchema(actualSchema));
        }
        if (actualSchema.equals(targetSchema)) {
            return actualSchema;
        } else if (AvroSchemaUtils.isArray(actualSchema)) {
            // Matches through arrays but returns the array: target Item with actual ["null",
            // array<Item>] gives array<Item>.
            return matchSchema(targetSchema, actualSchema.getElementType()) == null ? null : actualSchema;
        } else {
            return null;
        }
    }

    public static String getStorePath(final JsonProperties schema) {
        return schema.getProp("talend.store.path");
    }

    /**
     * Uses the last segment of the store path: "a/b/Customer" gives "Customer", a path without "/"
     * is returned whole, and "a/b/" gives an empty string.
     */
    public static String getStructureName(final Schema avroSchema) {
        String storePath = getStorePath(avroSchema);
        if (storePath != null) {
            final int p = storePath.lastIndexOf("/");
            return p > -1 ? storePath.substring(p + 1) : storePath;
        } else {
            return AvroSchemaUtils.getOriginalName(avroSchema);
        }
    }

    /**
     * Tests presence only; getNullable reads the value.
     */
    public static boolean hasNullableProperty(final JsonProperties field) {
        if (field.getProp("talend.field.nullable") != null) {
            return true;
        }
        return false;
    }

    /**
     * Absent or non-"true" values give false, so callers use hasNullableProperty to tell absent
     * from false.
     */
    public static boolean getNullable(final JsonProperties field) {
        String str = field.getProp("talend.field.nullable");
        return str == null ? false : Boolean.parseBoolean(str);
    }

    /**
     * Both conditions are required: the schema marks an XML attribute and the field is invisible.
     */
    public static boolean isXmlAttribute(Schema.Field field) {
        if (AvroSchemaUtils.isXmlAttribute(field.schema()) && AvroSchemaUtils.isInvisible(field)) {
            return true;
        }
        return false;
    }

    public static boolean isXmlAttribute(Schema schema) {
        String str = schema.getProp("talend.xml.attributes");
        return str == null ? false : Boolean.parseBoolean(str);
    }

    private static final String XML_ATTRIBUTES_HOLDER_NAME = "Attributes";

    /**
     * Requires the exact Avro field name "Attributes", an invisible field and a record schema
     * after optional unwrapping.
     */
    public static boolean isXmlAttributes(Schema.Field field) {
        if (field.name().equals(XML_ATTRIBUTES_HOLDER_NAME) && AvroSchemaUtils.isInvisible(field)
                && AvroSchemaUtils.isRecord(AvroSchemaUtils.getMandatorySchema(field.schema()))) {
            return true;
        }
        return false;
    }

    /**
     * Recognised by the "__XmlAttributesWrapper_" name prefix on a record.
     */
    public static boolean isXmlAttributesWrapper(Schema schema) {
        if (AvroSchemaUtils.isRecord(schema) && schema.getName().startsWith("__XmlAttributesWrapper_")) {
            return true;
        }
        return false;
    }

    public static boolean isXmlAttributesWrapper(Schema.Field field) {
        if (AvroSchemaUtils.isXmlAttributesWrapper(field.schema()) && AvroSchemaUtils.isInvisible(field)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a non-record or a record without an "Attributes" field.
     */
    public static Schema getXmlAttributesSchema(Schema schema) {
        if (isRecord(schema)) {
            // Looks up the Avro field name, not the original name.
            Schema.Field attributesField = schema.getField(AvroSchemaUtils.XML_ATTRIBUTES_HOLDER_NAME);
            if (attributesField != null) {
                return getMandatorySchema(attributesField.schema());
            }
        }
        return null;
    }

    /**
     * Compares original names, falling back to Avro names; the first match wins, and a null
     * originalName matches nothing.
     */
    public static Schema.Field getXmlAttributeSchema(final Schema attributesSchema, final String originalName) {
        return attributesSchema.getFields() //
                .stream() //
                .filter(f -> AvroSchemaUtils.getOriginalName(f).equals(originalName)) //
                .findFirst() //
                .orElse(null);
    }

    /**
     * Converts a field's default into a plain Java value. The non-null branch of an optional field
     * picks the conversion, and a non-optional field uses the raw value type.
     */
    public static Object defaultVal(Schema.Field field) {
        Object defaultVal = field.defaultVal();
        Schema schema = AvroSchemaUtils.getOptionalSchema(field.schema());

        if (defaultVal == null) {
            return null;
        }
        // A JSON null default is returned as the string "null", which isNull recognises.
        if (defaultVal == JsonProperties.NULL_VALUE) {
            return AvroSchemaUtils.DEFAULT_VALUE_NULL;
        }
        if (defaultVal instanceof Boolean) {
            return (boolean) defaultVal;
        }
        if (defaultVal instanceof Integer) {
            if (schema == null || schema.getType().equals(Schema.Type.INT)) {
                return (int) defaultVal;
            } else if (schema.getType().equals(Schema.Type.LONG)) {
                // Example: a field typed ["long","null"] with default 5 holds an Integer, returned
                // here as 5L.
                return ((Integer) defaultVal).longValue();
            }
        } else if (defaultVal instanceof Long) {
            return (long) defaultVal;
        } else if (defaultVal instanceof Float) {
            return (float) defaultVal;
        } else if (defaultVal instanceof Double) {
            // A Double default stays double for double branches and non-optional fields.
            if (schema == null || schema.getType().equals(Schema.Type.DOUBLE)) {
                return (double) defaultVal;
            } else if (schema.getType().equals(Schema.Type.FLOAT)) {
                // For a float branch the Double default is narrowed to float.
                return ((Double) defaultVal).floatValue();
            }
        } else if (defaultVal instanceof String) {
            if (schema == null || schema.getType().equals(Schema.Type.STRING) || schema.getType().equals(Schema.Type.ENUM)) {
                return (String) defaultVal;
            }
        }
        // Combinations not listed, such as an Integer default on a double branch or map, list and
        // bytes defaults, yield null.
        return null;
    }

    /**
     * A string default whose text is "null" is reported as null too.
     */
    public static boolean isNull(Object o) {
        return AvroSchemaUtils.DEFAULT_VALUE_NULL.equals(o);
    }

    /**
     * The "talend.enum.symbols" property wins; otherwise the Avro symbols are used with the "_"
     * digit prefix removed.
     */
    public static String[] getEnumSymbols(Schema enumSchema) {
        String[] symbols = getSymbolsCustomProps(enumSchema, "talend.enum.symbols");
        if (symbols == null) {
            symbols = fromAvroSymbols(enumSchema);
        }
        return symbols;
    }

    /**
     * Null when the labels property is absent, so callers must handle arrays that are missing or
     * shorter than the symbols.
     */
    public static String[] getEnumLabels(Schema enumSchema) {
        return getSymbolsCustomProps(enumSchema, "talend.enum.labels");
    }

    public static String[] getEnumPurposes(Schema enumSchema) {
        return getSymbolsCustomProps(enumSchema, "talend.enum.note.purposes");
    }

    public static String[] getEnumComments(Schema enumSchema) {
        return getSymbolsCustomProps(enumSchema, "talend.enum.note.comments");
    }

    public static String[] getEnumSemantics(Schema enumSchema) {
        return getSymbolsCustomProps(enumSchema, "talend.enum.note.semantics");
    }

    public static String[] getEnumUserNotes(Schema enumSchema) {
        return getSymbolsCustomProps(enumSchema, "talend.enum.note.users");
    }

    public static String[] getEnumExamples(Schema enumSchema) {
        return getSymbolsCustomProps(enumSchema, "talend.enum.note.examples");
    }

    /**
     * Returns true if the schema has props otherwise false
     *
     * @param schema with extra properties
     * @return props, if any
     */
    public static boolean hasProps(Schema schema) {
        // Any object property counts, including standard ones such as logicalType.
        if (schema.getObjectProps() == null || schema.getObjectProps().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Add props to schema
     * @param bldr schema builder
     * @param key prop key
     * @param value prop value
     * @param <T> expected
     * @return schema builder with extra props
     */
    public static <T extends SchemaBuilder.PropBuilder<T>> T addProp(SchemaBuilder.PropBuilder<T> bldr, String key, String value) {
        // Returns the builder's own type T so calls can keep chaining.
        return bldr.prop(key, value);
    }

    /**
     * Splits a "|" separated property value into its entries, keeping empty entries.
     *
     * @param schema an input schema
     * @param type the property key
     * @return the entries, or null if the property is not set
     */
    private static String[] getSymbolsCustomProps(final JsonProperties schema, final String type) {
        String str = schema.getProp(type);
        // A limit of -1 keeps trailing empty entries: "A||C|" gives ["A","","C",""], and an empty
        // value gives [""].
        String[] labels = (str == null ? null : str.split(ENUM_PROPS_SEPARATOR_REGEX, -1));
        return labels;
    }

    /**
     * Builds the original symbols from the Avro enum symbols.
     *
     * @param enumSchema
     * @return
     */
    private static String[] fromAvroSymbols(Schema enumSchema) {
        // Keeps the Avro symbol order, so index i matches Avro symbol i.
        final int size = enumSchema.getEnumSymbols().size();
        String[] symbols = new String[size];
        for (int i = 0; i < size; i++) {
            String avroSymbol = enumSchema.getEnumSymbols().get(i);
            symbols[i] = getOriginalSymbol(avroSymbol);
        }
        return symbols;
    }

    /**
     * AVRO symbol must match regex [_A-Za-z][_A-Za-z0-9]*, so a symbol starting with a digit is stored with a "_"
     * prefix, which is removed here.
     *
     * @param avroSymbol
     * @return
     */
    private static String getOriginalSymbol(String avroSymbol) {
        // Null and empty symbols are returned unchanged.
        if ((avroSymbol == null) || avroSymbol.isEmpty()) {
            return avroSymbol;
        }
        // "_1st" becomes "1st", while "_x" and "__1" stay as they are because the second character
        // is not a digit.
        if (avroSymbol.matches("_\\d.*")) {
            return avroSymbol.substring(1); // remove prefix
        }
        return avroSymbol;
    }
}
