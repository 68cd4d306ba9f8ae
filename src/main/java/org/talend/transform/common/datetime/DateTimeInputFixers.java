/*
 * Repairs date and date-time strings whose fields are out of range by clamping each field to its
 * calendar limits, for example month 13 becomes 12, while keeping the layout named by a format
 * code. fixDate and fixDateTime pick a fixer from the format code, where null means the ISO layout
 * for the data type, then run it. If anything throws, they return the input unchanged, so parse
 * and length errors never reach the caller. All fixers share static helpers: parseYear cuts out
 * the year text, and getActualYear expands it into a full year that only sizes the day and week
 * ranges. fixMonth and getValidValue do the clamping, and calculateFactor turns a clamped day or
 * month back into a period number.
 */
package org.talend.transform.common.datetime;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.ValueRange;

/**
 * Factory of input fixers.
 */
public class DateTimeInputFixers {

    /**
     * Lengths of the year field: four, two or one digit, or no year at all.
     */
    private static final int CCYY_LENGTH = 4;

    private static final int YY_LENGTH = 2;

    private static final int Y_LENGTH = 1;

    private static final int NO_YEAR_LENGTH = 0;

    /**
     * Each YMWDDateFixer argument after the year length is a character offset into the input after
     * hyphens are stripped, and -1 means the field is absent. The last argument is the month
     * assumed when none is parsed, which sizes the day range. Unlisted formats fall through to a
     * fixer that returns the input untouched.
     */
    private static DateTimeInputFixer getDateTimeInputFixer(String dataFormat, DataType dataType)  {
        if (dataFormat == null) {
            return getDateTimeInputFixerForDefault(dataType);
        }
        switch (dataFormat) {
            case "CCYYMMDD": // "ISO_INT_DATE"
                return new YMWDDateFixer(CCYY_LENGTH, 0, CCYY_LENGTH, -1, 6, false, 1L);
            case "CCYY_MM": // ISO date
                // Hyphens are kept here, so the month sits at offset 5, e.g. "2021-13" becomes
                // "2021-12".
                return new YMWDDateFixer(CCYY_LENGTH, 0, 5, -1, -1, true, 1L);
            case "CCYY":
                return new YMWDDateFixer(CCYY_LENGTH, 0, -1, -1, -1, false, 1L);
            case "CCYYMM":
                return new YMWDDateFixer(CCYY_LENGTH, 0, CCYY_LENGTH, -1, -1, false, 1L);
            case "CCYYWW":
                return new YMWDDateFixer(CCYY_LENGTH, 0, -1, CCYY_LENGTH, -1, false, 1L);
            case "YYMMDD":
                // CCYY_LENGTH is used here as the day offset 4, not as a year length.
                return new YMWDDateFixer(2, 0, 2, -1, CCYY_LENGTH, false, 1L);
            case "YYWW":
                return new YMWDDateFixer(2, 0, -1, 2, -1, false, 1L);
            case "YYWWD":
                return new YMWDDateFixer(2, 0, -1, 2, CCYY_LENGTH, false, 1L);
            case "DDMMYY":
                return new YMWDDateFixer(2, CCYY_LENGTH, 2, -1, 0, false, 1L);
            case "MMDDYY":
                return new YMWDDateFixer(2, CCYY_LENGTH, 0, -1, 2, false, 1L);
            case "DDMMCCYY":
                return new YMWDDateFixer(CCYY_LENGTH, CCYY_LENGTH, 2, -1, 0, false, 1L);
            case "MMDDCCYY":
                return new YMWDDateFixer(CCYY_LENGTH, CCYY_LENGTH, 0, -1, 2, false, 1L);
            case "YYMM":
                return new YMWDDateFixer(2, 0, 2, -1, -1, false, 1L);
            case "MMYY":
                return new YMWDDateFixer(2, 2, 0, -1, -1, false, 1L);
            case "MMDD":
                // With no year field, the current year decides whether February 29 is allowed.
                return new YMWDDateFixer(0, -1, 0, -1, 2, false, 1L);
            case "MM":
                return new YMWDDateFixer(0, -1, 0, -1, -1, false, 1L);
            case "DD":
                // The day is clamped to the length of the current month of the current year.
                return new YMWDDateFixer(0, -1, -1, -1, 0, false, DateTimeFormats.getCurrentMonthOfYear());
            case "WW":
                return new YMWDDateFixer(0, -1, -1, 0, -1, false, 1L);
            case "DDD":
                // Year digits come first from offset 0, followed by a three-digit day of year.
                return new YDDateFixer(NO_YEAR_LENGTH);
            case "YDDD":
                return new YDDateFixer(Y_LENGTH);
            case "YYDDD":
                return new YDDateFixer(YY_LENGTH);
            case "CCYYS":
                // The second argument is months per period: 6 for a semester, 3 for a quarter.
                return new YSQDateFixer(CCYY_LENGTH, 6);
            case "YYS":
                return new YSQDateFixer(2, 6);
            case "CCYYQ":
                return new YSQDateFixer(CCYY_LENGTH, 3);
            case "YYMMA":
                // The second argument is days per period: 10 for A, 15 for B, 7 for W.
                return new YMWABDateFixer(2, 10);
            case "CCYYMMA":
                return new YMWABDateFixer(CCYY_LENGTH, 10);
            case "CCYYMMB":
                return new YMWABDateFixer(CCYY_LENGTH, 15);
            case "CCYYMMW":
                return new YMWABDateFixer(CCYY_LENGTH, 7);
            default:
                return new DefaultDateTimeFixer();
        }
    }

