package org.talend.maplang.mql.interpreter.impl.avro;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.regex.Pattern;

import org.apache.avro.Schema;

/**
 * Avro names and the Avro forms of the values of the logical types (date: days since 1970-01-01,
 * time-millis: milliseconds of the day, timestamp-millis: milliseconds since 1970-01-01T00:00Z,
 * decimal: two's-complement unscaled value).
 */
public class AvroUtils {

    /**
     * An ASCII letter or '_' first, then ASCII letters, digits or '_'. A null name is not valid.
     */
    private static final Pattern AVRO_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static final String LOGICAL_SCALE_PROP = "scale";

    private static final String CUSTOM_SCALE_PROP = "talend.decimal.scale";

    private AvroUtils() {

    }

    public static boolean isValidAvroName(String name) {
        return name != null && AVRO_NAME.matcher(name).matches();
    }

    /**
     * Makes a valid Avro name from a name: every run of characters that are not ASCII letters,
     * digits or '_' becomes one '_' (e.g. "first name" gives "first_name"), a name starting with a
     * digit gets a leading '_'. A name with nothing readable left gives the default name.
     */
    public static String toReadableAvroName(String name, String defaultName) {
        StringBuilder buf = new StringBuilder();
        boolean substituted = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The c < 128 check keeps only ASCII, since Character.isLetterOrDigit also accepts
            // letters such as 'é', which AVRO_NAME rejects.
            boolean valid = c < 128 && (Character.isLetterOrDigit(c) || c == '_');
            if (valid) {
                buf.append(c);
                // Clearing the flag lets a later invalid run get its own '_'.
                substituted = false;
            } else if (!substituted) {
                buf.append('_');
                substituted = true;
            }
        }
        String avroName = buf.toString();
        // A result of '_' only, e.g. from "--" or an empty name, falls back to the default name.
        if (avroName.replace("_", "").isEmpty()) {
            return defaultName;
        }
        // For example, "1st" gives "_1st".
        return Character.isDigit(avroName.charAt(0)) ? "_" + avroName : avroName;
    }

    public static int dateToInteger(LocalDate date) {
        // For example, 1970-01-10 gives 9.
        return (int) date.toEpochDay();
    }

    public static LocalDate integerToDate(int days) {
        return LocalDate.ofEpochDay(days);
    }

    /**
     * A date-time without offset is taken as UTC.
     */
    public static long dateTimeToLong(Temporal dateTime) {
        if (dateTime instanceof LocalDateTime) {
            return ((LocalDateTime) dateTime).toInstant(ZoneOffset.UTC).toEpochMilli();
        } else if (dateTime instanceof OffsetDateTime) {
            return ((OffsetDateTime) dateTime).toInstant().toEpochMilli();
        } else if (dateTime instanceof ZonedDateTime) {
            return ((ZonedDateTime) dateTime).toInstant().toEpochMilli();
        }
        // Any other temporal must hold an instant (e.g. Instant). A LocalDate or LocalTime makes
        // Instant.from throw DateTimeException.
        return Instant.from(dateTime).toEpochMilli();
    }

    /**
     * @return the date-time in UTC
     */
    public static OffsetDateTime longToDateTime(long millis) {
        // For example, 86400000 gives 1970-01-02T00:00Z.
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    /**
     * The offset of a time with offset is dropped.
     */
    public static int timeToInteger(Temporal time) {
        LocalTime localTime = time instanceof OffsetTime ? ((OffsetTime) time).toLocalTime() : LocalTime.from(time);
        // Sub-millisecond digits are cut off, e.g. 00:00:01.0009 gives 1000.
        return (int) (localTime.toNanoOfDay() / 1_000_000L);
    }

    public static LocalTime integerToTime(int millis) {
        // The long multiplication avoids int overflow: 86399999 (the last millisecond of the day)
        // times 1000000 exceeds int. A negative value, or one of 86400000 or more, throws
        // DateTimeException.
        return LocalTime.ofNanoOfDay(millis * 1_000_000L);
    }

    /**
     * @param schema the decimal schema giving the scale (0 when it has none)
     */
    public static BigDecimal bytesToDecimal(ByteBuffer bytes, Schema schema) {
        // Reading from a duplicate leaves the caller's buffer position unchanged. Only the bytes
        // between position and limit are read.
        ByteBuffer buffer = bytes.duplicate();
        byte[] content = new byte[buffer.remaining()];
        buffer.get(content);
        Integer scale = getScale(schema);
        // The bytes are read as big-endian two's complement, e.g. 0x04 0xD2 at scale 2 gives
        // 12.34. An empty buffer makes BigInteger throw NumberFormatException.
        return new BigDecimal(new BigInteger(content), scale != null ? scale : 0);
    }

    /**
     * The value is rounded (half up) to the scale of the schema; without a schema scale the scale of
     * the value is kept.
     */
    public static ByteBuffer decimalToBytes(BigDecimal decimal, Schema schema) {
        Integer scale = getScale(schema);
        // For example, 1.235 at scale 2 becomes 1.24, stored as the bytes of 124.
        BigDecimal scaled = scale != null ? decimal.setScale(scale, RoundingMode.HALF_UP) : decimal;
        return ByteBuffer.wrap(scaled.unscaledValue().toByteArray());
    }

    /**
     * @return the scale of a decimal schema (logical type or custom property), null when not defined
     */
    public static Integer getScale(Schema schema) {
        if (schema == null) {
            return null;
        }
        // The logical-type "scale" takes precedence. The custom property is read only when it is
        // absent.
        Object scale = schema.getObjectProp(LOGICAL_SCALE_PROP);
        if (scale == null) {
            scale = schema.getObjectProp(CUSTOM_SCALE_PROP);
        }
        if (scale instanceof Number) {
            return ((Number) scale).intValue();
        }
        // A non-number property is parsed as text. Text that is not an integer throws
        // NumberFormatException.
        return scale != null ? Integer.valueOf(scale.toString()) : null;
    }
}
