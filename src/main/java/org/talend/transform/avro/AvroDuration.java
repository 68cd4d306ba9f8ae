package org.talend.transform.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Value of the avro "duration" logical type: a fixed of 12 bytes holding three little-endian unsigned ints, the
 * number of months, days and milliseconds. It converts to and from an ISO-8601 duration such as "P1Y2M3DT4H5M6.7S".
 */
public class AvroDuration {

    /**
     * The groups are: 1 years, 2 months, 3 weeks, 4 days, 5 hours, 6 minutes, and 7 seconds with
     * an optional fraction after '.' or ','. No sign is allowed, so negative durations do not
     * match.
     */
    private static final Pattern ISO_DURATION = Pattern.compile(
            "P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:[.,]\\d+)?)S)?)?");

    /**
     * Largest unsigned 32-bit value. It masks each part when reading and bounds each part when
     * parsing.
     */
    private static final long MAX_UINT = 0xFFFFFFFFL;

    private static final long MILLIS_PER_SECOND = 1000L;

    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    private final long _months;

    private final long _days;

    private final long _millis;

    private AvroDuration(long months, long days, long millis) {
        _months = months;
        _days = days;
        _millis = millis;
    }

    /**
     * Years count as 12 months and weeks as 7 days; hours, minutes and seconds go into the milliseconds, whose
     * fraction below one millisecond is dropped. Negative durations, text that is not an ISO-8601 duration and
     * values beyond an unsigned int throw IllegalArgumentException.
     */
    public static AvroDuration fromIsoDuration(String iso8601) {
        Matcher m = ISO_DURATION.matcher(iso8601);
        // "P" alone, or with a "T" and no time part, is not a duration
        if (!m.matches() || iso8601.length() == 1 || iso8601.endsWith("T")) {
            throw new IllegalArgumentException("'" + iso8601 + "' is not an ISO-8601 duration");
        }
        // NumberFormatException comes from digit runs too long for a long, e.g. twenty nines. It
        // is reported as too large, like an overflow.
        try {
            // Exact arithmetic turns a long overflow into ArithmeticException instead of wrapping
            // silently.
            long months = Math.addExact(Math.multiplyExact(toLong(m.group(1)), 12L), toLong(m.group(2)));
            long days = Math.addExact(Math.multiplyExact(toLong(m.group(3)), 7L), toLong(m.group(4)));
            long millis = Math.addExact(Math.multiplyExact(toLong(m.group(5)), MILLIS_PER_HOUR),
                    Math.multiplyExact(toLong(m.group(6)), MILLIS_PER_MINUTE));
            if (m.group(7) != null) {
                // Seconds become milliseconds by moving the point three places: "6.7" gives 6700,
                // and "0.0009" gives 0 because longValue truncates.
                millis = Math.addExact(millis,
                        new BigDecimal(m.group(7).replace(',', '.')).movePointRight(3).longValue());
            }
            // Each part is bounded on its own. For example, 4294967296 days, one above MAX_UINT,
            // is rejected even when months and millis are small.
            return new AvroDuration(checkUInt(months, iso8601), checkUInt(days, iso8601), checkUInt(millis, iso8601));
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("'" + iso8601 + "' is too large for an avro duration", e);
        }
    }

    /**
     * Reads the first 12 bytes.
     */
    public static AvroDuration fromBytes(byte[] bytes) {
        // Reads little-endian and unsigned, so the bytes FF FF FF FF give 4294967295 rather than
        // -1. An array shorter than 12 bytes throws BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long months = bb.getInt() & MAX_UINT;
        long days = bb.getInt() & MAX_UINT;
        long millis = bb.getInt() & MAX_UINT;
        return new AvroDuration(months, days, millis);
    }

    public byte[] getBytes() {
        ByteBuffer bb = ByteBuffer.allocate(AvroSchemaUtils.AVRO_DURATION_FIXED_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The int cast keeps the low 32 bits. Since each part is at most MAX_UINT, the unsigned
        // read in fromBytes restores it exactly.
        bb.putInt((int) _months).putInt((int) _days).putInt((int) _millis);
        return bb.array();
    }

    /**
     * A null group is an absent designator and counts as zero.
     */
    private static long toLong(String digits) {
        return digits == null ? 0L : Long.parseLong(digits);
    }

    private static long checkUInt(long value, String iso8601) {
        if (value > MAX_UINT) {
            throw new IllegalArgumentException("'" + iso8601 + "' is too large for an avro duration");
        }
        return value;
    }

    /**
     * ISO-8601 text with the zero parts left out, months split into years and months and milliseconds into hours,
     * minutes and seconds, for example "P1Y2M3DT0.5S"; a zero duration gives "PT0S".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("P");
        // Months are split back into years, so "P14M" comes back as "P1Y2M". Weeks were folded
        // into days, so "P1W" comes back as "P7D".
        appendPart(sb, _months / 12, 'Y');
        appendPart(sb, _months % 12, 'M');
        appendPart(sb, _days, 'D');
        // The T section is written when there are milliseconds, or when nothing else has been
        // written, which yields "PT0S".
        if (_millis > 0 || sb.length() == 1) {
            sb.append('T');
            appendPart(sb, _millis / MILLIS_PER_HOUR, 'H');
            appendPart(sb, _millis % MILLIS_PER_HOUR / MILLIS_PER_MINUTE, 'M');
            long secondMillis = _millis % MILLIS_PER_MINUTE;
            // Seconds keep up to three decimals with trailing zeros stripped: 1500 ms gives
            // "PT1.5S", while 60000 ms gives "PT1M" with no seconds part.
            if (secondMillis > 0 || _millis == 0) {
                sb.append(BigDecimal.valueOf(secondMillis, 3).stripTrailingZeros().toPlainString()).append('S');
            }
        }
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, long value, char designator) {
        if (value > 0) {
            sb.append(value).append(designator);
        }
    }
}