    private static DateTimeInputFixer getDateTimeInputFixerForDefault(DataType dataType) {
        switch (dataType) {
            case DATE:
                // Hyphens are kept, with the month at offset 5 and the day at 8, so "2021-02-30"
                // becomes "2021-02-28".
                return new YMWDDateFixer(CCYY_LENGTH, 0, 5, -1, 8, true, 1L); // "CCYY-MM-DD" is default.
            case TIME:
                return new DefaultDateTimeFixer();
            case DATE_TIME:
                return new IsoDateTimeFixer();
            default:
                return null;
        }
    }

    /**
     * A zero year length gives null, which getActualYear reads as the current year. Input shorter
     * than the field throws StringIndexOutOfBoundsException, which the public methods catch.
     */
    private static String parseYear(String dateInputStr, int yearStartIndex, int yearLength) {
        return yearLength > 0 ? dateInputStr.substring(yearStartIndex, yearStartIndex + yearLength) : null;
    }

    /**
     * The result only chooses day and week ranges; the year digits in the text are kept as
     * written.
     */
    private static int getActualYear(String yValue) {
        int inputYear = yValue == null ? (int) DateTimeFormats.getCurrentYear() : Integer.parseInt(yValue);
        if (yValue == null || yValue.length() == CCYY_LENGTH) {
            return inputYear;
        }
        // A two-digit year gets the current century as prefix, or the previous century when it
        // reaches DateTimeFormats.getMaximumYearForCurrentCentury().
        if (yValue.length() == YY_LENGTH) {
            long century = DateTimeFormats.getCurrentCentury();
            if (inputYear >= DateTimeFormats.getMaximumYearForCurrentCentury()) {
                century--;
            }
            return (int)(century * 100L + inputYear);
        }
        // A single digit is placed in the current decade as decade * 10 + digit.
        if (yValue.length() == Y_LENGTH) {
            long decade = DateTimeFormats.getCurrentDecade();
            return (int)(decade * 10L + inputYear);
        }
        // Any other length, such as three digits, is used exactly as parsed.
        return inputYear;
    }

    /**
     * Two characters are always read, so "00" becomes "01" and "13" becomes "12".
     */
    private static String fixMonth(String dateInputStr, int monthStartIndex) {
        String month = dateInputStr.substring(monthStartIndex, monthStartIndex + 2);
        return getValidValue(ChronoField.MONTH_OF_YEAR.range(), month, "%02d");
    }

