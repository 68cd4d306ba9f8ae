/*
 * Turns date, time and date-time values into text and back, using short layout codes such as
 * "CCYYMMDD", "YYWW" or "HHMMSS" and ISO-8601 when no code is given. Layout codes are mapped to
 * formatters by getDateFormatterOrParser, getTimeFormatterParser and getDateTimeFormatterParser;
 * the last one tries its own codes first, then the date codes, then the time codes. The format
 * methods normalise the input Temporal before formatting, and the parse methods try plain ISO text
 * before the code's formatter. Both sides share the static formatters below, whose two-digit year
 * window is fixed once, when the class is initialised, from the current date.
 */
package org.talend.transform.common.datetime;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoLocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

public class DateTimeFormats {

    /**
     * Parse default for month when a layout has no month field, so the parsed value lands on
     * January.
     */
    public static final long FIRST_MONTH_OF_YEAR = 1;

    public static final long FIRST_DAY = 1;

    public static final int FIRST_HALF = 1;

    public static final int SECOND_HALF = 2;

    static final int HALF_YEAR_UNIT = 6;

    static final int QUARTER_YEAR_UNIT = 3;

    static final int DAYS_IN_WEEK_UNIT = 7;

    static final int TEN_DAYS_UNIT = 10;

    static final int HALF_MONTH_UNIT = 15;

    /**
     * Years taken off today's date to get the start of the two-digit year window;
     * getMaximumYearForCurrentCentury uses the same value.
     */
    private static final int START_YEAR_SUBTRAHEND = 80;

    /**
     * Two digits are read into the 100-year window that starts at the year of getBaseDate(). If
     * the current year is 2030, the window is 1950 to 2049, so "49" parses as 2049 and "50" as
     * 1950. The base is read once, when the class initialises, so the window does not move while
     * the class stays loaded.
     */
    private static final DateTimeFormatter YY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValueReduced(ChronoField.YEAR, 2, 2, getBaseDate()).toFormatter();

