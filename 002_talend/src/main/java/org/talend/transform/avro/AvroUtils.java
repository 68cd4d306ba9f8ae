/*
 * Converts text values to Avro datum objects and back, following a field schema. It also turns
 * arbitrary names into Avro-style names and wraps Avro binary and JSON encoding. toAvroValue
 * parses a char range into the Java object that the schema type needs, and passes decimal, date,
 * time, timestamp and duration logical types to converter classes. fromAvroDatum is the reverse
 * and produces a string. On both sides a union resolves to its first non-null branch. Enum parsing
 * runs text through the same name sanitizing as toSymbolName, and each binary helper builds a
 * fresh reader or writer per call.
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
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private AvroUtils() {

    }

    /**
     * Appended after a reserved type name, prepended before a leading digit, and used in place of
     * each disallowed character in toAvroName.
     */
    public static final String AVSC_NAME_SUBSTITUTE_CHAR = "_";
    /**
     * Holds the thirteen Avro primitive and complex type keywords; toAvroTypeName checks it when
     * no namespace is given.
     */
    public static final Set<String> AVSC_RESERVED_TYPE_NAMES = new HashSet<>();

    static {
        AVSC_RESERVED_TYPE_NAMES.add("null");
        AVSC_RESERVED_TYPE_NAMES.add("boolean");
        AVSC_RESERVED_TYPE_NAMES.add("int");
        AVSC_RESERVED_TYPE_NAMES.add("long");
        AVSC_RESERVED_TYPE_NAMES.add("float");
        AVSC_RESERVED_TYPE_NAMES.add("double");
        AVSC_RESERVED_TYPE_NAMES.add("bytes");
        AVSC_RESERVED_TYPE_NAMES.add("string");
        AVSC_RESERVED_TYPE_NAMES.add("record");
        AVSC_RESERVED_TYPE_NAMES.add("enum");
        AVSC_RESERVED_TYPE_NAMES.add("array");
        AVSC_RESERVED_TYPE_NAMES.add("map");
        AVSC_RESERVED_TYPE_NAMES.add("fixed");
    }

    /**
     * Reads decimal digits by subtracting the code of '0' (48) from each char, so any non-digit
     * gives a wrong number rather than an exception. For "-42" the sign becomes -1 and num goes 0,
     * 4, 42, and the result is -42. For "17" the first char seeds num with 1 and the loop gives
     * 17. Accumulation uses plain int arithmetic.
     */
    public static int parseInt(char[] ch, int start, int len) {
        int num = 0;
        int sign = 1; // 1 stand for "+", -1 stand for "-"

        char c = ch[start];
        if(c == '-') {
            sign = -1;
        }
        else {
            num = (int)c - 48;
        }

        // The first char was already used as the sign or first digit, so the loop starts one past
        // it.
        for(int i=start+1; i<start+len; ) {
            num = num * 10 + ((int)ch[i++]) - 48;
        }

        num = sign * num;

        return num;
    }


    /**
     * Same digit accumulation as parseInt, but in a long, so values beyond the int range fit.
     */
    public static long parseLong(char[] ch, int start, int len) {
        long num = 0;
        long sign = 1; // 1 stand for "+", -1 stand for "-"

        char c = ch[start];
        if(c == '-') {
            sign = -1;
        }
        else {
            num = (int)c - 48;
        }

        for(int i=start+1; i<start+len; ) {
            num = num * 10 + ((int)ch[i++]) - 48;
        }

        num = sign * num;

        return num;
    }

    /**
     * The char range is taken as Base64 text; the decoded bytes are wrapped, not copied again.
     */
    public static ByteBuffer parseBytes(char[] ch, int start, int len) {
        return ByteBuffer.wrap(BinUtils.parseBase64Binary(new String(ch, start, len)));
    }

    /**
     * The decoded bytes come from the array that parseBytes wrapped, then go to createFixed, which
     * takes the schema's fixed size of them.
     */
    public static GenericFixed parseFixed(Schema fieldSchema, char[] ch, int start, int len) {
        ByteBuffer b = parseBytes(ch, start, len);
        return createFixed(fieldSchema, b.array());
    }

    /**
     * Copies exactly getFixedSize bytes from the start of content. Extra trailing bytes are
     * ignored, and content shorter than the fixed size makes System.arraycopy throw an
     * IndexOutOfBoundsException.
     */
    public static GenericFixed createFixed(Schema fieldSchema, byte[] content) {
        GenericFixed fixed = new GenericData.Fixed(fieldSchema);
        System.arraycopy(content, 0, fixed.bytes(), 0, fieldSchema.getFixedSize());
        return fixed;
    }

    /**
     * The text is sanitized with toSymbolName first, so "high-prio" is looked up as "high_prio".
     * An unknown symbol does not throw; it falls back to the enum's first symbol through
     * getPrimitiveDefaultValue.
     */
    public static GenericEnumSymbol parseEnum(Schema fieldSchema, char[] ch, int start, int len) {
        String symbol = toSymbolName(new String(ch, start, len));
        if (fieldSchema.hasEnumSymbol(symbol)) {
            return new GenericData.EnumSymbol(fieldSchema, symbol);
        } else {
            // use default value
            return (GenericEnumSymbol) getPrimitiveDefaultValue(fieldSchema);
        }
    }

    /**
     * Picks the conversion by schema type, and for INT, LONG, BYTES and FIXED checks the logical
     * type first, because those share a physical type with plain numbers or bytes. RECORD, ARRAY
     * and MAP reach the default branch and throw.
     */
    public static Object toAvroValue(Schema fieldSchema, char[] ch, int start, int len) {
        Object ret = null;

        switch(fieldSchema.getType()) {
        case ENUM:
            ret = parseEnum(fieldSchema, ch, start, len);
            break;
            case STRING:
                ret = new String(ch, start, len);
                break;
            case BYTES:
                // byte[] and Arbitrary precision decimals are both AVRO.BYTES types
                if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema)) {
                    // Decimal text is parsed straight from the char range with BigDecimal, then
                    // encoded to bytes using the schema's decimal settings.
                    ret = AvroDecimalConverter.toBytes(new BigDecimal(ch, start, len), fieldSchema);
                } else {
                    ret = parseBytes(ch, start, len);
                }
                break;
            case INT:
                // Integer and Date are both AVRO.INT types
                if (AvroSchemaUtils.isDate(fieldSchema)) {
                    ret = AvroDateConverter.toAvroDate(new String(ch, start, len));
                } else if (AvroSchemaUtils.isTimeMillis(fieldSchema)) {
                    ret = AvroDateConverter.toAvroTimeMillis(new String(ch, start, len));
                } else {
                    ret = parseInt(ch, start, len);
                }
                break;
            case LONG:
                // Long and DateTime are both AVRO.LONG types
                if (AvroSchemaUtils.isTimestampMillis(fieldSchema)) {
                    ret = AvroDateConverter.toAvroTimestampMillis(new String(ch, start, len));
                } else {
                    ret = parseLong(ch, start, len);
                }
                break;
            case FLOAT:
                ret = Float.valueOf(new String(ch, start, len));
                break;
            case DOUBLE:
                ret = Double.valueOf(new String(ch, start, len));
                break;
            case BOOLEAN:
                ret = Boolean.valueOf(new String(ch, start, len));
                break;
            case FIXED:
                if (AvroSchemaUtils.isDuration(fieldSchema)) { 
                    ret = AvroDateConverter.toAvroDuration(fieldSchema, new String(ch, start, len));
                } else if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema)) {
                    ret = AvroDecimalConverter.toFixed(new BigDecimal(ch, start, len), fieldSchema);
                } else {
                    ret = parseFixed(fieldSchema, ch, start, len);
                }
                break;
            case NULL:
                ret = null;
                break;
            // Converts with the first non-null branch only; the other branches are never tried,
            // even if parsing fails. A union made only of null leaves ret as null.
            case UNION:
                List<Schema> types = fieldSchema.getTypes();
                for(Schema type: types) {
                    if(type.getType().equals(Schema.Type.NULL)) {
                        continue;
                    }

                    ret = toAvroValue(type, ch, start, len);
                    break;
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported type for node " + fieldSchema);
        }

        return ret;
    }

    /**
     * Convenience form that converts the whole string by turning it into a char array covering its
     * full length.
     */
    public static Object toAvroValue(Schema fieldSchema, String strValue) {
        Object ret = null;

        char[] ch = strValue.toCharArray();
        int start = 0;
        int len = strValue.length();

        ret = toAvroValue(fieldSchema, ch, start, len);

        return ret;
    }

    /**
     * User-defined default values for nested fields are not supported.
     */
    public static boolean isSupportedDefaultValue(Schema schema) {
         // Only ARRAY, MAP and RECORD are rejected; every other type, unions and enums included,
         // counts as supported.
         switch (schema.getType()) {
             case ARRAY:
             case MAP:
             case RECORD:
                 return false;
             default:
                 return true;
         }
    }

    /**
     * Gives a zero-like value per primitive type: the first symbol for ENUM, "", 0, 0L, 0f, 0.0 or
     * false. Any other type, including FIXED and UNION, yields null.
     */
    public static Object getPrimitiveDefaultValue(Schema schema) {
        Object defaultValue = null;

        switch (schema.getType()) {
            case ENUM:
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
                defaultValue = 0f;
                break;
            case DOUBLE:
                defaultValue = 0.0;
                break;
            case BOOLEAN:
                defaultValue = false;
                break;
            default:
                defaultValue = null;
                break;
        }

        return defaultValue;
    }

    /**
     * Turns a datum back into text and mirrors toAvroValue, so bytes come out as Base64 and
     * logical types go through the same converters. The casts assume the datum's Java class
     * matches the schema type, for example an Integer for INT, or they throw ClassCastException.
     */
    public static String fromAvroDatum(Schema fieldSchema, Object value) {
        String ret = null;

        switch(fieldSchema.getType()) {
        case ENUM:
            ret = value.toString();
            break;
            // Accepts both java.lang.String and Avro Utf8; any other CharSequence leaves ret null.
            case STRING:
                if(value instanceof String) {
                    ret= (String)value;
                }
                else if(value instanceof Utf8) {
                    ret = value.toString();
                }
                break;
            case BYTES:
                if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema)) {
                    BigDecimal bd = AvroDecimalConverter.fromBytes((ByteBuffer) value, fieldSchema);
                    ret = bd.toPlainString();
                } else {
                    // Encodes the whole backing array of the buffer, regardless of its position or
                    // limit.
                    ByteBuffer bb = (ByteBuffer)value;
                    ret = new String(BinUtils.printBase64Binary(bb.array()));
                }
                break;
            case INT:
                if (AvroSchemaUtils.isDate(fieldSchema)) { 
                    ret = AvroDateConverter.fromAvroDate((int)value);
                } else if (AvroSchemaUtils.isTimeMillis(fieldSchema)) {
                    ret = AvroDateConverter.fromAvroTimeMillis((int)value);
                } else {
                    ret = Integer.toString((int)value);
                }
                break;
            case LONG:
                if (AvroSchemaUtils.isTimestampMillis(fieldSchema)) {
                    ret = AvroDateConverter.fromAvroTimestampMillis((long)value);
                } else {
                    ret = Long.toString((long)value);
                }
                break;
            case FLOAT:
                ret = Float.toString((float)value);
                break;
            case DOUBLE:
                ret = Double.toString((double)value);
                break;
            case BOOLEAN:
                ret = Boolean.toString((boolean)value);
                break;
            // Decimal is checked before duration here, the reverse of toAvroValue; each test looks
            // at a different logical type, so the order does not change the result.
            case FIXED:
                GenericFixed fixed = (GenericFixed)value;
                if (AvroSchemaUtils.isLogicalTypeDecimal(fieldSchema))
                {
                    BigDecimal bd = AvroDecimalConverter.fromFixed((GenericFixed) value, fieldSchema);
                    ret = bd.toPlainString();
                } else if (AvroSchemaUtils.isDuration(fieldSchema)) { 
                    ret = AvroDateConverter.fromAvroDuration(fixed.bytes());
                } else {
                    ret = new String(BinUtils.printBase64Binary(fixed.bytes()));
                }
                break;
            case NULL:
                ret = null;
                break;
            // Formats with the first non-null branch whatever the value's actual class, so a union
            // whose first branch is INT expects an Integer.
            case UNION:
                List<Schema> altSchemas = fieldSchema.getTypes();
                for(Schema schema: altSchemas) {
                    if(schema.getType() == Schema.Type.NULL) {
                        continue;
                    }

                    ret = fromAvroDatum(schema, value);
                    break;
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported type for node " + fieldSchema);
        }

        return ret;
    }

    /**
     * Character, Date, BigDecimal, Short and Byte become their toString text; every other object,
     * null included, is returned unchanged.
     */
    public static Object toGenericDatum(Object datum) {
        // These types are recorded as their String representation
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

    /**
     * Transform a TDM field name into an Avro compliant name</br>
     * [A-Za-z0-9_], must not start with a number
     * 
     * @param tdmName the original TDM name
     * @return an Avro compliant name
     */
    public static String toAvroName(String tdmName) {
        // Builds the result one char at a time. A leading digit is kept but gets the substitute
        // char put before it, and every char that is not a letter, digit or underscore is
        // replaced. For "1st name" the result is "_1st_name". Character.isLetterOrDigit also
        // accepts non-ASCII letters and digits, so those pass through as they are.
        StringBuffer sb = new StringBuffer(tdmName.length());
        for (int i = 0; i < tdmName.length(); i++) {
            char c = tdmName.charAt(i);
            // Cannot start with a digit
            if (i == 0 && Character.isDigit(c)) {
                sb.append(AVSC_NAME_SUBSTITUTE_CHAR);
            }
            
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : AVSC_NAME_SUBSTITUTE_CHAR);
        }
        return sb.toString();
    }

    /**
     * Transform a TDM field name into an Avro compliant type name</br>
     * [A-Za-z0-9_], must not start with a number<br/>
     * If namespace is not <code>null</code>, then any type name can be used. Otherwise reserved type name are prohibited
     * 
     * @param tdmName the original TDM name
     * @param namespace the namespace (can be <code>null</code>)
     * @return an Avro type name compliant name
     */
    public static String toAvroTypeName(String tdmName, String namespace) {
        // Sanitizing runs first, so the reserved-name check sees the final name. With a blank
        // namespace "int" becomes "int_", while with namespace "com.x" it stays "int".
        String name = toAvroName(tdmName);
        if(StringUtils.isBlank(namespace)) {
            return AVSC_RESERVED_TYPE_NAMES.contains(name) ? name + AVSC_NAME_SUBSTITUTE_CHAR : name;
        }
        return name;
    }

    /**
     * Transform an enum item value into an Avro Symbol Name compliant name</br>
     * [A-Za-z0-9_], must not start with a number
     * 
     * @param tdmName the original enum item value
     * @return the associated Symbol name
     */
    public static String toSymbolName(String tdmName) {
        // Symbols follow the same rules as field names; parseEnum relies on this so raw text and
        // declared symbols match.
        return toAvroName(tdmName);
    }

    /**
     * Decodes the whole array as one record.
     */
    public static GenericRecord decodeBinaryRecord(byte[] content, Schema schema) throws IOException
    {
        return decodeBinaryRecord(content, 0, content.length, schema);
    }

    public static GenericRecord decodeBinaryRecord(byte[] content, int offset, int length, Schema schema) throws IOException {
        // A new reader and decoder are made on each call, and null is passed for reuse, so each
        // call returns a freshly allocated record.
        GenericDatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>(schema);
        Decoder decoder = DecoderFactory.get().binaryDecoder(content, offset, length, null);
        return reader.read(null, decoder);
    }

    /**
     * Decodes the whole array as a single map written with the given map schema.
     */
    public static Map<Object, Object> decodeBinaryMap(byte[] content, Schema schema) throws IOException
    {
        return decodeBinaryMap(content, 0, content.length, schema);
    }

    public static Map<Object, Object> decodeBinaryMap(byte[] content, int offset, int length, Schema schema) throws IOException {
        GenericDatumReader<Map<Object, Object>> reader = new GenericDatumReader<Map<Object, Object>>(schema);
        Decoder decoder = DecoderFactory.get().binaryDecoder(content, offset, length, null);
        return reader.read(null, decoder);
    }

    /**
     * The writer uses the record's own schema, so the bytes hold no schema and need the same
     * schema to decode.
     */
    public static byte[] encodeBinary(GenericRecord record) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(baos, null);
        DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(record.getSchema());
        writer.write(record, encoder);
        // The binary encoder buffers its output, so without this flush the byte array could be
        // empty or cut short.
        encoder.flush();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Same as the record form, but the schema must be passed in because a plain Map carries none.
     */
    public static byte[] encodeBinary(Map<Object, Object> map, Schema schema) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(baos, null);
        DatumWriter<Map<Object, Object>> writer = new GenericDatumWriter<>(schema);
        writer.write(map, encoder);
        encoder.flush();
        baos.close();
        return baos.toByteArray();
    }

    public static Encoder getJsonEncoder(Schema schema, OutputStream outputStream) throws IOException {
        // The true argument asks for pretty-printed JSON.
        return EncoderFactory.get().jsonEncoder(schema, outputStream, true);
    }

    public static Encoder getJsonEncoder(Schema schema, Writer writer) throws IOException {
        // Routes the encoder's bytes through an adapter that turns them into characters for the
        // Writer.
        return getJsonEncoder(schema, new JsonWriterOutputStream(writer));
    }

    /**
     * Collects the encoder's bytes in memory and decodes them as UTF-8 only on flush. That way a
     * multi-byte character split over several write calls is decoded whole. Nothing reaches the
     * Writer until flush runs, and this class never flushes or closes the Writer itself.
     */
    private static class JsonWriterOutputStream extends OutputStream {

        private final Writer writer;

        private final ByteArrayOutputStream baos;

        public JsonWriterOutputStream(Writer writer) {
            this.writer = writer;
            baos = new ByteArrayOutputStream();
        }

        @Override
        public void write(int b) throws IOException {
            // Only buffers; the Writer is not touched here.
            baos.write(b);
        }

        @Override
        public void flush() throws IOException {
            baos.flush();
            // Decodes everything buffered since the last flush as one UTF-8 string.
            writer.write(new String(baos.toByteArray(), "UTF-8"));
            // Bytes already handed to the writer must not be written again on the next flush
            baos.reset();
        }
    }

}
