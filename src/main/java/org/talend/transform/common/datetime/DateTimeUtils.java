package org.talend.transform.common.datetime;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Conversions between java time types, legacy date types and ISO 8601 strings.
 */
public class DateTimeUtils {

    /**
     * Parses an ISO local date, optionally followed by 'T' and an ISO time.
     */
    private static final DateTimeFormatter DATE_MIMINUM_FORMATTER =
            new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE)
                    .optionalStart()
                    .appendLiteral('T')
                    .append(DateTimeFormatter.ISO_TIME)
                    .optionalEnd()
                    .toFormatter();

    /**
     * Accepts a bare ISO time or a full date-time, with the date part optional.
     */
    private final static DateTimeFormatter TIME_MINIMUM_FORMATTER =
            new DateTimeFormatterBuilder()
                    .optionalStart()
                    .append(DateTimeFormatter.ISO_LOCAL_DATE)
                    .appendLiteral('T')
                    .optionalEnd()
                    .append(DateTimeFormatter.ISO_TIME).toFormatter();

    /*
       iso date parsing, to string value, ie 2020-04-29
     */
    public static LocalDate toLocalDate(String isoDate) {
        TemporalAccessor ta = DateTimeFormatter.ISO_LOCAL_DATE.parse(isoDate);
        return ta.query(TemporalQueries.localDate());
    }

    /*
       iso time parsing, with an optional offset
       forms
       13:27:34
       13:27:34.81691
       15:27:34Z
     */
    public static Temporal toTime(String isoTime) {
        // ISO_TIME accepts an optional offset, so the result is a LocalTime or an OffsetTime.
        TemporalAccessor ta = DateTimeFormatter.ISO_TIME.parse(isoTime);
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        ZoneOffset offset = ta.query(TemporalQueries.offset());
        if (offset == null) {
            return localTime;
        }
        return OffsetTime.of(localTime, offset);
    }

    /**
     * A zone ID without an offset is not kept; an offset gives an OffsetDateTime, otherwise a
     * LocalDateTime.
     */
    public static Temporal toDateTime(String isoDatetime) {
        TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parse(isoDatetime);
        LocalDate localDate = ta.query(TemporalQueries.localDate());
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        ZoneOffset offset = ta.query(TemporalQueries.offset());
        if (offset == null) {
            return LocalDateTime.of(localDate, localTime);
        }
        return OffsetDateTime.of(localDate, localTime, offset);
    }

    public static String fromLocalDate(LocalDate localDate, String dataFormat) {
        if (dataFormat == null) { // ISO
            return DateTimeFormats.formatDate(localDate);
        }
        return DateTimeFormats.formatDate(dataFormat, localDate);
    }

    public static String fromTime(Temporal timeTemporal, String dataFormat) {
        if (dataFormat == null) { // ISO
            return DateTimeFormats.formatTime(timeTemporal);
        }
        return DateTimeFormats.formatTime(dataFormat, timeTemporal);
    }

    public static String fromDateTime(Temporal dateTimeTemporal, String dataFormat) {
        if (dataFormat == null) { // ISO
            return DateTimeFormats.formatDateTime(dateTimeTemporal);
        }
        return DateTimeFormats.formatDateTime( dataFormat, dateTimeTemporal);
    }

    public static LocalDate parseDate(String dataFormat, String dateStr) {
        return DateTimeFormats.parseDate(dataFormat, dateStr);
    }

    public static Temporal parseTime(String dataFormat, String timeStr) {
        return DateTimeFormats.parseTime(dataFormat, timeStr);
    }

    public static Temporal parseDateTime(String dataFormat, String datetimeStr) {
        return DateTimeFormats.parseDateTime(dataFormat, datetimeStr);
    }

    /**
     * Format a Time instance into its ISO 8601 representation (string)
     */
    public static String fromTime(Time time) {
        // Uses the time-of-day in the system default zone, so the same Time can print differently
        // on other hosts.
        LocalDateTime dt = Instant.ofEpochMilli(time.getTime())
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
        // output as ISO-8601
        return dt.format(DateTimeFormatter.ISO_TIME);
    }

    /**
     * Format a java util Date instance into its ISO 8601 representation (string)
     */
    public static String fromDate(Date date) {
        // The output has no offset, so the date and time are only correct in the system default
        // zone.
        LocalDateTime dt = Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
        // output as ISO-8601
        return dt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * Format a Calendar instance into its ISO 8601 representation (string),
     * with an offset unless its time zone is the system one.
     */
    public static String fromCalendar(Calendar calendar) {
        // Calendars in the system zone print as local date-times; any other zone prints with its
        // offset.
        TimeZone timeZone = calendar.getTimeZone();
        // if no timeZone default is system !
        ZonedDateTime zone = calendar.toInstant().atZone(timeZone == null ? ZoneId.systemDefault() : timeZone.toZoneId());
        if (timeZone != null && !timeZone.toZoneId().equals(ZoneId.systemDefault())) {
            return zone.toOffsetDateTime().format(DateTimeFormatter.ISO_DATE_TIME);
        } else {
            return zone.toLocalDateTime().format(DateTimeFormatter.ISO_DATE_TIME);
        }
    }

    /**
     * This help convert ISO8601 string value to sql time.
     */
    public static Time toSqlTime(String iso8601) {
        // Any date part and offset are ignored; only the local time-of-day is kept.
        TemporalAccessor ta = TIME_MINIMUM_FORMATTER.parse(iso8601);
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        return Time.valueOf(localTime);
    }

    /**
     * This help convert ISO8601 string value to calendar, with a time zone
     * built from the offset when one is given.
     */
    public static Calendar toCalendar(String iso8601) {
        // The offset of the text also sets the calendar's time zone.
        Instant instant = getInstant(iso8601);
        // Parsed again to read the offset; a bare date has no time part and so no offset.
        TemporalAccessor temporal = DATE_MIMINUM_FORMATTER.parse(iso8601);
        ZoneOffset offset = temporal.query(TemporalQueries.offset());
        Calendar calendar = null;
        if (offset == null) {
            calendar = Calendar.getInstance(); // system default time zone
        } else {
            // For example, "+02:00" gives a fixed-offset zone, not a region with daylight saving
            // rules.
            ZoneId zoneId = ZoneId.of(offset.getId());
            TimeZone timeZone = TimeZone.getTimeZone(zoneId);
            calendar = Calendar.getInstance(timeZone);
        }
        calendar.setTime(Date.from(instant));
        return calendar;
    }
    /**
     * This help convert ISO8601 string value to TimeStamp.
     */
    public static Timestamp toTimestamp(String iso8601) {
        Instant instant = getInstant(iso8601);
        return new Timestamp(instant.toEpochMilli());
    }

    /**
     * ISO8601 into java.util.Date
     */
    public static Date toDate(String iso8601) {
        Instant instant = getInstant(iso8601);
        return Date.from(instant);
    }

    /**
     * A date without a time means midnight. The local date-time is placed at the offset of the text,
     * or in the system default zone when it has none.
     */
    private static Instant getInstant(String iso8601) {
        TemporalAccessor ta = DATE_MIMINUM_FORMATTER.parse(iso8601);
        LocalDate localDate = ta.query(TemporalQueries.localDate());
        LocalTime localTime = ta.query(TemporalQueries.localTime());
        LocalDateTime ldt = LocalDateTime.of(localDate, localTime == null ? LocalTime.MIDNIGHT : localTime);
        ZoneOffset offset = ta.query(TemporalQueries.offset());
        Instant instant = ldt.atZone(offset == null ? ZoneId.systemDefault() : offset).toInstant();
        return instant;
    }

}
