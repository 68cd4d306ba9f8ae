/*
 * Formats and reparses date and date-time text even when field values are out of range, such as
 * month 0 or day 30 of February. Strict java.time parsing is tried first. When it gives no
 * complete LocalDate, the raw fields are wrapped in LenientLocalDate or LenientIsoDateTime, which
 * expose the stored values through the Temporal interface so the DateTimeFormats formatters can
 * print them. Both wrappers are read-only: with, plus and until throw. LenientIsoDateTime sends
 * date fields to a LenientLocalDate and time fields to a LocalTime or OffsetTime.
 */
package org.talend.transform.common.datetime;

import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.temporal.TemporalQueries;
import java.time.temporal.TemporalUnit;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.Map;

public class LenientDateTimeFormats {
    /**
     * The input must be ISO yyyy-MM-dd text, possibly with out-of-range values; a null format
     * selects the default DateTimeFormats date formatting instead of a pattern.
     */
    public static String formatLenientDate(String formatStr, String inputString) {
        Temporal date = LenientLocalDate.parse(inputString);
        return formatStr == null? DateTimeFormats.formatDate(date)
                :DateTimeFormats.formatDate(formatStr, date);
    }

    public static String formatLenientDateTime(String dataFormat, String inputString) {
        // The formatter reads every field through LenientIsoDateTime.getLong, so raw values such
        // as month 0 are printed as they were stored rather than rejected.
        Temporal dateTimeTemporal = LenientIsoDateTime.parse(inputString);
        DateTimeFormatter dtf = DateTimeFormats.getDateTimeFormatterParser(dataFormat, false, true);
        return dtf.format(dateTimeTemporal);
    }

    public static String parseDateLenient(String dataFormat, String inputString) {
        Temporal temporal = null;
        try {
            DateTimeFormatter dtf = DateTimeFormats.getDateFormatterOrParser(dataFormat, true);
            // parseUnresolved returns the raw field values without range checks or resolving, and
            // returns null on a parse error.
            TemporalAccessor ta = dtf.parseUnresolved(inputString, new ParsePosition(0));
            temporal = ta == null? null:ta.query(TemporalQueries.localDate());
            // An accessor that already yields a LocalDate is used directly; otherwise the raw
            // fields are resolved leniently.
            if (temporal == null) {
                //using LenientLocalDate to parse
                temporal = LenientLocalDate.from(ta);
            }
        } catch (Exception e) {
            // Reached on any exception, including a null accessor from a failed unresolved parse,
            // because LenientLocalDate.from then fails on its first query;
            // DateTimeFormats.parseDate makes the final attempt.
            temporal = DateTimeFormats.parseDate(dataFormat, inputString);
        }
        return DateTimeFormats.formatDate(temporal);
    }

    public static String parseDateTimeLenient(String dataFormat, String inputString) {
        DateTimeFormatter dtf = DateTimeFormats.getDateTimeFormatterParser(dataFormat, true, true);
        // Unlike the date variant there is no fallback: a null result from parseUnresolved is
        // reported as a DateTimeParseException.
        ParsePosition position = new ParsePosition(0);
        TemporalAccessor ta = dtf.parseUnresolved(inputString, position);
        if (ta == null) {
            throw new DateTimeParseException("Text '" + inputString + "' could not be parsed",
                    inputString, position.getErrorIndex());
        }
        // A LocalDate is present only when the parsed fields already form a valid date; otherwise
        // the raw fields are wrapped leniently.
        LocalDate date = ta.query(TemporalQueries.localDate());
        Temporal datetime = null;
        if (date == null) {
            //using LenientIsoDateTime to parse
            datetime = LenientIsoDateTime.from(ta);
        } else {
            LocalTime localTime = ta.query(TemporalQueries.localTime());
            ZoneOffset offset = ta.query(TemporalQueries.offset());
            // An offset among the parsed fields selects OffsetDateTime; without one the result is
            // a LocalDateTime.
            datetime = offset == null ?
                    LocalDateTime.of(date, localTime) :
                    OffsetDateTime.of(date, localTime, offset);
        }
        return DateTimeFormats.formatDateTime(datetime);
    }

