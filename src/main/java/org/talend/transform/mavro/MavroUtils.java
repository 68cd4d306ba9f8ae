/*
 * Converts between text fields and the Java objects held in Avro records, picking each conversion
 * from the schema's base type and logical type. toMavroValue parses a slice of a char array into a
 * value, and fromMavroValue renders a value back to text. Both unwrap an optional union and
 * recurse on its mandatory branch. Numeric parsers trim the slice and return a zero or false
 * default when it is blank, while date and time parsers return null. Helpers map Avro's epoch-day,
 * millisecond-of-day and epoch-millisecond numbers to java.time values, and pad pushes rendered
 * text up to the schema's minimum length.
 */
package org.talend.transform.mavro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroDateConverter;
import org.talend.transform.avro.AvroDuration;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.datetime.DateTimeUtils;

public class MavroUtils {

    /**
     * hasDecimalSign scans for this character; finding it sends integer parsing through BigDecimal
     * instead of Integer or Long parsing.
     */
    private static final char DECIMAL_SIGN = '.';

    /**
     * Base for day counts: 0 maps to 1970-01-01 and 31 to 1970-02-01.
     */
    public static final LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    public static boolean isString(Object datum) {
        return datum instanceof CharSequence;
    }

    public static boolean isBytes(Object datum) {
        return datum instanceof ByteBuffer;
    }

    public static boolean isInteger(Object datum) {
        return datum instanceof Integer;
    }

    public static boolean isLong(Object datum) {
        return datum instanceof Long;
    }

    public static boolean isFloat(Object datum) {
        return datum instanceof Float;
    }

    public static boolean isDouble(Object datum) {
        return datum instanceof Double;
    }

    public static boolean isBoolean(Object datum) {
        return datum instanceof Boolean;
    }

    /**
     * Checks run in a fixed order, and any CharSequence, not only String, maps to STRING;
     * everything else, such as a LocalDate or a List, raises MavroException.
     */
    public static Schema.Type getSchemaType(Object datum) {
        if (datum == null) {
            return Schema.Type.NULL;
        }
        if (isString(datum)) {
            return Schema.Type.STRING;
        }
        if (isBytes(datum)) {
            return Schema.Type.BYTES;
        }
        if (isInteger(datum)) {
            return Schema.Type.INT;
        }
        if (isLong(datum)) {
            return Schema.Type.LONG;
        }
        if (isFloat(datum)) {
            return Schema.Type.FLOAT;
        }
        if (isDouble(datum)) {
            return Schema.Type.DOUBLE;
        }
        if (isBoolean(datum)) {
            return Schema.Type.BOOLEAN;
        }
        throw new MavroException(Messages.get("unknown_primitive_type", datum.getClass().getName(), Objects.toString(datum)));
    }

