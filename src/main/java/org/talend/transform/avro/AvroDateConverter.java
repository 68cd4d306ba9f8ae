/*
 * Converts between textual ISO 8601 values and Avro logical-type numbers: dates become day counts
 * from 1970-01-01, times become milliseconds after midnight, timestamps become epoch milliseconds,
 * and durations become fixed byte values. Parsing accepts both the extended form with separators
 * and the compact basic form, and picks the formatter from the string length or the presence of
 * '-'. Formatting back always produces the extended form. All formatters are pinned to UTC, so
 * input without a zone is read as UTC. A sentinel pairs an all-zero date string with a reserved
 * day count so that it survives a round trip.
 */
package org.talend.transform.avro;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.avro.Schema;

/**
 * Utility methods to convert date & times from and to avro formats.
 * 
 */
public class AvroDateConverter {

    //@formatter:off
    public final static DateTimeFormatter ISO_LOCAL_DATE_TIME = DateTimeFormatter
            .ISO_LOCAL_DATE_TIME
            .withZone(ZoneOffset.UTC);
    //@formatter:on

    private final static DateTimeFormatter ISO8601_DATE_FMT = DateTimeFormatter.ISO_DATE.withZone(ZoneOffset.UTC);

    private final static DateTimeFormatter BASIC_DATE_FMT = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneOffset.UTC);

    private final static DateTimeFormatter ISO8601_TIME_FMT = DateTimeFormatter.ISO_TIME.withZone(ZoneOffset.UTC);

    private final static DateTimeFormatter BASIC_TIME_FMT = DateTimeFormatter
            .ofPattern("HHmmss").withZone(ZoneOffset.UTC);

    private final static DateTimeFormatter ISO8601_DATETIME_FMT = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC);

    /**
     * Compact timestamp such as 20200315T103000, with an optional offset written either as +01:00
     * or as +01 or Z.
     */
    private final static DateTimeFormatter BASIC_DATETIME_FMT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss[XXX][X]").withZone(ZoneOffset.UTC);

    private final static LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    /**
     * LocalDate cannot parse this string, so toAvroDate maps it to ZERO_AVRODATE and fromAvroDate
     * maps it back; the two constants must stay in step.
     */
    private static final String ZERO_ISODATE = "0000-00-00";

    private static final int ZERO_AVRODATE = -170999002;

    /**
     * Returns an avro date int value
     * @param iso8601 an iso8601 date
     * @return an int value (number of days since epoch)
     */
    public static int toAvroDate(String iso8601) {
        LocalDate ld = null;
        String dateStr = iso8601;
        // two-digit year: prepend the century
        if( dateStr.length() == 6 ) {
            dateStr = "20" + dateStr; //$NON-NLS-1$
        }
        // Length picks the format: 6 characters such as 200315 become 20200315 and are read as
        // yyyyMMdd, the zero sentinel is caught before any parsing, and anything else must be an
        // ISO date such as 2020-03-15.
        if (dateStr.length() == 8) {
            ld = LocalDate.parse(dateStr, BASIC_DATE_FMT);
        } else if (ZERO_ISODATE.equals(dateStr)){
            return ZERO_AVRODATE;
        } else {
            ld = LocalDate.parse(iso8601, ISO8601_DATE_FMT);
        }
        // Day difference from the epoch, negative for earlier dates: 1970-01-02 gives 1 and
        // 1969-12-31 gives -1.
        return (int) ChronoUnit.DAYS.between(EPOCH_DATE, ld);
    }

    /**
     * Returns an avro time-millis int value
     * @param iso8601 an iso8601 date
     * @return an int value (time in milliseconds from midnight)
     */
    public static int toAvroTimeMillis(String iso8601) {
        LocalTime lt = null;
        String timeStr = iso8601;
        // hours and minutes only: append the seconds
        if( timeStr.length() == 4 ) {
            timeStr += "00"; //$NON-NLS-1$ 
        }
        // A 4-character HHmm input has been padded, so 1230 becomes 123000 and is read as HHmmss;
        // other lengths go through the ISO parser, which also accepts fractions of a second.
        if (timeStr.length() == 6) {
            lt = LocalTime.parse(timeStr, BASIC_TIME_FMT);
        } else {
            lt = LocalTime.parse(timeStr, ISO8601_TIME_FMT);
        }
        // Nanoseconds are cut to whole milliseconds, so 12:30:00 yields 45,000,000.
        return (int) (lt.toNanoOfDay() / 1000000L);
    }

    /**
     * Returns an avro long timestamp-millis value
     * @param iso8601 an iso8601 timestamp
     * @return a long value (time in milliseconds from 1970-01-01T00:00:00.000)
     */
    public static long toAvroTimestampMillis(String iso8601) {
        // The zone is normalised before parsing: a trailing +0000 is rewritten as +00:00, then Z
        // is appended if no zone is present. The formatter choice looks at the raw input, so any
        // '-' selects the extended ISO parser and a purely compact value uses the basic one.
        OffsetDateTime dt = OffsetDateTime.parse(addMissingTimeZone(normalizeZeroTimeZone(iso8601)),
                iso8601.contains("-") ? ISO8601_DATETIME_FMT : BASIC_DATETIME_FMT);
        return dt.toInstant().toEpochMilli();
    }

    /**
     * Parses the ISO duration text through AvroDuration and wraps its bytes as a fixed value of
     * the given schema.
     */
    public static Object toAvroDuration(Schema schema, String iso8601) {
        AvroDuration d = AvroDuration.fromIsoDuration(iso8601);
        return AvroUtils.createFixed(schema, d.getBytes());
    }

    /**
     * Appends Z only when there is no Z, no '+', and no '-' beyond index 10; after a date such as
     * 2020-03-15, a '-' past that index can only start a negative offset. So 2020-03-15T10:00:00
     * gets Z, while 2020-03-15T10:00:00-05:00 is kept as is.
     */
    private static String addMissingTimeZone(String iso8601) {
        if (!iso8601.contains("Z") && !iso8601.contains("+")) {
            if( iso8601.lastIndexOf('-') > 10 ) {
                return iso8601;
            }
            return iso8601 + "Z";
        }
        return iso8601;
    }

    /**
     * Rewrites a trailing +0000 as +00:00 so the zero offset takes the colon form of extended
     * offsets.
     */
    private static String normalizeZeroTimeZone(String iso8601) {
        if (iso8601.endsWith("+0000")) {
            return iso8601.replace("+0000", "+00:00");
        }
        return iso8601;
    }

    public static String fromAvroDate(int avroDate) {
        // The sentinel is checked first because plusDays would otherwise turn it into an ordinary
        // date.
        if (avroDate == ZERO_AVRODATE) {
            return ZERO_ISODATE;
        }
        LocalDate ld = EPOCH_DATE.plusDays(avroDate);
        return ISO8601_DATE_FMT.format(ld);
    }

    public static String fromAvroTimeMillis(int avroTimeMillis) {
        // Milliseconds are widened to long before they are scaled to nanoseconds;
        // LocalTime.ofNanoOfDay throws DateTimeException for negative values or for values of a
        // full day or more.
        LocalTime lt = LocalTime.ofNanoOfDay(avroTimeMillis * 1_000_000L);
        return ISO8601_TIME_FMT.format(lt);
    }

    public static String fromAvroTimestampMillis(long avroTimeMillis) {
        OffsetDateTime dateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(avroTimeMillis), ZoneOffset.UTC);
        // The instant is shown at offset UTC, so the text ends in Z; fractional seconds appear
        // only when the millisecond part is nonzero.
        return DateTimeFormatter.ISO_DATE_TIME.format(dateTime);
    }

    /**
     * Inverse of toAvroDuration: rebuilds an AvroDuration from the fixed bytes and returns its
     * string form.
     */
    public static String fromAvroDuration(byte[] content) {
        AvroDuration d = AvroDuration.fromBytes(content);
        return d.toString();
    }

}