    /**
     * Holds either a valid LocalDate or, when none could be built, raw year, month and day values;
     * localDate takes precedence in every accessor.
     */
    static class LenientLocalDate implements Temporal {
        LocalDate localDate;
        /**
         * Used only while localDate is null; keys are limited to YEAR, MONTH_OF_YEAR and
         * DAY_OF_MONTH.
         */
        Map<TemporalField, Integer> dateElements = new HashMap<>();

        private LenientLocalDate() { }

        static LenientLocalDate parse(String isoDateStr) {
            try {
                LenientLocalDate pd = new LenientLocalDate();
                // ISO_DATE resolves strictly, so text like 2021-02-30 fails here and falls through
                // to the raw split below.
                pd.localDate = DateTimeFormatter.ISO_DATE.parse(isoDateStr, TemporalQueries.localDate());
                return pd;
            } catch (Exception e) {
                String[] dateElems = isoDateStr.split("-");
                // The fallback accepts only the exact yyyy-MM-dd shape: 2021-02-30 stores year
                // 2021, month 2, day 30. A non-numeric part makes parseInt throw out of the
                // method.
                if (dateElems.length == 3 && isoDateStr.length() == 10) {
                    LenientLocalDate pd = new LenientLocalDate();
                    pd.dateElements.put(ChronoField.YEAR, Integer.parseInt(dateElems[0]));
                    pd.dateElements.put(ChronoField.MONTH_OF_YEAR, Integer.parseInt(dateElems[1]));
                    pd.dateElements.put(ChronoField.DAY_OF_MONTH, Integer.parseInt(dateElems[2]));
                    return pd;
                }
            }
            // Any other shape, such as a four-digit day or a missing part, gives null.
            return null;
        }