    private static String getValidValue(ValueRange range, String value, String formatLen) {
        // Non-digit text throws NumberFormatException, and the public methods then return the
        // input unchanged. The format pads a short value but never truncates a long one.
        Long lValue = Long.parseLong(value);
        return String.format(formatLen, getValidValue(range, lValue.longValue()));
    }

    /**
     * The range comes either from a ChronoField or from a specific date, so variable limits such
     * as month length are applied.
     */
    private static long getValidValue(ValueRange range, long value) {
        if (range.getMinimum() > value) {
            return range.getMinimum();
        } else if (range.getMaximum() < value) {
            return range.getMaximum();
        }
        return value;
    }

    /**
     * Semesters (S) and half-months (B) only have two periods.
     */
    private static int calculateFactor(int value, int periodInUnits) {
        switch (periodInUnits) {
        case 6:
        case 15:
            return value <= periodInUnits ? 1 : 2;
        default:
            // Ceiling division: day 28 with 10-day periods gives 2 remainder 8, so period 3; day
            // 29 with 7-day periods gives 5.
            return value / periodInUnits + (value % periodInUnits > 0 ? 1 : 0);
        }
    }

    /**
     * A failure of any kind, including a bad format or short input, yields the original string.
     */
    public static String fixDate(String dataFormat, String dateInputStr) {
        try {
            DateTimeInputFixer dtf = getDateTimeInputFixer(dataFormat, DataType.DATE);
            return dtf.fix(dateInputStr);
        } catch(Exception e) {
            return dateInputStr;
        }
    }

    public static String fixTime(String dataFormat, String timeInputStr) {
        // currently no fix.
        return timeInputStr;
    }

    /**
     * A non-null format uses the same table as dates; only a null format gets the ISO date-time
     * fixer.
     */
    public static String fixDateTime(String dataFormat, String datetimeInputStr) {
        try {
            DateTimeInputFixer dtf = getDateTimeInputFixer(dataFormat, DataType.DATE_TIME);
            return dtf.fix(datetimeInputStr);
        } catch(Exception e) {
            return datetimeInputStr;
        }
    }

    private static enum DataType {
        DATE, TIME, DATE_TIME
    }

    public static interface DateTimeInputFixer {
        public String fix(String input) throws Exception;
    }

    /** Default for no more fix.*/
    static class DefaultDateTimeFixer implements DateTimeInputFixer {

        public String fix(String inputStr) {
            return inputStr;
        }
    }

    /**
     * ISO Datetime fixer
     */
    static class IsoDateTimeFixer implements DateTimeInputFixer {
        /**
         * This is the hyphenated CCYY-MM-DD fixer that is used for the default date type.
         */
        private DateTimeInputFixer dateFixer = getDateTimeInputFixerForDefault(DataType.DATE);

        public String fix(String datetimeInputStr) throws Exception {
            StringBuffer sb = new StringBuffer();

            int length = datetimeInputStr.length();
            // The first ten characters are taken as CCYY-MM-DD; shorter input throws, and
            // fixDateTime catches it.
            String dateInputStr = datetimeInputStr.substring(0, 10);
            sb.append(dateFixer.fix(dateInputStr));
            // Date-only input gets "T00:00", the string form of LocalTime.MIDNIGHT, e.g.
            // "2021-02-30" becomes "2021-02-28T00:00".
            if(length > 10) {
                sb.append(datetimeInputStr.substring(10));
            } else {
                sb.append("T");
                sb.append(LocalTime.MIDNIGHT.toString());
            }

            return sb.toString();
        }

    }
    /**
     * Format with day of year (Y)DDD or YY DDD, DDD
     */
    static class YDDateFixer implements DateTimeInputFixer {
        private int yearLength;

        public YDDateFixer(int pYearLength) {
            yearLength = pYearLength;
        }

        /**
         * The output is rebuilt from only the year and day, so characters after the three day
         * digits are dropped.
         */
        public String fix(String pDateInputStr) {
            StringBuffer sb = new StringBuffer();
            String year = parseYear(pDateInputStr, 0, yearLength);
            if (yearLength > 0)
                sb.append(year);

            int actualYear = getActualYear(year);
            sb.append(fixDay(pDateInputStr, actualYear));

            return sb.toString();
        }

