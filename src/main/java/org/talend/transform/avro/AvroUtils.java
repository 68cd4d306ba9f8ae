/*
 * Converts a field's text, given as a char range, into the Avro datum its schema calls for, and
 * converts a datum back into text. toAvroValue and fromAvroDatum dispatch on the schema type in
 * matching ways. Both hand logical types (date, time-millis, timestamp-millis, duration, decimal)
 * to converter classes, and handle plain types inline. Name helpers rewrite arbitrary names into
 * Avro-valid identifiers. Binary helpers encode and decode single records or maps, and JSON
 * encoders can target a Writer through a buffering adapter that passes text on only when flushed.
 * The only shared state is the constant reserved-name set.
 */
package org.talend.transform.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.util.Utf8;
import org.talend.transform.common.utils.BinUtils;
import org.talend.transform.common.utils.StringUtils;

public class AvroUtils {

    /**
     * String substitute for invalid char
     */
    public static final String AVSC_NAME_SUBSTITUTE_CHAR = "_";

    /**
     * Set of names reserved as types in avro
     */
    public static final Set<String> AVSC_RESERVED_TYPE_NAMES;

    static {
        // The set is filled once during class initialization; toAvroTypeName consults it only when
        // no namespace is given.
        Set<String> set = new HashSet<String>();
        set.add("null");
        set.add("boolean");
        set.add("int");
        set.add("long");
        set.add("float");
        set.add("double");
        set.add("bytes");
        set.add("string");
        set.add("record");
        set.add("enum");
        set.add("array");
        set.add("map");
        set.add("fixed");
        AVSC_RESERVED_TYPE_NAMES = set;
    }

    private AvroUtils() {
        // static utilities
    }

    /**
     * parse a signed int fast
     */
    public static int parseInt(char[] ch, int start, int len) {
        // There is no validation: the first char is either '-' or the first digit, and each later
        // char is folded in as num*10 + digit. For example, "-42" gives sign -1, then 4, then 42,
        // so the result is -42. len must be at least 1 because ch[start] is always read, and
        // values past the int range wrap silently as Java int arithmetic does.
        int sign = 1;
        int num = 0;
        char c = ch[start];
        if (c == '-') {
            sign = -1;
        } else {
            num = c - '0';
        }
        for (int i = start + 1; i < start + len; i++) {
            c = ch[i];
            num = num * 10 + c - '0';
        }
        return sign * num;
    }

    /**
     * parse a signed long fast
     */
    public static long parseLong(char[] ch, int start, int len) {
        // This is the same scheme as parseInt but in long arithmetic. For example, a lone "-"
        // gives sign -1 and num 0, so the result is 0.
        long sign = 1;
        long num = 0;
        char c = ch[start];
        if (c == '-') {
            sign = -1;
        } else {
            num = c - '0';
        }
        for (int i = start + 1; i < start + len; i++) {
            c = ch[i];
            num = num * 10 + c - '0';
        }
        return sign * num;
    }

    public static ByteBuffer parseBytes(char[] ch, int start, int len) {
        // The text is Base64-decoded through BinUtils, and the buffer wraps the decoded array, so
        // array() later returns exactly those bytes.
        return ByteBuffer.wrap(BinUtils.parseBase64Binary(new String(ch, start, len)));
    }

    public static GenericFixed parseFixed(Schema fieldSchema, char[] ch, int start, int len) {
        // This relies on parseBytes wrapping the full decoded array, so array() holds every
        // decoded byte.
        byte[] val = parseBytes(ch, start, len).array();
        return createFixed(fieldSchema, val);
    }

    public static GenericFixed createFixed(Schema fieldSchema, byte[] val) {
        GenericFixed result = new GenericData.Fixed(fieldSchema);
        // Exactly getFixedSize bytes are copied. Extra input bytes are ignored, and input shorter
        // than the size makes System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(val, 0, result.bytes(), 0, fieldSchema.getFixedSize());
        return result;
    }

    public static GenericEnumSymbol parseEnum(Schema fieldSchema, char[] ch, int start, int len) {
        // The text is sanitized like symbol names, so "my value" matches the symbol "my_value".
        // Text that matches no symbol falls back to the schema's first symbol.
        String name = toSymbolName(new String(ch, start, len));
        if (fieldSchema.hasEnumSymbol(name)) {
            return new GenericData.EnumSymbol(fieldSchema, name);
        }
        return (GenericEnumSymbol) getPrimitiveDefaultValue(fieldSchema);
    }