    /**
     * Reads chars[start, start+len). Logical types are tested before the base type, and a union
     * that is not optional, like any type without a case, falls through to the exception.
     */
    public static Object toMavroValue(Schema schema, char[] chars, int start, int len) {
        switch (schema.getType()) {
        case ENUM:
            return toEnumSymbol(schema, chars, start, len);
        case UNION:
            if (AvroSchemaUtils.isOptional(schema)) {
                return toMavroValue(AvroSchemaUtils.getMandatorySchema(schema), chars, start, len);
            }
            break;
        case FIXED:
            // For FIXED, duration is tested before decimal; any other fixed content is decoded as
            // Base64.
            if (AvroSchemaUtils.isDuration(schema)) {
                return parseDuration(chars, start, len);
            }
            if (AvroSchemaUtils.isDecimal(schema)) {
                return parseDecimal(chars, start, len);
            }
            return parseBytes(chars, start, len);
        case STRING:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return parseDecimal(chars, start, len);
            }
            // Plain strings keep their surrounding whitespace, unlike the trimmed numeric fields.
            return new String(chars, start, len);
        case BYTES:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return parseDecimal(chars, start, len);
            }
            return parseBytes(chars, start, len);
        case INT:
            if (AvroSchemaUtils.isDate(schema)) {
                return parseDate(chars, start, len, schema);
            }
            if (AvroSchemaUtils.isTimeMillis(schema)) {
                return parseTime(chars, start, len, schema);
            }
            return parseInt(chars, start, len);
        case LONG:
            if (AvroSchemaUtils.isTimestampMillis(schema)) {
                return parseDateTime(chars, start, len, schema);
            }
            return parseLong(chars, start, len);
        case FLOAT:
            return parseFloat(chars, start, len);
        case DOUBLE:
            return parseDouble(chars, start, len);
        case BOOLEAN:
            return parseBoolean(chars, start, len);
        case NULL:
            return null;
        default:
        }
        throw new MavroException(Messages.get("unsupported_schema_type", schema));
    }

    /**
     * String.trim drops every character up to U+0020 from both ends.
     */
    private static String trim(char[] chars, int start, int len) {
        return new String(chars, start, len).trim();
    }

    /**
     * Casts the value to the class the schema implies, so a value of another class raises
     * ClassCastException. For ENUM and the numeric and boolean types, a null value renders as
     * "null" through Objects.toString.
     */
    public static String fromMavroValue(Schema schema, Object value) {
        switch (schema.getType()) {
        case ENUM:
            return Objects.toString(value);
        case UNION:
            if (AvroSchemaUtils.isOptional(schema)) {
                return fromMavroValue(AvroSchemaUtils.getMandatorySchema(schema), value);
            }
            break;
        case FIXED:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return toString((BigDecimal) value);
            }
            if (AvroSchemaUtils.isDuration(schema)) {
                return fromAvroDuration((ByteBuffer) value);
            }
            return toString((ByteBuffer) value);
        case STRING:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return toString((BigDecimal) value);
            }
            // Any CharSequence other than String fails this cast.
            return (String) value;
        case BYTES:
            if (AvroSchemaUtils.isDecimal(schema)) {
                return toString((BigDecimal) value);
            }
            return toString((ByteBuffer) value);
        case INT:
            if (AvroSchemaUtils.isDate(schema)) {
                return fromDate(value, schema);
            }
            if (AvroSchemaUtils.isTimeMillis(schema)) {
                return fromTime(value, schema);
            }
            return Objects.toString(value);
        case LONG:
            if (AvroSchemaUtils.isTimestampMillis(schema)) {
                return fromDateTime(value, schema);
            }
            return Objects.toString(value);
        case FLOAT:
            return Objects.toString(value);
        case DOUBLE:
            return Objects.toString(value);
        case BOOLEAN:
            return Objects.toString(value);
        case NULL:
            return null;
        default:
        }
        throw new MavroException(Messages.get("unsupported_schema_type", schema));
    }

    /**
     * The slice is not trimmed, and the basic Base64 decoder throws IllegalArgumentException on
     * spaces or other characters outside its alphabet.
     */
    public static ByteBuffer parseBytes(char[] ch, int start, int len) {
        return ByteBuffer.wrap(parseBase64Binary(new String(ch, start, len)));
    }

    public static byte[] parseBase64Binary(String s) {
        return Base64.getDecoder().decode(s);
    }

    public static String printBase64Binary(byte[] val) {
        return Base64.getEncoder().encodeToString(val);
    }

    /**
     * With a decimal sign, "12.9" becomes BigDecimal 12.9, and intValue truncates it to 12 ("-3.5"
     * gives -3). It keeps only the low 32 bits on overflow, whereas Integer.parseInt throws
     * NumberFormatException.
     */
    public static Integer parseInt(char[] ch, int start, int len) {
        if (hasDecimalSign(ch, start, len)) {
            return parseDecimal(ch, start, len).intValue();
        }
        return parse(ch, start, len, 0, Integer::parseInt);
    }

    /**
     * Same route as parseInt, but narrowing to 64 bits; blank input yields 0L.
     */
    public static long parseLong(char[] ch, int start, int len) {
        if (hasDecimalSign(ch, start, len)) {
            return parseDecimal(ch, start, len).longValue();
        }
        return parse(ch, start, len, 0L, Long::parseLong);
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3" and "NaN"; blank input yields 0.
     */
    public static float parseFloat(char[] ch, int start, int len) {
        return parse(ch, start, len, 0f, Float::parseFloat);
    }

    public static double parseDouble(char[] ch, int start, int len) {
        return parse(ch, start, len, 0d, Double::parseDouble);
    }

    /**
     * Only "true" in any letter case gives true; any other text gives false, and no error is
     * raised.
     */
    public static boolean parseBoolean(char[] ch, int start, int len) {
        return parse(ch, start, len, false, Boolean::parseBoolean);
    }

    /**
     * No trimming here; the BigDecimal keeps the written scale, so "1.50" has scale 2.
     */
    public static BigDecimal parseDecimal(char[] ch, int start, int len) {
        return new BigDecimal(ch, start, len);
    }

    /**
     * The pattern comes from the schema's original data format; unlike the numeric parsers, blank
     * input gives null.
     */
    public static LocalDate parseDate(char[] ch, int start, int len, Schema schema) {
        String s = trim(ch, start, len);
        String dateFormat = AvroSchemaUtils.getOriginalDataFormat(schema);
        return s.isEmpty() ? null : DateTimeUtils.parseDate(dateFormat, s);
    }

    public static Temporal parseTime(char[] ch, int start, int len, Schema schema) {
        String s = trim(ch, start, len);
        String timeFormat = AvroSchemaUtils.getOriginalDataFormat(schema);
        return s.isEmpty() ? null : DateTimeUtils.parseTime(timeFormat, s);
    }

    public static Temporal parseDateTime(char[] ch, int start, int len, Schema schema) {
        String s = trim(ch, start, len);
        String datetimeFormat = AvroSchemaUtils.getOriginalDataFormat(schema);
        return s.isEmpty() ? null : DateTimeUtils.parseDateTime(datetimeFormat, s);
    }

    /**
     * Blank input yields a zero-length buffer; other text is read as an ISO-8601 duration and
     * stored as the AvroDuration byte form.
     */
    public static ByteBuffer parseDuration(char[] ch, int start, int len) {
        return parse(ch, start, len, ByteBuffer.allocate(0), MavroUtils::toAvroDuration);
    }

    /**
     * Shared by the scalar parsers: trims, returns the default for blank text, and lets any
     * exception from f, such as NumberFormatException, propagate.
     */
    private static <T> T parse(char[] ch, int start, int len, T deflt, Function<String, T> f) {
        String s = trim(ch, start, len);
        return s.isEmpty() ? deflt : f.apply(s);
    }

    /**
     * Counts days from the epoch: -1 gives 1969-12-31.
     */
    public static LocalDate integerToDate(int value) {
        return EPOCH_DATE.plusDays(value);
    }

    /**
     * The long day count is narrowed to int by a plain cast.
     */
    public static int dateToInteger(LocalDate value) {
        return (int) ChronoUnit.DAYS.between(EPOCH_DATE, value);
    }

    /**
     * Milliseconds of the day, widened to long before scaling so 86_399_999 * 1_000_000 cannot
     * overflow int; 3_600_000 gives 01:00, and values outside 0..86_399_999 make ofNanoOfDay throw
     * DateTimeException.
     */
    public static LocalTime integerToTime(int value) {
        return LocalTime.ofNanoOfDay(((long) value) * 1000_000);
    }

    /**
     * Sub-millisecond precision is dropped: 00:00:00.0015 gives 1.
     */
    public static int timeToInteger(LocalTime value) {
        return (int) (value.toNanoOfDay() / 1000_000);
    }

    /**
     * Epoch milliseconds read in UTC: 0 gives 1970-01-01T00:00Z.
     */
    public static OffsetDateTime longToDateTime(long value) {
        return Instant.ofEpochMilli(value).atZone(ZoneOffset.UTC).toOffsetDateTime();
    }

    /**
     * Works through the instant, so 10:00+02:00 and 08:00Z give the same number, returned as a
     * boxed Long.
     */
    public static Object dateTimeToLong(OffsetDateTime value) {
        return value.toInstant().toEpochMilli();
    }

    public static ByteBuffer toAvroDuration(String iso8601) {
        AvroDuration d = AvroDuration.fromIsoDuration(iso8601);
        return ByteBuffer.wrap(d.getBytes());
    }

    public static String fromAvroDuration(ByteBuffer bb) {
        // array() reads the whole backing array regardless of position and limit, and throws for
        // read-only or direct buffers.
        AvroDuration d = AvroDuration.fromBytes(bb.array());
        return d.toString();
    }

    /**
     * A positive len zero-pads to that width: (42, 5) gives "00042" and (-42, 5) gives "-0042";
     * longer values are not cut.
     */
    public static String toString(int i, int len) {
        return len < 1 ? Integer.toString(i) : String.format("%0" + len + "d", i);
    }

    public static String toString(long l, int len) {
        return len < 1 ? Long.toString(l) : String.format("%0" + len + "d", l);
    }

    public static String toString(BigDecimal bd) {
        return bd.toPlainString();
    }

    public static String toString(ByteBuffer bb) {
        // Encodes the whole backing array, as fromAvroDuration reads it.
        return new String(printBase64Binary(bb.array()));
    }

    /**
     * Converts the symbol text to the original data type recorded on the schema. The text is not
     * trimmed, so " 5" under "int" throws NumberFormatException. A null or unlisted type name
     * returns the text as is.
     */
    public static Object toEnumSymbol(Schema schema, char[] ch, int start, int len) {
        String s = new String(ch, start, len);
        String dataType = AvroSchemaUtils.getOriginalDataType(schema);
        if (dataType == null) {
            return s;
        }
        switch (dataType) {
        case "int":
            return Integer.valueOf(s);
        case "long":
            return Long.valueOf(s);
        case "float":
            return Float.valueOf(s);
        case "double":
            return Double.valueOf(s);
        case "boolean":
            return Boolean.valueOf(s);
        default:
        }
        return s;
    }

    /**
     * Scans only the slice; start + len must not exceed ch.length.
     */
    public static boolean hasDecimalSign(char[] ch, int start, int len) {
        for (int i = start; i < start + len; i++) {
            if (ch[i] == DECIMAL_SIGN) {
                return true;
            }
        }
        return false;
    }

    /**
     * A LocalDate is formatted with the schema's pattern; any other value is taken as an Integer
     * day count.
     */
    private static String fromDate(Object value, Schema schema) {
        if (value instanceof LocalDate) {
            String dateFormat = AvroSchemaUtils.getOriginalDataFormat(schema);
            return DateTimeUtils.fromLocalDate((LocalDate) value, dateFormat);
        }
        return AvroDateConverter.fromAvroDate((Integer) value);
    }

    /**
     * A Temporal uses the schema's pattern; any other value is taken as an Integer millisecond of
     * the day.
     */
    private static String fromTime(Object value, Schema schema) {
        if (value instanceof Temporal) {
            String timeFormat = AvroSchemaUtils.getOriginalDataFormat(schema);
            return DateTimeUtils.fromTime((Temporal) value, timeFormat);
        }
        return AvroDateConverter.fromAvroTimeMillis((Integer) value);
    }

    /**
     * A Temporal uses the schema's pattern; any other value is taken as Long epoch milliseconds.
     */
    private static String fromDateTime(Object value, Schema schema) {
        if (value instanceof Temporal) {
            String datetimeFormat = AvroSchemaUtils.getOriginalDataFormat(schema);
            return DateTimeUtils.fromDateTime((Temporal) value, datetimeFormat);
        }
        return AvroDateConverter.fromAvroTimestampMillis((Long) value);
    }

    /**
     * Pads the specified value up to the minimum length of the schema: numeric types are left-padded with zeros, other
     * types are right-padded with spaces.
     *
     * @param value the value to pad
     * @param schema the schema giving the minimum length and type
     * @return the padded value
     */
    public static String pad(String value, Schema schema) {
        int len = AvroSchemaUtils.getMinLength(schema);
        // Text already at or over the minimum length comes back unchanged, never truncated.
        if (len <= value.length()) {
            return value;
        }
        if (AvroSchemaUtils.isNumericType(schema)) {
            // Left-pads with spaces, then turns every space into '0': "42" with length 5 becomes "
            // 42", then "00042".
            return padLeft(value, len).replace(' ', '0');
        }
        // "ab" with length 4 becomes "ab  ".
        return padRight(value, len);
    }

    private static String padRight(String s, int n) {
        return String.format("%-" + n + "s", s);
    }

    private static String padLeft(String s, int n) {
        return String.format("%" + n + "s", s);
    }

}
