/*
 * Converts EDI date, date-time and time text in fixed digit layouts to ISO-8601 strings and back,
 * using java.time formatters pinned to UTC. Each public entry point returns null for null input,
 * then hands off to a private switch on the format enum. That switch either parses or formats with
 * the matching formatter, and throws IllegalArgumentException for enum constants it does not
 * handle. The asLocalDateTime overloads fill in a missing year, month or date from the shared
 * CLOCK, which is read once from a system property when the class loads.
 */
package org.talend.transform.io.edi;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.talend.transform.io.edi.model.EdiDateElement;
import org.talend.transform.io.edi.model.EdiDateTimeElement;
import org.talend.transform.io.edi.model.EdiTimeElement;

public class EdiDateConverter {

    public static final String EDI_FIXED_CLOCK = "org.talend.transform.edi.fixed.clock";

    /**
     * Not final, so any code can replace it. Every "now" lookup in the asLocalDateTime overloads
     * reads whatever value it holds at that moment.
     */
    public static Clock CLOCK;

    static {
        String fixedClock = System.getProperty(EDI_FIXED_CLOCK);
        // The property must be an Instant.parse value such as an ISO instant ending in Z. A
        // malformed value throws during static initialization, and the class then cannot load.
        CLOCK = fixedClock == null ? Clock.systemUTC() : Clock.fixed(Instant.parse(fixedClock), ZoneOffset.UTC);
    }

    /**
     * Group 1 is the text before the first hyphen and group 2 is the optional text after it, so
     * "0101-0131" gives "0101" and "0131". A value with two hyphens does not match the whole
     * pattern.
     */
    public static final Pattern DATE_OR_RANGE_PATTERN = Pattern.compile("([^-]+)(?:-([^-]+))?");

    /**
     * ISO_LOCAL_DATE_TIME prints no zone, so the UTC override does not change the text produced
     * from a LocalDateTime.
     */
    public static final DateTimeFormatter ISO_LOCAL_DATE_TIME = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter ISO_LOCAL_DATE = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter ISO_LOCAL_TIME = DateTimeFormatter.ISO_LOCAL_TIME.withZone(ZoneOffset.UTC);

    // Dates