        private String fixDay(String pDateInputStr, int year) {
            String day = pDateInputStr.substring(yearLength, yearLength + 3);
            // The day-of-year range is 1 to 365, or 1 to 366 in leap years; for DDD, "400" becomes
            // 365 or 366 depending on the current year.
            ValueRange range = LocalDate.of(year, Month.JANUARY, 1).range(ChronoField.DAY_OF_YEAR);
            return getValidValue(range, day, "%03d");
        }
    }

    /**
     * Format Year + Month + period in the month (A, B, W)
     */
    static class YMWABDateFixer implements DateTimeInputFixer {

        private int yearLength;

        private int periodInDays;

        public YMWABDateFixer(int pYearLength, int pPeriodInDays) {
            yearLength = pYearLength;
            periodInDays = pPeriodInDays;
        }

        /**
         * The year is appended as written, the month is clamped, and then the period number is
         * fixed against that month.
         */
        @Override
        public String fix(String pDateInputStr) {

            StringBuffer sb = new StringBuffer();
            String year = parseYear(pDateInputStr, 0, yearLength);
            sb.append(year);
            String month = fixMonth(pDateInputStr, yearLength);
            sb.append(month);
            int actualYear = getActualYear(year);
            int actualMonth = Integer.parseInt(month);
            sb.append(fixPeriod(pDateInputStr, actualYear, actualMonth));

            return sb.toString();
        }

        private String fixPeriod(String dateInputStr, int actualYear, int actualMonth) {

            // Everything after the year and month, of any length, is read as the period number.
            int factor = Integer.parseInt(dateInputStr.substring(yearLength + 2));
            // The period is mapped to its first day and clamped to the month length. For CCYYMMA
            // "2021024", period 4 gives day 31, clamped to 28 for February 2021, and
            // calculateFactor returns 3, so the result is "2021023". Period 0 gives day -9,
            // clamped to 1, which is period 1.
            int day = (factor - 1) * periodInDays + 1;
            Temporal temporalBase = LocalDate.of(actualYear, actualMonth, 1);
            int validDay = (int) getValidValue(temporalBase.range(ChronoField.DAY_OF_MONTH), day);

            return String.valueOf(calculateFactor(validDay, periodInDays));
        }

    }

    /**
     * Format Week, MM, DD, DD/MM, MM/DD, DD/MM/YYYY, CCYY-MM-DD ...
     */
    static class YMWDDateFixer implements DateTimeInputFixer {

        private int yearLength;

        private int yearStartIndex;

        private int monthStartIndex;

        private int weekStartIndex;

        private int dayStartIndex;

        /**
         * When this is false, hyphens are removed before offsets apply, and the output has none.
         */
        private boolean hasHyphenInFormat;

        /**
         * This month sizes the day range whenever no month field is parsed.
         */
        private long defaultMonth;

        public YMWDDateFixer(int pYearLength, int pYearStartIndex, int pMonthStartIndex, int pWeekStartIndex,
                int pDayStartIndex, boolean pHasHyphenInFormat, long currentMonthOfYear) {
            yearLength = pYearLength;
            yearStartIndex = pYearStartIndex;
            monthStartIndex = pMonthStartIndex;
            weekStartIndex = pWeekStartIndex;
            dayStartIndex = pDayStartIndex;
            hasHyphenInFormat = pHasHyphenInFormat;
            defaultMonth = currentMonthOfYear;
        }