        @Override
        public boolean isSupported(TemporalField field) {
            if (localDate != null) {
                return localDate.isSupported(field);
            } else {
                // In raw mode only the three stored fields count as supported, whatever their
                // values.
                if (ChronoField.YEAR.equals(field) ||
                        ChronoField.MONTH_OF_YEAR.equals(field) ||
                        ChronoField.DAY_OF_MONTH.equals(field)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        public long getLong(TemporalField field) {
            if (localDate != null) {
                return localDate.getLong(field);
            } else {
                if (dateElements.containsKey(field)) {
                    return dateElements.get(field).intValue();
                }
                // Unsupported fields read as 0 instead of throwing.
                return 0;
            }
        }

        @Override
        public boolean isSupported(TemporalUnit unit) {
            // Every date-based unit is reported, though no unit arithmetic is implemented.
            return unit.isDateBased();
        }

        @Override
        public Temporal with(TemporalField field, long newValue) {
            // Read-only: only field reads are supported.
            throw new UnsupportedOperationException("LenientIsoDate does not support this function.");
        }

        @Override
        public Temporal plus(long amountToAdd, TemporalUnit unit) {
            throw new UnsupportedOperationException("LenientIsoDate does not support this function.");
        }

        @Override
        public long until(Temporal endExclusive, TemporalUnit unit) {
            throw new UnsupportedOperationException("LenientIsoDate does not support this function.");
        }

        static LenientLocalDate from(TemporalAccessor ta) {
            LenientLocalDate pd = new LenientLocalDate();
            pd.localDate = ta.query(TemporalQueries.localDate());
            // assume ta to have enough number fields to perform parsing.
            if (pd.localDate != null) {
                return pd;
            }
            // Either ISO week-based field selects week-based resolution; all other field sets go
            // through month, week of month and day.
            boolean weekBasedDate = ta.isSupported(IsoFields.WEEK_BASED_YEAR) ||
                    ta.isSupported(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            return weekBasedDate ? parseWeekBasedDate(ta) : parseMonthBasedDate(ta);
        }

        private static LenientLocalDate parseMonthBasedDate(TemporalAccessor ta) {
            LenientLocalDate pd = new LenientLocalDate();
            // A missing year or month defaults to 0, which stays as a raw value unless the
            // aligned-week branch applies.
            int year = ta.isSupported(ChronoField.YEAR) ? ta.get(ChronoField.YEAR) : 0;
            int month = (int)(ta.isSupported(ChronoField.MONTH_OF_YEAR) ?
                    ta.getLong(ChronoField.MONTH_OF_YEAR) : 0);
            // A positive aligned week of the month overrides the day of the month: month 3, week 2
            // and aligned day 1 resolves to the 8th of March of that year.
            if (month > 0 && ta.isSupported(ChronoField.ALIGNED_WEEK_OF_MONTH)) {
                long weekOfMonth = ta.getLong(ChronoField.ALIGNED_WEEK_OF_MONTH);
                if (weekOfMonth > 0) {
                    // LocalDate.of and the aligned-week adjusters validate ranges, so a week or
                    // day outside the month's aligned range throws DateTimeException.
                    pd.localDate = LocalDate.of(year, month, 1)
                            .with(ChronoField.ALIGNED_WEEK_OF_MONTH, weekOfMonth)
                            .with(ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH, ta.isSupported(ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH) ?
                                    ta.getLong(ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH) : 1);
                    return pd;
                }
            }

            // Without a usable aligned week the values are kept raw, e.g. month 0 and day 0 when
            // neither was parsed.
            pd.dateElements.put(ChronoField.YEAR, year);
            pd.dateElements.put(ChronoField.MONTH_OF_YEAR, month);
            pd.dateElements.put(ChronoField.DAY_OF_MONTH, (int)(ta.isSupported(ChronoField.DAY_OF_MONTH) ?
                    ta.getLong(ChronoField.DAY_OF_MONTH) :0));

            return pd;
        }

        private static LenientLocalDate parseWeekBasedDate(TemporalAccessor ta) {
            LenientLocalDate pd = new LenientLocalDate();
            int weekYear = (int)ta.getLong(IsoFields.WEEK_BASED_YEAR);
            int weekInYear = (int)ta.getLong(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            // A missing day of week defaults to Monday (1).
            int dayOfWeek = (int)(ta.isSupported(ChronoField.DAY_OF_WEEK) ?
                            ta.getLong(ChronoField.DAY_OF_WEEK) : 1);
            if (weekInYear > 0) {
                // Starts from the current date, moves it to the week year, then sets the ISO week
                // of year and the day of week; a day of week of 0 or less becomes Monday.
                pd.localDate = LocalDate.now()
                        .withYear(weekYear)
                        .with(WeekFields.ISO.weekOfYear(), weekInYear)
                        .with(WeekFields.ISO.dayOfWeek(), dayOfWeek > 0 ? dayOfWeek : 1);
            } else {
                // Week 0 or a negative week keeps only the year, stored with month 0 and day 1.
                pd.dateElements.put(ChronoField.YEAR, weekYear);
                pd.dateElements.put(ChronoField.MONTH_OF_YEAR, 0);
                pd.dateElements.put(ChronoField.DAY_OF_MONTH, 1);
            }
            return pd;
        }
    }

    /**
     * Pairs a LenientLocalDate with a LocalTime, or with an OffsetTime when an offset was parsed.
     */
    static class LenientIsoDateTime implements Temporal {
        private LenientLocalDate date;
        private Temporal time;

        static LenientIsoDateTime parse(String dtString) {
            // The date part is parsed leniently, but the time part goes through strict ISO_TIME
            // parsing, which throws on bad time text.
            if (dtString.contains("T")) {
                String[] dtTokens = dtString.split("T");
                if (dtTokens.length == 2) {
                    LenientIsoDateTime dt = new LenientIsoDateTime();
                    dt.date = LenientLocalDate.parse(dtTokens[0]);
                    TemporalAccessor time = DateTimeFormatter.ISO_TIME.parse(dtTokens[1]);
                    LocalTime localTime = time.query(TemporalQueries.localTime());
                    ZoneOffset offset = time.query(TemporalQueries.offset());
                    // The offset is kept only when the time text contains Z, + or -.
                    if (!dtTokens[1].contains("Z") && !dtTokens[1].contains("+")
                            && !dtTokens[1].contains("-")) {
                        offset = null;
                    }
                    dt.time = offset == null ? localTime : OffsetTime.of(localTime, offset);
                    return dt;
                }
            } else {
                //only date
                LenientIsoDateTime dt = new LenientIsoDateTime();
                dt.date = LenientLocalDate.parse(dtString);
                // Date-only text is given a time of midnight.
                dt.time = LocalTime.MIDNIGHT;
                return dt;
            }
            // Reached when splitting on T does not give exactly two parts, e.g. 2021T or text with
            // two T characters.
            return null;
        }

        static Temporal from(TemporalAccessor ta) {
            LenientIsoDateTime pdt = new LenientIsoDateTime();
            // The date and time fields are resolved separately from the same accessor.
            pdt.date = LenientLocalDate.from(ta);
            LocalTime localTime = queryLocalTime(ta);
            ZoneOffset offset = ta.query(TemporalQueries.offset());
            pdt.time = offset == null ? localTime : OffsetTime.of(localTime, offset);
            return pdt;
        }

        private static LocalTime queryLocalTime(TemporalAccessor ta) {
            // Missing parts default to 0, so an hour of 14 alone gives 14:00; LocalTime.of still
            // rejects values out of range, such as hour 24.
            LocalTime localTime = ta.query(TemporalQueries.localTime());
            if (localTime == null) {
                int hour = ta.isSupported(ChronoField.HOUR_OF_DAY) ? ta.get(ChronoField.HOUR_OF_DAY) : 0;
                int minutes = ta.isSupported(ChronoField.MINUTE_OF_HOUR) ?
                        ta.get(ChronoField.MINUTE_OF_HOUR) : 0;
                int seconds = ta.isSupported(ChronoField.SECOND_OF_MINUTE) ?
                        ta.get(ChronoField.SECOND_OF_MINUTE) : 0;
                int nanoseconds = ta.isSupported(ChronoField.NANO_OF_SECOND) ?
                        ta.get(ChronoField.NANO_OF_SECOND) : 0;
                localTime = LocalTime.of(hour, minutes, seconds, nanoseconds);
            }
            return localTime;
        }

        @Override
        public boolean isSupported(TemporalField field) {
            // Every date-based and time-based field is reported as supported; the offset field is
            // supported only when the time carries an offset.
            if (field.isDateBased() || field.isTimeBased() ||
                    (ChronoField.OFFSET_SECONDS.equals(field) && time instanceof OffsetTime)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public long getLong(TemporalField field) {
            if (field.isDateBased()) {
                // Date fields go to the LenientLocalDate, so raw values such as month 0 come back
                // unchanged.
                return date.getLong(field);
            } else if (field.isTimeBased() && time != null) {
                return time.getLong(field);
            } else if (ChronoField.OFFSET_SECONDS.equals(field) && time instanceof OffsetTime) {
                return time.getLong(ChronoField.OFFSET_SECONDS);
            } else {
                // Any field not covered above reads as 0.
                return 0;
            }
        }

        @Override
        public boolean isSupported(TemporalUnit unit) {
            if (unit.isDateBased() || unit.isTimeBased() ||
                    (ChronoUnit.SECONDS.equals(unit) && time instanceof OffsetTime)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Temporal with(TemporalField field, long newValue) {
            // Read-only like LenientLocalDate.
            throw new UnsupportedOperationException("LenientIsoDateTime does not support this function.");
        }

        @Override
        public Temporal plus(long amountToAdd, TemporalUnit unit) {
            throw new UnsupportedOperationException("LenientIsoDateTime does not support this function.");
        }

        @Override
        public long until(Temporal endExclusive, TemporalUnit unit) {
            throw new UnsupportedOperationException("LenientIsoDateTime does not support this function.");
        }
    }
}