    /**
     * Two digits go into the custom CENTURY field, with month and day defaulted to 1 inside an
     * optional section. Only the four listed fields take part in resolving.
     */
    static final DateTimeFormatter CC_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(CustomTemporalField.CENTURY, 2)
            .optionalStart()
            .parseDefaulting(ChronoField.MONTH_OF_YEAR, FIRST_MONTH_OF_YEAR)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, FIRST_DAY)
            .optionalEnd()
            .toFormatter() //
            .withResolverFields(CustomTemporalField.CENTURY, ChronoField.YEAR, ChronoField.MONTH_OF_YEAR,
                    ChronoField.DAY_OF_MONTH);

    /**
     * Exactly four digits with no sign; every composite layout below that has "CCYY" reuses this
     * block.
     */
    private static final DateTimeFormatter CCYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 4, 4, SignStyle.NOT_NEGATIVE).toFormatter();

    /**
     * Two fixed digits each for month and day, so "0305" is month 3, day 5; it is also appended
     * inside other layouts.
     */
    private static final DateTimeFormatter MMDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2).toFormatter();

    /**
     * Composite layouts append earlier formatters, so each must be declared after the ones it
     * uses; every "YY" part shares the same window as YY_DATE_FORMATTER.
     */
    private static final DateTimeFormatter YYMM_DATE_FORMATTER = new DateTimeFormatterBuilder().append(YY_DATE_FORMATTER)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2).toFormatter();

    private static final DateTimeFormatter MMYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.MONTH_OF_YEAR, 2).append(YY_DATE_FORMATTER).toFormatter();

    private static final DateTimeFormatter YYMMDD_DATE_FORMATTER = new DateTimeFormatterBuilder().append(YY_DATE_FORMATTER)
            .append(MMDD_DATE_FORMATTER).toFormatter();

    private static final DateTimeFormatter MMDDYY_DATE_FORMATTER = new DateTimeFormatterBuilder().append(MMDD_DATE_FORMATTER)
            .append(YY_DATE_FORMATTER).toFormatter();

    private static final DateTimeFormatter MMDDCCYY_DATE_FORMATTER = new DateTimeFormatterBuilder().append(MMDD_DATE_FORMATTER)
            .append(CCYY_DATE_FORMATTER).toFormatter();

    private static final DateTimeFormatter DDMMYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.DAY_OF_MONTH, 2).append(MMYY_DATE_FORMATTER).toFormatter();

    private static final DateTimeFormatter DDMMCCYY_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.DAY_OF_MONTH, 2).appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .append(CCYY_DATE_FORMATTER).toFormatter();

    /**
     * Year, a literal hyphen and a two-digit month, with the day defaulted to 1, so "2024-03"
     * parses as the first of March 2024.
     */
    private static final DateTimeFormatter CCYY_MM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER).appendLiteral('-').appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, FIRST_DAY).toFormatter();

    /**
     * The quarter digit plus a day of quarter defaulted to 1 resolves to the quarter's first day:
     * "20243" gives quarter 3 of 2024, which is 2024-07-01.
     */
    private static final DateTimeFormatter CCYYQ_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .appendValue(IsoFields.QUARTER_OF_YEAR, 1)
            .parseDefaulting(IsoFields.DAY_OF_QUARTER, FIRST_DAY)
            .toFormatter()
            .withResolverFields(ChronoField.YEAR, IsoFields.QUARTER_OF_YEAR, IsoFields.DAY_OF_QUARTER);

    private static final DateTimeFormatter CCYYMM_DATE_FORMATTER = new DateTimeFormatterBuilder().append(CCYY_DATE_FORMATTER)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2).toFormatter();

    private static final DateTimeFormatter CCYYMMDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER).appendValue(ChronoField.DAY_OF_MONTH, 2).toFormatter();

    /**
     * The month is a short name in the formatter's default locale, matched case-insensitively.
     * There is no day default here; CCYYMMM_DATE_PARSER adds it.
     */
    private static final DateTimeFormatter CCYYMMM_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER).parseCaseInsensitive().appendText(ChronoField.MONTH_OF_YEAR, TextStyle.SHORT)
            .toFormatter();

    /**
     * The day defaults to 1, so "mar2024" parses to the first of March 2024 when the locale's
     * short month names are English.
     */
    private static final DateTimeFormatter MMMCCYY_DATE_FORMATTER = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendText(ChronoField.MONTH_OF_YEAR, TextStyle.SHORT).append(CCYY_DATE_FORMATTER)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();

    /**
     * A two-digit year from the shared window, then a short month name matched without regard to
     * case, then a two-digit day.
     */
    private static final DateTimeFormatter YYMMMDD_DATE_FORMATTER = new DateTimeFormatterBuilder().append(YY_DATE_FORMATTER)
            .parseCaseInsensitive().appendText(ChronoField.MONTH_OF_YEAR, TextStyle.SHORT)
            .appendValue(ChronoField.DAY_OF_MONTH, 2).toFormatter();

    /**
     * The week-based year may take 4 to 10 digits, but adjacent-value parsing keeps the last two
     * digits for the week. "202405" is week 5 of week-based year 2024, and the day of week
     * defaults to 1 (Monday).
     */
    private static final DateTimeFormatter CCYYWW_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(IsoFields.WEEK_BASED_YEAR, 4, 10, SignStyle.NOT_NEGATIVE)
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2).parseDefaulting(ChronoField.DAY_OF_WEEK, 1)
            .toFormatter().withResolverFields(IsoFields.WEEK_BASED_YEAR, IsoFields.WEEK_OF_WEEK_BASED_YEAR,
                    ChronoField.DAY_OF_WEEK);

    /**
     * Same as CCYYWW, but the two-digit week-based year is placed in the window from
     * getBaseDate().
     */
    private static final DateTimeFormatter YYWW_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValueReduced(IsoFields.WEEK_BASED_YEAR, 2, 2, getBaseDate())
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2).parseDefaulting(ChronoField.DAY_OF_WEEK, 1)
            .toFormatter().withResolverFields(IsoFields.WEEK_BASED_YEAR, IsoFields.WEEK_OF_WEEK_BASED_YEAR,
                    ChronoField.DAY_OF_WEEK);

    /**
     * The trailing digit is the ISO day of week (1 is Monday), so "24053" means Wednesday of week
     * 5 in the windowed week-based year.
     */
    private static final DateTimeFormatter YYWWD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValueReduced(IsoFields.WEEK_BASED_YEAR, 2, 2, getBaseDate())
            .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2).appendValue(ChronoField.DAY_OF_WEEK, 1).toFormatter()
            .withResolverFields(IsoFields.WEEK_BASED_YEAR, IsoFields.WEEK_OF_WEEK_BASED_YEAR, ChronoField.DAY_OF_WEEK);

    /**
     * A three-digit day of year after the windowed year: "24060" is day 60 of that year.
     */
    private static final DateTimeFormatter YYDDD_DATE_FORMATTER = new DateTimeFormatterBuilder().append(YY_DATE_FORMATTER)
            .appendValue(ChronoField.DAY_OF_YEAR, 3).toFormatter();

    /**
     * The aligned week digit plus an aligned day defaulted to 1 gives day (week - 1) * 7 + 1:
     * "2024032" is week 2 of March 2024, which is 2024-03-08.
     */
    private static final DateTimeFormatter CCYYMMW_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER).appendValue(ChronoField.ALIGNED_WEEK_OF_MONTH, 1)
            .parseDefaulting(ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH, 1)
            .toFormatter()
            .withResolverFields(ChronoField.YEAR, ChronoField.MONTH_OF_YEAR, ChronoField.ALIGNED_WEEK_OF_MONTH,
                    ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH);

    /**
     * The half-year digit is read into the custom HALF_OF_YEAR field with the day defaulted to 1.
     * Resolving uses only the year, that field and the day.
     */
    private static final DateTimeFormatter YYS_DATE_FORMATTER = new DateTimeFormatterBuilder().append(YY_DATE_FORMATTER)
            .appendValue(CustomTemporalField.HALF_OF_YEAR, 1)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
            .toFormatter()
            .withResolverFields(ChronoField.YEAR, CustomTemporalField.HALF_OF_YEAR, ChronoField.DAY_OF_MONTH);

    private static final DateTimeFormatter CCYYS_DATE_FORMATTER = new DateTimeFormatterBuilder().append(CCYY_DATE_FORMATTER)
            .appendValue(CustomTemporalField.HALF_OF_YEAR, 1)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.HALF_OF_YEAR, ChronoField.YEAR, ChronoField.DAY_OF_MONTH);

    /**
     * Unlike CCYYS, no day default is set here. DAY_OF_MONTH appears only in the resolver field
     * list, next to the custom HALF_OF_MONTH value.
     */
    private static final DateTimeFormatter CCYYMMB_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER)
            .appendValue(CustomTemporalField.HALF_OF_MONTH, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.HALF_OF_MONTH, ChronoField.YEAR, ChronoField.MONTH_OF_YEAR,
                    ChronoField.DAY_OF_MONTH);

    /**
     * Reads one digit into the custom TEN_DAYS field after year and month; it has the same
     * resolver setup as CCYYMMB.
     */
    private static final DateTimeFormatter CCYYMMA_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER)
            .appendValue(CustomTemporalField.TEN_DAYS, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.TEN_DAYS, ChronoField.YEAR, ChronoField.MONTH_OF_YEAR,
                    ChronoField.DAY_OF_MONTH);

    private static final DateTimeFormatter YYMMA_DATE_FORMATTER = new DateTimeFormatterBuilder().append(YYMM_DATE_FORMATTER)
            .appendValue(CustomTemporalField.TEN_DAYS, 1)
            .toFormatter()
            .withResolverFields(CustomTemporalField.TEN_DAYS, ChronoField.YEAR, ChronoField.MONTH_OF_YEAR,
                    ChronoField.DAY_OF_MONTH);

    /**
     * Reads a one-digit custom SINGLE_YEAR value and a three-digit day of year. Only those two
     * fields resolve.
     */
    private static final DateTimeFormatter YDDD_DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(CustomTemporalField.SINGLE_YEAR, 1)
            .appendValue(ChronoField.DAY_OF_YEAR, 3)
            .toFormatter()
            .withResolverFields(CustomTemporalField.SINGLE_YEAR, ChronoField.DAY_OF_YEAR);

    /**
     * The *_PARSER variants add month and day defaults so that partial input such as "2024" still
     * resolves to a LocalDate. They are picked only when parser defaults are requested, and their
     * formatted output is the same as the plain formatter's.
     */
    private static final DateTimeFormatter CCYY_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(CCYY_DATE_FORMATTER)
            .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();

    private static final DateTimeFormatter CCYYMM_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(CCYYMM_DATE_FORMATTER).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();

    private static final DateTimeFormatter CCYYMMM_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(CCYYMMM_DATE_FORMATTER).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();

    private static final DateTimeFormatter YY_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(YY_DATE_FORMATTER)
            .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();

    private static final DateTimeFormatter YYMM_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(YYMM_DATE_FORMATTER).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();

    private static final DateTimeFormatter MMYY_DATE_PARSER = new DateTimeFormatterBuilder()
            .append(MMYY_DATE_FORMATTER).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();

    /**
     * Seconds default to 0 so that "0930" resolves to 09:30:00.
     */
    private static final DateTimeFormatter HHMM_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter();

    private static final DateTimeFormatter HHMMSS_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2).toFormatter();

    /**
     * After HHMMSS come an optional fraction of 0 to 9 digits with no decimal point and an
     * optional "+HH:MM" offset, with "Z" for zero. Lenient mode covers these trailing parts.
     * 09:30:15.5 formats as "0930155"; a zero fraction prints nothing.
     */
    private static final DateTimeFormatter HHMMSSDD_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(HHMMSS_TIME_FORMATTER).parseLenient().optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, false).optionalEnd().optionalStart().appendOffset("+HH:MM", "Z")
            .optionalEnd().toFormatter();

    /**
     * The first four digits are minutes since midnight, so "072030" is minute 720 plus 30 seconds,
     * 12:00:30.
     */
    private static final DateTimeFormatter MMMMSS_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.MINUTE_OF_DAY, 4)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2, 10, SignStyle.NEVER)
            .toFormatter();

    private static final DateTimeFormatter CCYYMMDDHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMMDD_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    /**
     * Offset without a colon; a zero offset is written as "+0000" rather than "Z".
     */
    private static final DateTimeFormatter ZHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendOffset("+HHMM", "+0000").toFormatter();

    /**
     * The offset is optional, so both "202403051430" and "202403051430+0100" parse.
     */
    private static final DateTimeFormatter CCYYMMDDHHMMZHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMMDDHHMM_DATETIME_FORMATTER).appendOptional(ZHHMM_DATETIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter CCYYMMDDTHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMMDD_DATE_FORMATTER).appendLiteral('T').append(HHMM_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter CCYYMMDDHHMMSS_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(CCYYMMDD_DATE_FORMATTER).append(HHMMSS_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter YYMMDDHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(YYMMDD_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter YYMMDDHHMMSS_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(YYMMDD_DATE_FORMATTER).append(HHMMSS_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter DDMMYYHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(DDMMYY_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    private static final DateTimeFormatter DDMMCCYYHHMM_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(DDMMCCYY_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();

    /**
     * ISO time with defaults for any missing hour, minute or second. getTimeFormatterParser
     * returns it for null or unknown codes, and getDateTimeFormatterParser detects that by
     * identity.
     */
    private static final DateTimeFormatter DEFAULT_ISO_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_TIME).parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter();

    /**
     * ISO date-time with offset or zone, defaulting missing time fields to zero; it is the final
     * fallback for formatting and parsing date-times.
     */
    private static final DateTimeFormatter DEFAULT_ISO_DATETIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_DATE_TIME).parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .parseDefaulting(ChronoField.NANO_OF_SECOND, 0).toFormatter();

    /**
     * Case-insensitive, with an optional ISO date, an optional 'T' and an optional ISO time. It is
     * used only when no layout code is given and parser defaults are requested.
     */
    private static final DateTimeFormatter DEFAULT_ISO_DATETIME_PARSER = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendOptional(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T').optionalEnd()
            .appendOptional(DEFAULT_ISO_TIME_FORMATTER).toFormatter();

    /**
     * Returned by the format methods when there is nothing to format.
     */
    private static final String NO_OUTPUT = "";

    /**
     * Reads the system clock in the default time zone. getBaseDate, every current-year default and
     * the missing-date default in parseDateTime all depend on it.
     */
    public static LocalDate getCurrentDate() {
        return LocalDate.now();
    }

    public static long getCurrentYear() {
        return LocalDate.now().getLong(ChronoField.YEAR);
    }

    public static long getCurrentMonthOfYear() {
        return LocalDate.now().getLong(ChronoField.MONTH_OF_YEAR);
    }

    /**
     * Integer division drops the last two digits: 2024 gives 20.
     */
    public static long getCurrentCentury() {
        return getCurrentYear() / 100;
    }

    /**
     * Integer division drops the last digit: 2024 gives 202.
     */
    public static long getCurrentDecade() {
        return getCurrentYear() / 10;
    }

    /**
     * The create_* builders run on every call, so their year and month defaults follow the date at
     * call time, unlike the static formatters. "15" parses as the 15th of the current month and
     * year.
     */
    private static DateTimeFormatter create_DD_DateFormater() {
        return new DateTimeFormatterBuilder().parseDefaulting(ChronoField.YEAR, getCurrentYear())
                .parseDefaulting(ChronoField.MONTH_OF_YEAR, getCurrentMonthOfYear())
                .appendValue(ChronoField.DAY_OF_MONTH, 2).toFormatter();
    }

    /**
     * The three-digit day of year is taken in the current calendar year, so "060" is day 60 of
     * this year.
     */
    private static DateTimeFormatter create_DDD_DateFormater() {
        return new DateTimeFormatterBuilder().parseDefaulting(ChronoField.YEAR, getCurrentYear())
                .appendValue(ChronoField.DAY_OF_YEAR, 3).toFormatter();
    }

    /**
     * The current calendar year is used as the week-based year, and the day of week defaults to
     * Monday.
     */
    private static DateTimeFormatter create_WW_DateFormater() {
        return new DateTimeFormatterBuilder().parseDefaulting(IsoFields.WEEK_BASED_YEAR, getCurrentYear())
                .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2).parseDefaulting(ChronoField.DAY_OF_WEEK, 1)
                .toFormatter();
    }

    /**
     * The month is taken in the current year, and the day defaults to 1.
     */
    private static DateTimeFormatter create_MM_DateFormater() {
        return new DateTimeFormatterBuilder().parseDefaulting(ChronoField.YEAR, getCurrentYear())
                .appendValue(ChronoField.MONTH_OF_YEAR, 2).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();
    }

    /**
     * The short month name is matched case-insensitively in the default locale, placed in the
     * current year, with the day set to 1.
     */
    private static DateTimeFormatter create_MMM_DateFormatter() {
        return new DateTimeFormatterBuilder().parseDefaulting(ChronoField.YEAR, getCurrentYear()).parseCaseInsensitive()
                .appendText(ChronoField.MONTH_OF_YEAR, TextStyle.SHORT).parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();
    }

    /**
     * MMDD with the current year added, so "0305" parses to March 5 of this year.
     */
    private static DateTimeFormatter create_MMDD_DateParser() {
        return new DateTimeFormatterBuilder().append(MMDD_DATE_FORMATTER)
                .parseDefaulting(ChronoField.YEAR, getCurrentYear()).toFormatter();
    }

    /**
     * The year default sits inside an optional section; month, day, hour and minute all come from
     * the input.
     */
    private static DateTimeFormatter create_MMDDHHMM_DateTimeFormatter() {
        return new DateTimeFormatterBuilder().optionalStart().parseDefaulting(ChronoField.YEAR, getCurrentYear())
                .optionalEnd().append(MMDD_DATE_FORMATTER).append(HHMM_TIME_FORMATTER).toFormatter();
    }

    /**
     * Day, hour and minute come from the input; year and month default to the current ones. It
     * appends a freshly built DD formatter, so its defaults are read at call time as well.
     */
    private static final DateTimeFormatter create_DDHHMM_DateTimeFormatter() {
        return new DateTimeFormatterBuilder().optionalStart().parseDefaulting(ChronoField.YEAR, getCurrentYear())
                .parseDefaulting(ChronoField.MONTH_OF_YEAR, getCurrentMonthOfYear()).optionalEnd()
                .append(create_DD_DateFormater()).append(HHMM_TIME_FORMATTER).toFormatter();
    }

    /**
     * A null or unrecognised code gives ISO_LOCAL_DATE. Codes CC through YDDD map to fixed or
     * freshly built formatters, and withParserDefaults matters only for CCYY, CCYYMM, CCYYMMM,
     * MMDD, MMYY, YY and YYMM.
     */
    public static DateTimeFormatter getDateFormatterOrParser(String dataFormat, boolean withParserDefaults) {
        if (dataFormat == null) {
            return DateTimeFormatter.ISO_LOCAL_DATE;
        }

        switch (dataFormat) {
        case "CC":
            return CC_DATE_FORMATTER;
        case "CCYY":
            return withParserDefaults ? CCYY_DATE_PARSER : CCYY_DATE_FORMATTER;
        case "CCYY_MM":
            return CCYY_MM_DATE_FORMATTER;
        case "CCYYQ":
            return CCYYQ_DATE_FORMATTER;
        case "CCYYS":
            return CCYYS_DATE_FORMATTER;
        case "CCYYMM":
            return withParserDefaults ? CCYYMM_DATE_PARSER : CCYYMM_DATE_FORMATTER;
        case "CCYYMMB":
            return CCYYMMB_DATE_FORMATTER;
        case "CCYYMMW":
            return CCYYMMW_DATE_FORMATTER;
        case "CCYYMMM":
            return withParserDefaults ? CCYYMMM_DATE_PARSER : CCYYMMM_DATE_FORMATTER;
        case "CCYYMMA":
            return CCYYMMA_DATE_FORMATTER;
        case "CCYYMMDD":
            return CCYYMMDD_DATE_FORMATTER;
        case "CCYYWW":
            return CCYYWW_DATE_FORMATTER;
        case "DD":
            return create_DD_DateFormater();
        case "DDD":
            return create_DDD_DateFormater();
        case "DDMMYY":
            return DDMMYY_DATE_FORMATTER;
        case "DDMMCCYY":
            return DDMMCCYY_DATE_FORMATTER;
        case "MM":
            return create_MM_DateFormater();
        case "MMM":
            return create_MMM_DateFormatter();
        case "MMDD":
            return withParserDefaults ? create_MMDD_DateParser() : MMDD_DATE_FORMATTER;
        case "MMDDCCYY":
            return MMDDCCYY_DATE_FORMATTER;
        case "MMDDYY":
            return MMDDYY_DATE_FORMATTER;
        case "MMYY":
            return withParserDefaults ? MMYY_DATE_PARSER : MMYY_DATE_FORMATTER;
        case "MMMCCYY":
            return MMMCCYY_DATE_FORMATTER;
        case "WW":
            return create_WW_DateFormater();
        case "YY":
            return withParserDefaults ? YY_DATE_PARSER : YY_DATE_FORMATTER;
        case "YYMM":
            return withParserDefaults ? YYMM_DATE_PARSER : YYMM_DATE_FORMATTER;
        case "YYMMMDD":
            return YYMMMDD_DATE_FORMATTER;
        case "YYMMDD":
            return YYMMDD_DATE_FORMATTER;
        case "YYDDD":
            return YYDDD_DATE_FORMATTER;
        case "YYS":
            return YYS_DATE_FORMATTER;
        case "YYMMA":
            return YYMMA_DATE_FORMATTER;
        case "YYWW":
            return YYWW_DATE_FORMATTER;
        case "YYWWD":
            return YYWWD_DATE_FORMATTER;
        case "YDDD":
            return YDDD_DATE_FORMATTER;
        // getDateTimeFormatterParser compares against this exact instance to tell that the code
        // was not a date code.
        default:
            return DateTimeFormatter.ISO_LOCAL_DATE;
        }
    }

    /**
     * parserLen chooses among the shorter layouts of a longer code. With "HHMMSSDD", length 4
     * gives HHMM, 6 gives HHMMSS and any other length gives the full layout with fraction and
     * offset.
     */
    private static DateTimeFormatter getTimeFormatterParser(String dataFormat, int parserLen) {
        if (dataFormat == null) {
            return DEFAULT_ISO_TIME_FORMATTER;
        }

        switch (dataFormat) {
        case "HHMM":
            return HHMM_TIME_FORMATTER;
        case "HHMMSS":
            // A four-character value under "HHMMSS" is read as hours and minutes only.
            return parserLen == 4 ? HHMM_TIME_FORMATTER : HHMMSS_TIME_FORMATTER;
        case "HHMMSSDD":
            if (parserLen == 4) {
                return HHMM_TIME_FORMATTER;
            } else if (parserLen == 6) {
                return HHMMSS_TIME_FORMATTER;
            } else {
                return HHMMSSDD_TIME_FORMATTER;
            }
        // Length is not considered for this code.
        case "MMMMSS":
            return MMMMSS_TIME_FORMATTER;
        // Returned as a marker instance; getDateTimeFormatterParser checks for it by identity.
        default:
            return DEFAULT_ISO_TIME_FORMATTER;
        }
    }

    /**
     * The resolution cascade runs through its own date-time codes, then the date codes, then the
     * time codes. If none match, createDefaultFormatter decides between the ISO date-time
     * formatter and null.
     */
    public static DateTimeFormatter getDateTimeFormatterParser(String dataFormat, boolean withParserDefaults,
            boolean createDefaultFormatter) {

        // Without a code, parsing gets the optional-part ISO parser and formatting gets the ISO
        // date-time formatter.
        if (dataFormat == null) {
            return withParserDefaults ? DEFAULT_ISO_DATETIME_PARSER : DEFAULT_ISO_DATETIME_FORMATTER;
        }

        switch (dataFormat) {
        case "DDHHMM":
            return create_DDHHMM_DateTimeFormatter();
        case "MMDDHHMM":
            return create_MMDDHHMM_DateTimeFormatter();
        case "CCYYMMDDHHMM":
            return CCYYMMDDHHMM_DATETIME_FORMATTER;
        case "CCYYMMDDHHMMSS":
            return CCYYMMDDHHMMSS_DATETIME_FORMATTER;
        case "CCYYMMDDTHHMM":
            return CCYYMMDDTHHMM_DATETIME_FORMATTER;
        case "YYMMDDHHMM":
            return YYMMDDHHMM_DATETIME_FORMATTER;
        case "YYMMDDHHMMSS":
            return YYMMDDHHMMSS_DATETIME_FORMATTER;
        case "DDMMYYHHMM":
            return DDMMYYHHMM_DATETIME_FORMATTER;
        case "DDMMCCYYHHMM":
            return DDMMCCYYHHMM_DATETIME_FORMATTER;
        case "CCYYMMDDHHMMZHHMM":
            return CCYYMMDDHHMMZHHMM_DATETIME_FORMATTER;
        // Codes not listed fall through to the date and time lookups below.
        default:
        }

        // try with date formater
        DateTimeFormatter dateDtFormatter = getDateFormatterOrParser(dataFormat, withParserDefaults);

        // DateTimeFormatter uses identity for equals, so this only tests whether the date lookup
        // returned its ISO_LOCAL_DATE fallback object.
        if ((dateDtFormatter != null && !DateTimeFormatter.ISO_LOCAL_DATE.equals(dateDtFormatter))) {
            return dateDtFormatter;
        }

        // try with time formater
        DateTimeFormatter timeDtFormatter = getTimeFormatterParser(dataFormat, 8);
        // A length of 8 selects the full layout for "HHMMSSDD". As above, a match is detected by
        // comparing against the fallback instance.
        if (timeDtFormatter != null && !DEFAULT_ISO_TIME_FORMATTER.equals(timeDtFormatter)) {
            return timeDtFormatter;
        }

        // Callers that pass false get null for unknown codes.
        return createDefaultFormatter ? DEFAULT_ISO_DATETIME_FORMATTER : null;
    }

    /**
     * Without a layout code, the date is written as ISO yyyy-MM-dd.
     */
    public static String formatDate(Temporal temporal) {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(temporal);
    }

    /**
     * Without a layout code, the time is written in ISO form, with its offset when the value has
     * one.
     */
    public static String formatTime(Temporal temporal) {
        return DateTimeFormatter.ISO_TIME.format(temporal);
    }

    /**
     * Uses the ISO date-time formatter, so an offset or zone in the value is written after the
     * time.
     */
    public static String formatDateTime(Temporal temporal) {
        return DEFAULT_ISO_DATETIME_FORMATTER.format(temporal);
    }

    /**
     * The output is upper-cased so that short month names match the upper-case layouts, for
     * example "Mar" becomes "MAR".
     */
    public static String formatDate(String dataFormat, Temporal temporal) {
        DateTimeFormatter dtf = getDateFormatterOrParser(dataFormat, false);
        String formattedDate = dtf.format(temporal);
        return formattedDate != null ? formattedDate.toUpperCase() : DateTimeFormats.NO_OUTPUT;
    }

    /**
     * The width of the layout follows the value itself, so formatting under "HHMMSSDD" drops zero
     * parts. Values with no time of day give NO_OUTPUT.
     */
    public static String formatTime(String dataFormat, Temporal temporal) {
        LocalTime localTime = temporal.query(TemporalQueries.localTime());
        if (localTime == null) {
            return DateTimeFormats.NO_OUTPUT;
        }

        ZoneOffset offset = temporal.query(TemporalQueries.offset());
        // An offset forces the full layout. Otherwise zero seconds and nanos give 4, zero nanos
        // give 6, and anything else gives 8. For "HHMMSSDD": 09:30:00 becomes "0930", 09:30:15
        // becomes "093015", and 09:30+01:00 becomes "093000+01:00".
        int formatterLen = (offset != null) ? 8
                : ((localTime.getSecond() == 0 && localTime.getNano() == 0) ? 4
                        : ((localTime.getNano() == 0 && offset == null) ? 6 : 8));

        DateTimeFormatter dtf = getTimeFormatterParser(dataFormat, formatterLen);
        return dtf.format(temporal);
    }

    /**
     * Rebuilds the value as a LocalDateTime or OffsetDateTime before choosing the formatter, so
     * the date, time and date-time codes all accept it.
     */
    public static String formatDateTime(String dataFormat, Temporal temporal) {

        if (temporal == null) {
            return DateTimeFormats.NO_OUTPUT;
        }

        LocalDate localDate = temporal.query(TemporalQueries.localDate());
        LocalTime localTime = temporal.query(TemporalQueries.localTime());

        // A time with no date is rejected, a date with no time is treated as midnight, and a value
        // with neither gives NO_OUTPUT.
        if (localDate == null && localTime != null) {
            throw new IllegalArgumentException("No date specified: " + temporal);
        } else if (localTime == null && localDate != null) {
            localTime = LocalTime.MIDNIGHT;
        } else if (localTime == null && localDate == null) {
            return DateTimeFormats.NO_OUTPUT;
        }

        ZoneOffset offset = temporal.query(TemporalQueries.offset());
        // The offset is kept only when the source carries one.
        Temporal inputDtToFormat = (offset == null) ? LocalDateTime.of(localDate, localTime)
                : OffsetDateTime.of(localDate, localTime, offset);

        // these formats are written in UTC
        if ("MMDDHHMM".equals(dataFormat) || "DDHHMM".equals(dataFormat)) {
            // The instant is moved to UTC and the offset is dropped: 2024-03-05T01:30+02:00 under
            // "DDHHMM" becomes 2024-03-04T23:30, written as "042330".
            inputDtToFormat = inputDtToFormat instanceof OffsetDateTime
                    ? ((OffsetDateTime) inputDtToFormat).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
                    : inputDtToFormat;
        }

        // Passing true means unknown codes still get the ISO date-time formatter instead of null.
        DateTimeFormatter dtf = getDateTimeFormatterParser(dataFormat, false, true);
        return dtf.format(inputDtToFormat);
    }

    /**
     * The input goes through the format-independent fixer first, then only ISO yyyy-MM-dd is
     * accepted; anything else throws DateTimeParseException.
     */
    public static LocalDate parseDate(String dateStr) {
        final String inputDateStr = DateTimeInputFixers.fixDate(null, dateStr);
        return DateTimeFormatter.ISO_LOCAL_DATE.parse(inputDateStr, TemporalQueries.localDate());
    }

    public static Temporal parseTime(String timeStr) {
        return parseTime(null, timeStr);
    }

    public static Temporal parseDateTime(String dateTimeStr) {
        return parseDateTime(null, dateTimeStr);
    }

    /**
     * Plain ISO dates are accepted under any code. Other input is fixed for the given code and
     * parsed with the parser-default variant, so partial layouts still resolve to a LocalDate.
     */
    public static LocalDate parseDate(String dataFormat, String dateStr) {
        LocalDate localDate = parseIfIsoDateString(dateStr);
        if (localDate != null) {
            return localDate;
        }

        DateTimeFormatter dtf = getDateFormatterOrParser(dataFormat, true);
        final String inputDateStr = DateTimeInputFixers.fixDate(dataFormat, dateStr);
        return dtf.parse(inputDateStr, TemporalQueries.localDate());
    }

    /**
     * Plain ISO times are tried first and come back as OffsetTime or LocalTime. Otherwise the
     * code's fixer runs, and the length of the fixed string selects the layout.
     */
    public static Temporal parseTime(String dataFormat, String timeStr) {
        Temporal timeTemporal = parseIfIsoTimeString(timeStr);
        if (timeTemporal != null) {
            return timeTemporal;
        }

        final String inputTimeStr = DateTimeInputFixers.fixTime(dataFormat, timeStr);
        DateTimeFormatter dtf = getTimeFormatterParser(dataFormat, inputTimeStr.length());
        final TemporalAccessor time = dtf.parse(inputTimeStr);
        LocalTime localTime = time.query(TemporalQueries.localTime());
        // The result is an OffsetTime only when the input shows an offset sign or 'Z'.
        ZoneOffset offset = getOffset(time, inputTimeStr);

        return offset == null ? localTime : OffsetTime.of(localTime, offset);
    }

    /**
     * ISO date-times are returned as parsed, and a bare ISO date becomes midnight of that day.
     * Otherwise the string is fixed for the code and parsed with the date-time cascade, falling
     * back to ISO.
     */
    public static Temporal parseDateTime(String dataFormat, String datetimeStr) {
        Temporal datetimeTemporal = parseIfIsoDateTimeString(datetimeStr);
        if (datetimeTemporal != null) {
            return datetimeTemporal instanceof LocalDate
                    ? LocalDateTime.of((LocalDate) datetimeTemporal, LocalTime.MIDNIGHT)
                    : datetimeTemporal;
        }

        final String inputDatetimeStr = DateTimeInputFixers.fixDateTime(dataFormat, datetimeStr);
        DateTimeFormatter dtf = getDateTimeFormatterParser(dataFormat, true, true);

        final TemporalAccessor ta = dtf.parse(inputDatetimeStr);
        LocalDate localDate = ta.query(TemporalQueries.localDate());
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        ZoneOffset offset = getOffset(ta, inputDatetimeStr);

        // A layout without a date, such as "HHMM", takes today's date, and one without a time
        // takes midnight. "0930" under "HHMM" gives 09:30 today.
        LocalDateTime localDateTime = LocalDateTime.of(
                localDate == null ? DateTimeFormats.getCurrentDate() : localDate,
                localTime == null ? LocalTime.MIDNIGHT : localTime);

        return offset == null ? localDateTime : OffsetDateTime.of(localDateTime, offset);
    }

    /**
     * Without 'Z', '+' or '-' in the text, the offset query is skipped and null is returned. A
     * hyphen inside a date passes this check, but the query then returns null if no offset was
     * parsed.
     */
    private static ZoneOffset getOffset(TemporalAccessor temporalAccessor, String inputStr) {
        if (!(inputStr.contains("Z") || inputStr.contains("+") || inputStr.contains("-"))) {
            return null;
        }

        return temporalAccessor.query(TemporalQueries.offset());
    }

    /**
     * Gives the last two digits of the window's start year: a current year of 2030 gives (2030 -
     * 80) % 100, which is 50.
     */
    public static long getMaximumYearForCurrentCentury() {
        return (getCurrentYear() - START_YEAR_SUBTRAHEND) % 100;
    }

    /**
     * LocalDate is taken as midnight in the zone, LocalDateTime is taken as local time in the
     * zone, and OffsetDateTime is moved to the same instant in the zone. Any other type gives
     * null.
     */
    public static OffsetDateTime toOffsetDateTime(Temporal temporal, ZoneId zoneId) {
        if (temporal instanceof LocalDateTime) {
            // atZone follows ZonedDateTime rules: a time in a spring-forward gap is pushed later,
            // and in an overlap the earlier offset wins.
            ZonedDateTime zonedDateTime = ((LocalDateTime) temporal).atZone(zoneId);
            return zonedDateTime.toOffsetDateTime();
        } else if (temporal instanceof OffsetDateTime) {
            return ((OffsetDateTime) temporal).atZoneSameInstant(zoneId).toOffsetDateTime();
        } else if (temporal instanceof LocalDate) {
            ZonedDateTime zonedDateTime = LocalDateTime.of((LocalDate) temporal, LocalTime.MIDNIGHT).atZone(zoneId);
            return zonedDateTime.toOffsetDateTime();
        }

        // unexpected type of temporal, not yet support, it can be OffsetTime or LocalTime
        return null;
    }

    /**
     * Today minus START_YEAR_SUBTRAHEND years is the start of every two-digit year window. The
     * static formatters call this during class initialisation, which works because the subtrahend
     * is a compile-time constant.
     */
    public static ChronoLocalDate getBaseDate() {
        ChronoLocalDate cld = ChronoLocalDate.from(getCurrentDate());
        return cld.minus(START_YEAR_SUBTRAHEND, ChronoUnit.YEARS);
    }

    /**
     * Any parse failure, including null input, becomes null so that callers can go on to the
     * layout-specific parse.
     */
    private static LocalDate parseIfIsoDateString(String dateInputStr) {
        try {
            return DateTimeFormatter.ISO_LOCAL_DATE.parse(dateInputStr, LocalDate::from);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * parseBest tries OffsetTime first, then LocalTime, so a written offset is kept.
     */
    private static Temporal parseIfIsoTimeString(String timeInputStr) {
        try {
            return (Temporal) DateTimeFormatter.ISO_TIME.parseBest(timeInputStr, OffsetTime::from, LocalTime::from);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries OffsetDateTime before LocalDateTime. A zoned string such as one ending in
     * "[Europe/Paris]" still matches OffsetDateTime, and the zone ID is lost.
     */
    private static Temporal parseIfIsoDateTimeString(String datetimeInputStr) {
        try {
            return (Temporal) DateTimeFormatter.ISO_DATE_TIME.parseBest(datetimeInputStr, OffsetDateTime::from,
                    LocalDateTime::from);
        } catch (Exception e) {
            // A date-only string gives a LocalDate here, which parseDateTime then widens to
            // midnight.
            return parseIfIsoDateString(datetimeInputStr);
        }
    }

}