    public static Object toAvroValue(Schema fieldSchema, String strVal) {
        // strVal must not be null, because toCharArray is called on it.
        return toAvroValue(fieldSchema, strVal.toCharArray(), 0, strVal.length());
    }

    /**
     * @return true if schema is supported as default. i.e not a complex type
     */
    public static boolean isSupportedDefaultValue(Schema schema) {
        Schema.Type avroFieldType = schema.getType();
        // Only ARRAY, MAP and RECORD are rejected. UNION, FIXED, ENUM, NULL and every primitive
        // count as supported.
        switch (avroFieldType) {
        case ARRAY:
        case MAP:
        case RECORD:
            return false;
        default:
            return true;
        }
    }

    public static Object toAvroValue(Schema fieldSchema, char[] ch, int start, int len) {

        Object value;
        switch (fieldSchema.getType()) {
        case ENUM:
            value = parseEnum(fieldSchema, ch, start, len);
            break;
        case UNION:
            // The first non-NULL branch decides the parse. If every branch is NULL, value stays
            // null, and text such as "null" is not treated specially.
            List<Schema> types = fieldSchema.getTypes();
            value = null;
            for (Schema type : types) {
                if (!type.getType().equals(Schema.Type.NULL)) {
                    value = toAvroValue(type, ch, start, len);
                    break;
                }
            }
            break;
        case FIXED:
            // Duration is checked before decimal. A fixed schema with neither logical type is read
            // as Base64.
            if (AvroSchemaUtils.isDuration(fieldSchema)) {
                value = AvroDateConverter.toAvroDuration(fieldSchema, new String(ch, start, len));
            } else if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema)) {
                // BigDecimal parses the char range directly, and malformed text throws
                // NumberFormatException.
                value = AvroDecimalConverter.toFixed(new BigDecimal(ch, start, len), fieldSchema);
            } else {
                value = parseFixed(fieldSchema, ch, start, len);
            }
            break;
        case STRING:
            value = new String(ch, start, len);
            break;
        case BYTES:
            if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema)) {
                value = AvroDecimalConverter.toBytes(new BigDecimal(ch, start, len), fieldSchema);
            } else {
                value = parseBytes(ch, start, len);
            }
            break;
        case INT:
            if (AvroSchemaUtils.isDate(fieldSchema)) {
                value = AvroDateConverter.toAvroDate(
                        new String(ch, start, len));
            } else if (AvroSchemaUtils.isTimeMillis(fieldSchema)) {
                value = AvroDateConverter.toAvroTimeMillis(
                        new String(ch, start, len));
            } else {
                // A plain int uses the unchecked fast parser, not Integer.parseInt.
                value = parseInt(ch, start, len);
            }
            break;
        case LONG:
            if (AvroSchemaUtils.isTimestampMillis(fieldSchema)) {
                value = AvroDateConverter.toAvroTimestampMillis(new String(ch, start, len));
            } else {
                value = parseLong(ch, start, len);
            }
            break;
        case FLOAT:
            // Float.valueOf and Double.valueOf throw NumberFormatException on bad text.
            // Boolean.valueOf yields true only for "true" in any case and false for anything else.
            value = Float.valueOf(new String(ch, start, len));
            break;
        case DOUBLE:
            value = Double.valueOf(new String(ch, start, len));
            break;
        case BOOLEAN:
            value = Boolean.valueOf(new String(ch, start, len));
            break;
        case NULL:
            value = null;
            break;
        default:
            // RECORD, ARRAY and MAP arrive here and are rejected.
            throw new IllegalArgumentException("Unsupported type for node " + fieldSchema);
        }
        return value;
    }

    /**
     * Generate default value for field schema
     */
    public static Object getPrimitiveDefaultValue(Schema schema) {

        Object defaultValue = null;

        switch (schema.getType()) {
        case ENUM:
            // The first declared symbol is used as the enum default. parseEnum relies on this for
            // unknown names.
            defaultValue = new GenericData.EnumSymbol(schema, schema.getEnumSymbols().get(0));
            break;
        case STRING:
            defaultValue = "";
            break;
        case BYTES:
            defaultValue = (byte) 0;
            break;
        case INT:
            defaultValue = 0;
            break;
        case LONG:
            defaultValue = 0L;
            break;
        case FLOAT:
            defaultValue = 0F;
            break;
        case DOUBLE:
            defaultValue = 0D;
            break;
        case BOOLEAN:
            defaultValue = false;
            break;
        case ARRAY:
        case MAP:
        case FIXED:
        case RECORD:
        case NULL:
        case UNION:
        // Complex, fixed, null and union schemas get null as their default.
        default:
            break;
        }

        return defaultValue;

    }

    public static String fromAvroDatum(Schema fieldSchema, Object value) {
        // This mirrors toAvroValue in reverse, producing text from a datum that matches
        // fieldSchema. The casts throw ClassCastException if the value's runtime type differs.
        switch (fieldSchema.getType()) {
        case ENUM:
            return value.toString();
        case UNION:
            // As in toAvroValue, the value is formatted with the first non-NULL branch, whatever
            // its actual type. A union of only NULL branches gives null.
            List<Schema> altSchemas = fieldSchema.getTypes();
            for (Schema schema : altSchemas) {
                if (schema.getType() == Schema.Type.NULL) {
                    continue;
                }
                return fromAvroDatum(schema, value);
            }
            return null;
        case FIXED:
            GenericFixed fixed = (GenericFixed) value;
            if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema)) {
                BigDecimal bd = AvroDecimalConverter.fromFixed(fixed, fieldSchema);
                return bd.toPlainString();
            } else if (AvroSchemaUtils.isDuration(fieldSchema)) {
                return AvroDateConverter.fromAvroDuration(fixed.bytes());
            } else {
                // A fixed value with no logical type becomes Base64 text, which parseFixed accepts
                // back.
                return new String(BinUtils.printBase64Binary(fixed.bytes()));
            }
        case STRING:
            // Only String and Utf8 are recognized. Any other value, including null, yields null.
            String chars = null;
            if (value instanceof String) {
                chars = (String) value;
            } else if (value instanceof Utf8) {
                chars = ((Utf8) value).toString();
            }
            return chars;
        case BYTES:
            if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema)) {
                BigDecimal bd = AvroDecimalConverter.fromBytes((ByteBuffer) value, fieldSchema);
                return bd.toPlainString();
            } else {
                ByteBuffer bb = (ByteBuffer) value;
                // The whole backing array is encoded regardless of position and limit, so the
                // buffer should wrap exactly the value's bytes, as parseBytes produces.
                return new String(BinUtils.printBase64Binary(bb.array()));
            }
        case INT:
            if (AvroSchemaUtils.isDate(fieldSchema)) {
                return AvroDateConverter.fromAvroDate((Integer) value);
            } else if (AvroSchemaUtils.isTimeMillis(fieldSchema)) {
                return AvroDateConverter.fromAvroTimeMillis((Integer) value);
            }
            return Integer.toString((Integer) value);
        case LONG:
            if (AvroSchemaUtils.isTimestampMillis(fieldSchema)) {
                return AvroDateConverter.fromAvroTimestampMillis((Long) value);
            }
            return Long.toString((Long) value);
        case FLOAT:
            return Float.toString((Float) value);
        case DOUBLE:
            return Double.toString((Double) value);
        case BOOLEAN:
            return Boolean.toString((Boolean) value);
        case NULL:
            return null;
        default:
            throw new IllegalArgumentException("Unsupported type for node " + fieldSchema);
        }
    }

    /**
     * Convert data to be added to generic record.
     */
    public static Object toGenericDatum(Object datum) {

        // Character, Date, BigDecimal, Short and Byte become their toString text, so Short 7
        // becomes "7". Every other value passes through unchanged.
        if (datum instanceof Character) {
            return datum.toString();
        } else if (datum instanceof Date) {
            return datum.toString();
        } else if (datum instanceof BigDecimal) {
            return datum.toString();
        } else if (datum instanceof Short) {
            return datum.toString();
        } else if (datum instanceof Byte) {
            return datum.toString();
        }
        return datum;
    }

    public static String toAvroName(final String tdmName) {

        // Each char that is not a letter, digit or '_' becomes '_', and a leading digit gets a '_'
        // prefix. For example, "1a-b" becomes "_1a_b", and empty input gives an empty name.
        // isLetterOrDigit also accepts non-ASCII letters.
        StringBuffer sb = new StringBuffer(tdmName.length());
        for (int i = 0; i < tdmName.length(); i++) {
            char c = tdmName.charAt(i);
            if (i == 0 && Character.isDigit(c)) {
                sb.append(AVSC_NAME_SUBSTITUTE_CHAR);
            }
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : AVSC_NAME_SUBSTITUTE_CHAR);

        }
        return sb.toString();
    }

    /**
     * Avro full name here is the concatenation of type name and namespace if any.
     * The point here to ensure that if possible when namespace is not present, we need to ensure that full name does not
     * happen to be the same as a reserved primitive type like string, int, long, boolean...
     */
    public static String toAvroTypeName(String tdmName, final String namespace) {

        String name = toAvroName(tdmName);

        if (StringUtils.isBlank(namespace)) {
            // The reserved suffix applies only when the namespace is blank. For example, "int"
            // becomes "int_", while "in t" becomes "in_t" and is left as is.
            return AVSC_RESERVED_TYPE_NAMES.contains(name) ? (name + AVSC_NAME_SUBSTITUTE_CHAR) : name;
        }
        return name;
    }

    /**
     * Used to convert enum symbol names
     */
    public static String toSymbolName(String tdmName) {
        return toAvroName(tdmName);
    }

    public static GenericRecord decodeBinaryRecord(byte[] avroBinary, Schema schema) throws IOException {
        // This decodes the whole array as one record.
        return decodeBinaryRecord(avroBinary, 0, avroBinary.length, schema);
    }

    public static GenericRecord decodeBinaryRecord(byte[] avroBinary, int offset, int length, Schema schema) throws IOException {
        // A new reader is built per call, and read(null, …) returns a fresh record instead of
        // reusing one.
        GenericDatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>(schema);
        Decoder decoder = DecoderFactory.get().binaryDecoder(avroBinary, offset, length, null);
        return reader.read(null, decoder);
    }

    public static Map<Object, Object> decodeBinaryMap(byte[] avroBinary, Schema schema) throws IOException {
        return decodeBinaryMap(avroBinary, 0, avroBinary.length, schema);
    }

    public static Map<Object, Object> decodeBinaryMap(byte[] avroBinary, int offset, int length, Schema schema) throws IOException {
        // This is the same as decodeBinaryRecord, but the schema must describe a map, and the
        // result is the map the reader builds.
        GenericDatumReader<Map<Object, Object>> reader = new GenericDatumReader<Map<Object, Object>>(schema);
        Decoder decoder = DecoderFactory.get().binaryDecoder(avroBinary, offset, length, null);
        return reader.read(null, decoder);
    }

    public static byte[] encodeBinary(GenericRecord record) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The binary encoder buffers its output. Without the flush below, toByteArray could miss
        // bytes.
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(baos, null);
        // The raw GenericDatumWriter is cast to the typed interface and uses the record's own
        // schema.
        DatumWriter<GenericRecord> writer = (DatumWriter<GenericRecord>) new GenericDatumWriter(record.getSchema());
        writer.write(record, encoder);
        encoder.flush();
        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
        // returns every written byte.
        baos.close();
        return baos.toByteArray();
    }

    public static byte[] encodeBinary(Map<Object, Object> record, Schema avroSchema) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(baos, null);
        // The map is written against the caller-supplied schema, which must describe it.
        DatumWriter<Map<Object, Object>> writer = (DatumWriter<Map<Object, Object>>) new GenericDatumWriter(avroSchema);
        writer.write(record, encoder);
        encoder.flush();
        baos.close();
        return baos.toByteArray();
    }

    public static Encoder getJsonEncoder(Schema avroSchema, OutputStream outputStream) throws IOException {
        // The third argument asks Avro's JSON encoder for pretty-printed output.
        return EncoderFactory.get().jsonEncoder(avroSchema, outputStream, true);
    }

    public static Encoder getJsonEncoder(Schema avroSchema, Writer writer) throws IOException {
        // The encoder writes into the adapter, and its text reaches the Writer only when the
        // adapter is flushed.
        return getJsonEncoder(avroSchema, new JsonWriterOutputStream(writer));
    }

    /**
     * Buffers the encoded bytes and hands them to the writer as UTF-8 text on flush.
     */
    private static class JsonWriterOutputStream extends java.io.OutputStream {

        private final Writer writer;

        /**
         * This holds the bytes written since the last flush, and flush empties it.
         */
        private final ByteArrayOutputStream baos;

        public JsonWriterOutputStream(Writer writer) {
            this.writer = writer;
            this.baos = new ByteArrayOutputStream();
        }

        @Override
        public void write(int b) throws IOException {
            // Bytes are only buffered here; nothing reaches the writer until flush.
            baos.write(b);
        }

        @Override
        public void flush() throws IOException {
            baos.flush();
            // The buffered bytes are decoded as UTF-8 and handed to the writer. The writer itself
            // is neither flushed nor closed here.
            writer.write(new String(baos.toByteArray(), "UTF-8"));
            // Resetting makes each flush pass only the bytes written since the previous one.
            baos.reset();
        }

    }

}