        public String fix(String input) {
            // Hyphens are stripped so that the fixed offsets line up with the digits.
            String dateInputStr = hasHyphenInFormat ? input : input.replaceAll("-", "");

            StringBuffer sb = new StringBuffer(dateInputStr);

            String year = null;
            // Replacing the year with itself leaves the text as is; the year is needed only for
            // getActualYear.
            if (yearStartIndex >= 0) {
                year = parseYear(dateInputStr, yearStartIndex, yearLength);
                int endIndex = yearStartIndex + year.length();
                sb.replace(yearStartIndex, endIndex, year);
            }

            String month;
            // The month is fixed only when an offset exists and the raw input extends past it.
            // Otherwise the default month, padded to two digits, sizes the ranges without
            // appearing in the output.
            if (monthStartIndex >= 0 && input.length() > monthStartIndex) {
                month = fixMonth(dateInputStr, monthStartIndex);
                int endIndex = monthStartIndex + month.length();
                sb.replace(monthStartIndex, endIndex, month);
            } else {
                month = String.format("%02d", defaultMonth);
            }

            int actualYear = getActualYear(year);
            int actualMonth = Integer.parseInt(month);

            // Each replace writes as many characters as were read, so later offsets stay valid.
            if (weekStartIndex >= 0) {
                String week = fixWeek(dateInputStr, actualYear, actualMonth);
                sb.replace(weekStartIndex, weekStartIndex + week.length(), week);
            }

            if (dayStartIndex >= 0) {
                String day = fixDay(dateInputStr, actualYear, actualMonth);
                sb.replace(dayStartIndex, dayStartIndex + day.length(), day);
            }

            return sb.toString();
        }

        protected String fixWeek(String dateInputStr, int actualYear, int actualMonth) {

            // without a month field after the start, the week has 2 digits
            int expectedWeekLen = monthStartIndex > 0 ? 1 : 2;

            String week = dateInputStr.substring(weekStartIndex, weekStartIndex + expectedWeekLen);

            // For CCYYWW the default month is 1, so the range is that of the week-based year
            // containing January 1, which has 52 or 53 weeks.
            LocalDate temporalBase = LocalDate.of(actualYear, actualMonth, 1);

            if (expectedWeekLen == 2) {
                // WW (Week of Week based year).
                return getValidValue(temporalBase.range(IsoFields.WEEK_OF_WEEK_BASED_YEAR), week, "%02d");

            } else {
                // W (Aligned week of month)
                return getValidValue(temporalBase.range(ChronoField.ALIGNED_WEEK_OF_MONTH), week, "%01d");
            }
        }

        protected String fixDay(String dateInputStr, int actualYear, int actualMonth) {
            // only if week field exists, the day length is 1
            int expectedDayLen = weekStartIndex > 0 ? 1 : 2;

            String day = dateInputStr.substring(dayStartIndex, dayStartIndex + expectedDayLen);
            String result;
            if (expectedDayLen == 2) {
                // DD
                LocalDate temporalBase = LocalDate.of(actualYear, actualMonth, 1);
                // For CCYYMMDD, "20210230" becomes "20210228".
                result = getValidValue(temporalBase.range(ChronoField.DAY_OF_MONTH), day, "%02d");
            } else {
                // D (day of week)
                result = getValidValue(ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH.range(), day, "%01d");
            }
            return result;
        }
    }

    /**
     * Format Quarter, Semester
     */
    static class YSQDateFixer implements DateTimeInputFixer {

        private int yearLength;

        private int periodInMonths;

        public YSQDateFixer(int pYearLength, int pPeriodInMonths) {
            yearLength = pYearLength;
            periodInMonths = pPeriodInMonths;
        }

        /**
         * The year is appended exactly as written, with no check.
         */
        @Override
        public String fix(String pDateInputStr) {

            StringBuffer sb = new StringBuffer();

            sb.append(parseYear(pDateInputStr, 0, yearLength));
            sb.append(fixPeriod(pDateInputStr));

            return sb.toString();
        }

        private String fixPeriod(String dateInputStr) {

            // For a quarter, "20215" gives month 13, clamped to 12, which is quarter 4. For a
            // semester, "20213" gives 13, then 12, which is semester 2.
            int factor = Integer.parseInt(dateInputStr.substring(yearLength));
            int month = (factor - 1) * periodInMonths + 1;
            int validMonth = (int) getValidValue(ChronoField.MONTH_OF_YEAR.range(), month);

            return String.valueOf(calculateFactor(validMonth, periodInMonths));
        }
    }

}