    public static final DateTimeFormatter CCYYMMDD_FORMATTER = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneOffset.UTC);

    /**
     * The two-digit week-based year is read against base 2000, so 00 to 99 maps to 2000 to 2099.
     * It is followed by a two-digit ISO week and a one-digit ISO day of week, where Monday is 1.
     */
    public static final DateTimeFormatter YYWWD_FORMATTER = new DateTimeFormatterBuilder()
            .appendValueReduced(WeekFields.ISO.weekBasedYear(), 2, 2, 2000)
            .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2).appendValue(WeekFields.ISO.dayOfWeek()).toFormatter()
            .withZone(ZoneOffset.UTC);

    /**
     * No day digit is present, so parsing defaults the day of week to 1 and the result lands on
     * the Monday of that ISO week.
     */
    public static final DateTimeFormatter YYWW_FORMATTER = new DateTimeFormatterBuilder()
            .appendValueReduced(WeekFields.ISO.weekBasedYear(), 2, 2, 2000)
            .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2).parseDefaulting(ChronoField.DAY_OF_WEEK, 1).toFormatter()
            .withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYWW_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(WeekFields.ISO.weekBasedYear(), 4).appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2)
            .parseDefaulting(ChronoField.DAY_OF_WEEK, 1).toFormatter().withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter WW_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2).parseDefaulting(ChronoField.DAY_OF_WEEK, 1).toFormatter()
            .withZone(ZoneOffset.UTC);

    /**
     * In ofPattern, "yy" is a reduced two-digit year with base 2000, so "99" parses as 2099, not
     * 1999. The same holds for every "yy" formatter below.
     */
    public static final DateTimeFormatter DDMMYY_FORMATTER = DateTimeFormatter.ofPattern("ddMMyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMYYYY_FORMATTER = DateTimeFormatter.ofPattern("MMyyyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYMM_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYY_FORMATTER = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MM_FORMATTER = DateTimeFormatter.ofPattern("MM").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMDDYYYY_FORMATTER = DateTimeFormatter.ofPattern("MMddyyyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter DD_FORMATTER = DateTimeFormatter.ofPattern("dd").withZone(ZoneOffset.UTC);

    //DateTime
    public static final DateTimeFormatter YYYYMMDDHHMM_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYMMDDHHMM_FORMATTER = DateTimeFormatter.ofPattern("yyMMddHHmm").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYYYMMDDHHMMSS_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYMMDDHHMMSS_FORMATTER = DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneOffset.UTC);

    //Varia
    public static final DateTimeFormatter YDDD_FORMATTER = DateTimeFormatter.ofPattern("uDDD").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMDD_FORMATTER = DateTimeFormatter.ofPattern("MMdd").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter DDD_FORMATTER = DateTimeFormatter.ofPattern("DDD").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMYY_FORMATTER = DateTimeFormatter.ofPattern("MMyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter DDMMYYHHMM_FORMATTER = DateTimeFormatter.ofPattern("ddMMyyHHmm").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter MMDDYY_FORMATTER = DateTimeFormatter.ofPattern("MMddyy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYDDD_FORMATTER = DateTimeFormatter.ofPattern("yyDDD").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YY_FORMATTER = DateTimeFormatter.ofPattern("yy").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYMM_FORMATTER = DateTimeFormatter.ofPattern("yyMM").withZone(ZoneOffset.UTC);

    /**
     * "LLL" is the short stand-alone month name in the JVM default locale, so parsing and output
     * differ between locales.
     */
    public static final DateTimeFormatter YYYYLLL_FORMATTER = DateTimeFormatter.ofPattern("yyyyLLL").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter YYMMDD_FORMATTER = DateTimeFormatter.ofPattern("yyMMdd").withZone(ZoneOffset.UTC);

    //Time
    public static final DateTimeFormatter HHMMSSDD_FORMATTER = DateTimeFormatter.ofPattern("HHmmssSS").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter HHMMSS_FORMATTER = DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC);

    public static final DateTimeFormatter HHMM_FORMATTER = DateTimeFormatter.ofPattern("HHmm").withZone(ZoneOffset.UTC);

    /**
     * A public, mutable HashMap keyed by upper-case three-letter English month names. Lookups are
     * case-sensitive, so "Jan" returns null.
     */
    public static final Map<String, String> MONTH_TO_NUM = new HashMap<>();

    static {
        MONTH_TO_NUM.put("JAN", "01");
        MONTH_TO_NUM.put("FEB", "02");
        MONTH_TO_NUM.put("MAR", "03");
        MONTH_TO_NUM.put("APR", "04");
        MONTH_TO_NUM.put("MAY", "05");
        MONTH_TO_NUM.put("JUN", "06");
        MONTH_TO_NUM.put("JUL", "07");
        MONTH_TO_NUM.put("AUG", "08");
        MONTH_TO_NUM.put("SEP", "09");
        MONTH_TO_NUM.put("OCT", "10");
        MONTH_TO_NUM.put("NOV", "11");
        MONTH_TO_NUM.put("DEC", "12");
    }

    /**
     * A null format fails in the switch with NullPointerException, and text that does not fit the
     * layout raises DateTimeParseException. Only a null raw value yields null.
     */
    public static String asISODateString(final String raw,
            final EdiDateElement.DateFormat format) {
        if (raw == null) {
            return null;
        }
        return asString(asLocalDate(raw, format));
    }

    /**
     * Inverse of asISODateString for the same two layouts: CCYYMMDD gives eight digits and YYMMDD
     * gives six.
     */
    public static String fromISODate(final LocalDate date,
            final EdiDateElement.DateFormat format) {
        if (date == null) {
            return null;
        }
        return fromLocalDate(date, format);
    }

    /**
     * ISO_LOCAL_DATE_TIME always prints seconds for a LocalDateTime, so a CCYYMMDDHHMM value
     * ending in "1430" yields a time part of "14:30:00".
     */
    public static String asISODateTimeString(final String raw,
            final EdiDateTimeElement.DateTimeFormat format) {
        if (raw == null) {
            return null;
        }
        return asString(asLocalDateTime(raw, format));
    }

    /**
     * The raw text is cut or zero-padded to the layout's width before parsing, so an empty string
     * under HHMM becomes "0000", which is midnight. Under HHMMSS, "1430" becomes "143000", which
     * gives "14:30:00".
     */
    public static String asISOTimeString(final String raw,
            final EdiTimeElement.TimeFormat format) {
        if (raw == null) {
            return null;
        }
        return asString(asLocalTime(raw, format));
    }

    /**
     * Nothing is padded on output. HHMM drops seconds and HHMMSS drops fractions, so 14:30:59
     * formats as "1430".
     */
    public static String fromISOTime(final LocalTime time,
            final EdiTimeElement.TimeFormat format) {
        if (time == null) {
            return null;
        }
        return fromLocalTime(time, format);
    }

    public static LocalDateTime asLocalDateTime(LocalDate localDate) {
        return localDate.atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(Year year) {
        // A bare year becomes 1 January at midnight.
        return year.atDay(1).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(YearMonth yearMonth) {
        return yearMonth.atDay(1).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(MonthDay monthDay) {
        // The year comes from CLOCK. Year.atMonthDay turns 29 February into 28 February in a
        // non-leap year instead of throwing.
        return Year.now(CLOCK).atMonthDay(monthDay).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(Month month) {
        return Year.now(CLOCK).atMonth(month).atDay(1).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(int dayOfMonth) {
        // Uses the current year and month from CLOCK. A day that the current month lacks, such as
        // 31 in a 30-day month, throws DateTimeException.
        return YearMonth.now(CLOCK).atDay(dayOfMonth).atStartOfDay();
    }

    public static LocalDateTime asLocalDateTime(LocalTime localTime) {
        // Takes today's date in CLOCK's zone, which is UTC for both the default clock and a fixed
        // clock.
        return LocalDateTime.of(LocalDate.now(CLOCK), localTime);
    }

    public static String asString(LocalDateTime dt) {
        return dt.format(ISO_LOCAL_DATE_TIME);
    }

    /**
     * Picked by overload resolution when asISODateString passes the LocalDate from asLocalDate, so
     * the output has no time part.
     */
    private static String asString(LocalDate d) {
        return d.format(ISO_LOCAL_DATE);
    }

    public static String asString(LocalTime t) {
        return t.format(ISO_LOCAL_TIME);
    }

    private static LocalDate asLocalDate(final String raw,
            final EdiDateElement.DateFormat fmt) {
        // Only CCYYMMDD and YYMMDD are parsed, and every other DateTimeFormat... DateFormat
        // constant reaches the IllegalArgumentException below.
        switch (fmt) {
            case CCYYMMDD:
                return LocalDate.parse(raw, CCYYMMDD_FORMATTER);
            case YYMMDD:
                return LocalDate.parse(raw, YYMMDD_FORMATTER);
            default:
                throw new IllegalArgumentException(
                        "Unsupported date format: " + fmt);
        }
    }

    private static String fromLocalDate(final LocalDate date,
            final EdiDateElement.DateFormat fmt) {
        switch (fmt) {
            case CCYYMMDD:
                return date.format(CCYYMMDD_FORMATTER);
            case YYMMDD:
                return date.format(YYMMDD_FORMATTER);
            default:
                throw new IllegalArgumentException(
                        "Unsupported date format: " + fmt);
        }
    }

    private static LocalDateTime asLocalDateTime(final String raw,
            final EdiDateTimeElement.DateTimeFormat fmt) {
        // Only the two century-year layouts are handled here, and any other DateTimeFormat
        // constant throws.
        switch (fmt) {
            case CCYYMMDDHHMM:
                return LocalDateTime.parse(raw, YYYYMMDDHHMM_FORMATTER);
            case CCYYMMDDHHMMSS:
                return LocalDateTime.parse(raw, YYYYMMDDHHMMSS_FORMATTER);
            default:
                throw new IllegalArgumentException(
                        "Unsupported datetime format: " + fmt);
        }
    }

    private static LocalTime asLocalTime(final String raw,
            final EdiTimeElement.TimeFormat fmt) {
        // Each formatter needs an exact width, so adjustToLen runs first. Missing trailing digits
        // become zeros and extra digits are dropped.
        switch (fmt) {
            case HHMMSSDD:
                return LocalTime.parse(adjustToLen(raw, 8),
                        HHMMSSDD_FORMATTER);
            case HHMMSS:
                return LocalTime.parse(adjustToLen(raw, 6), HHMMSS_FORMATTER);
            case HHMM:
                return LocalTime.parse(adjustToLen(raw, 4), HHMM_FORMATTER);
            default:
                throw new IllegalArgumentException(
                        "Unsupported time format: " + fmt);
        }
    }

    private static String fromLocalTime(final LocalTime time,
            final EdiTimeElement.TimeFormat fmt) {
        switch (fmt) {
            case HHMMSSDD:
                return time.format(HHMMSSDD_FORMATTER);
            case HHMMSS:
                return time.format(HHMMSS_FORMATTER);
            case HHMM:
                return time.format(HHMM_FORMATTER);
            default:
                throw new IllegalArgumentException(
                        "Unsupported time format: " + fmt);
        }
    }

    // Truncates, or right-pads with '0', so the value has exactly len characters
    private static String adjustToLen(final String src, final int len) {
        if (src.length() == len) {
            return src;
        }
        if (src.length() > len) {
            // Keeps the leading characters, so "143059" adjusted to 4 becomes "1430" and the
            // seconds are lost.
            return src.substring(0, len);
        }
        // Pads on the right, so "12" adjusted to 4 becomes "1200", which parses as 12:00, not
        // 00:12.
        StringBuilder writer = new StringBuilder();
        writer.append(src);
        for (int i = src.length(); i < len; i++) {
            writer.append('0');
        }
        return writer.toString();
    }

}
