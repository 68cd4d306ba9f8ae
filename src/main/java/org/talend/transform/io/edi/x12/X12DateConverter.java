/*
 * Converts X12 date and time element values between their wire text and date/time strings, and
 * builds or renders date ranges. Each public entry point sorts the C1250Format into a category
 * with its predicate checks. It then hands off to a parse helper (as...) or a format helper
 * (from...) for that category, which switches on the specific format and uses formatter constants
 * and the month map inherited from EdiDateConverter. Range formats are split into an element
 * format for the start and one for the end, so range text is built from two single-value
 * conversions joined by a hyphen. Text months and quarter digits are rewritten to numeric months
 * before parsing, and back after formatting.
 */
package org.talend.transform.io.edi.x12;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.time.Year;
import java.time.YearMonth;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Map;

import org.talend.transform.io.edi.EdiDateConverter;

/**
 * Converts X12 C1250 formatted date/time values to and from date/time strings.
 */
public class X12DateConverter extends EdiDateConverter {

    /**
     * Null passes through as null. The predicates are tried in a fixed order and the first match
     * wins, so if a format satisfies more than one predicate, moving a check changes which parser
     * handles it. Each typed result is widened by an inherited asLocalDateTime overload and
     * rendered by asString. A format that matches no predicate raises IllegalArgumentException.
     */
    public static String asLocalDateTimeString(String value, C1250Format ediFormat) {
        if (value == null) {
            return null;
        }
        if(C1250Format.isYear(ediFormat)){
            return asString(asLocalDateTime(asYear(value, ediFormat)));
        }
        if(C1250Format.isDate(ediFormat)){
            return asString(asLocalDateTime(asLocalDate(value, ediFormat)));
        }
        if(C1250Format.isDateTime(ediFormat)){
            return asString(asLocalDateTime(value, ediFormat));
        }
        if(C1250Format.isYearMonth(ediFormat)){
            return asString(asLocalDateTime(asYearMonth(value, ediFormat)));
        }
        if(C1250Format.isMonthDay(ediFormat)){
            return asString(asLocalDateTime(asMonthDay(value, ediFormat)));
        }
        if(C1250Format.isMonth(ediFormat)){
            return asString(asLocalDateTime(asMonth(value, ediFormat)));
        }
        if(C1250Format.isDay(ediFormat)){
            return asString(asLocalDateTime(asDay(value, ediFormat)));
        }
        if(C1250Format.isTime(ediFormat)){
            return asString(asLocalDateTime(asLocalTime(value, ediFormat)));
        }
        throw new IllegalArgumentException("Unsupported X12 date/time format: " + ediFormat);
    }

    /**
     * Uses the same check order as asLocalDateTimeString. Date-only categories receive
     * date.toLocalDate() and the time category receives date.toLocalTime(), so the part of the
     * input a format has no room for is dropped; only the date/time category sees the whole value.
     */
    public static String fromLocalDateTimeString(LocalDateTime date, C1250Format ediFormat) {
        if (date == null) {
            return null;
        }
        if(C1250Format.isYear(ediFormat)){
            return fromYear(date.toLocalDate(), ediFormat);
        }
        if(C1250Format.isDate(ediFormat)){
            return fromLocalDate(date.toLocalDate(), ediFormat);
        }
        if(C1250Format.isDateTime(ediFormat)){
            return fromLocalDateTime(date, ediFormat);
        }
        if(C1250Format.isYearMonth(ediFormat)){
            return fromYearMonth(date.toLocalDate(), ediFormat);
        }
        if(C1250Format.isMonthDay(ediFormat)){
            return fromMonthDay(date.toLocalDate(), ediFormat);
        }
        if(C1250Format.isMonth(ediFormat)){
            return fromMonth(date.toLocalDate(), ediFormat);
        }
        if(C1250Format.isDay(ediFormat)){
            return fromDay(date.toLocalDate(), ediFormat);
        }
        if(C1250Format.isTime(ediFormat)){
            return fromLocalTime(date.toLocalTime(), ediFormat);
        }
        throw new IllegalArgumentException("Unsupported X12 date/time format: " + ediFormat);
    }

    /**
     * As an enum lookup, valueOf throws IllegalArgumentException for a name that is not a
     * constant. Range formats get a start and an end element format. Most use the same one twice,
     * but RDM pairs D6 with MD and YMM pairs Y0 with M0, so the two halves are read differently.
     * Range constants not listed here, and all non-range formats, use the two-argument
     * constructor.
     */
    public static C1251Date c1251Datefrom(String value, String formatName) {

        C1250Format c1250Format = C1250Format.valueOf(formatName);

        if(C1250Format.isRange(c1250Format)){
            switch (c1250Format) {
            case DA:
                return new C1251Date(value, C1250Format.MM, C1250Format.MM);
            case RD:
                return new C1251Date(value, C1250Format.DB, C1250Format.DB);
            case DTS:
                return new C1251Date(value, C1250Format.RTS, C1250Format.RTS);
            case RD2:
                return new C1251Date(value, C1250Format.YY, C1250Format.YY);
            case RD4:
                return new C1251Date(value, C1250Format.CY, C1250Format.CY);
            case RD5:
                return new C1251Date(value, C1250Format.CM, C1250Format.CM);
            case RD6:
                return new C1251Date(value, C1250Format.D6, C1250Format.D6);
            case RD8:
                return new C1251Date(value, C1250Format.D8, C1250Format.D8);
            case RDM:
                return new C1251Date(value, C1250Format.D6, C1250Format.MD);
            case RDT:
                return new C1251Date(value, C1250Format.DT, C1250Format.DT);
            case RMD:
                return new C1251Date(value, C1250Format.MD, C1250Format.MD);
            case YMM:
                return new C1251Date(value, C1250Format.Y0, C1250Format.M0);
            default:
                return new C1251Date(value, c1250Format);
            }
        }
        return new C1251Date(value, c1250Format);
    }

    /**
     * The element formats chosen here must stay in step with c1251Datefrom so that a rendered
     * range reads back the same way. A null endDate yields a single value, because
     * fromLocalDateTimeString returns null for it. Two dates under RD8 give the start text, a
     * hyphen, then the end text. Non-range names raise IllegalArgumentException.
     */
    public static String fromC1251Date(LocalDateTime date, LocalDateTime endDate, String formatName) {

        C1250Format c1250Format = C1250Format.valueOf(formatName);

        if(C1250Format.isRange(c1250Format)){

            String dateStr = null;
            String endDateStr = null;

            switch (c1250Format) {
                case DA:
                    dateStr = fromLocalDateTimeString(date, C1250Format.MM);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.MM);
                    break;
                case RD:
                    dateStr = fromLocalDateTimeString(date, C1250Format.DB);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.DB);
                    break;
                case DTS:
                    dateStr = fromLocalDateTimeString(date, C1250Format.RTS);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.RTS);
                    break;
                case RD2:
                    dateStr = fromLocalDateTimeString(date, C1250Format.YY);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.YY);
                    break;
                case RD4:
                    dateStr = fromLocalDateTimeString(date, C1250Format.CY);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.CY);
                    break;
                case RD5:
                    dateStr = fromLocalDateTimeString(date, C1250Format.CM);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.CM);
                    break;
                case RD6:
                    dateStr = fromLocalDateTimeString(date, C1250Format.D6);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.D6);
                    break;
                case RD8:
                    dateStr = fromLocalDateTimeString(date, C1250Format.D8);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.D8);
                    break;
                case RDM:
                    dateStr = fromLocalDateTimeString(date, C1250Format.D6);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.MD);
                    break;
                case RDT:
                    dateStr = fromLocalDateTimeString(date, C1250Format.DT);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.DT);
                    break;
                case RMD:
                    dateStr = fromLocalDateTimeString(date, C1250Format.MD);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.MD);
                    break;
                case YMM:
                    dateStr = fromLocalDateTimeString(date, C1250Format.Y0);
                    endDateStr = fromLocalDateTimeString(endDate, C1250Format.M0);
                    break;
                default:
                    break;
            }

            // Whether a hyphen appears depends on endDate, while the argument count depends on
            // endDateStr. In each listed case endDateStr is null only when endDate is null, so the
            // format string and the argument array agree.
            String format = endDate == null? "%s":"%s-%s";
            Object [] args = endDateStr == null? new String [] {dateStr} : new String [] {dateStr, endDateStr} ;
            return String.format(format, args);
        }
        throw new IllegalArgumentException("Unsupported X12 year format: " + formatName);
    }

    /** ---- Year ---- */

    private static Year asYear(String value, C1250Format ediFormat) {
        // CC appends "00" and falls through to the CY parse, so a value of 19 becomes the text
        // 1900 before parsing.
        switch (ediFormat) {
        case CC:
            value += "00";
            // no break;
        case CY:
            return Year.parse(value, YYYY_FORMATTER);
        case YY:
            return Year.parse(value, YY_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 year format: " + ediFormat);
        }
    }

    /**
     * CC keeps only the first two characters of the YYYY_FORMATTER text, so a year written as 1987
     * comes out as 19. This reverses the "00" padding in asYear.
     */
    private static String fromYear(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
        case CC:
            String year = date.format(YYYY_FORMATTER);
            return year.substring(0, 2);
        case CY:
            return date.format(YYYY_FORMATTER);
        case YY:
            return date.format(YY_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 year format: " + ediFormat);
        }
    }

    /** ---- Year Month ---- */

    private static YearMonth asYearMonth(String value, C1250Format ediFormat) {
        // CD and Y0 carry a three-letter month at offsets 0 and 4, which replaceTextMonth swaps
        // for its number before the numeric parse. CQ ends in a quarter digit that
        // replaceTrailingQuarter turns into the first month of that quarter.
        switch (ediFormat) {
        case CD:
            value = replaceTextMonth(value, 0);
            return YearMonth.parse(value, MMYYYY_FORMATTER);
        case CM:
            return YearMonth.parse(value, YYYYMM_FORMATTER);
        case CQ:
            value = replaceTrailingQuarter(value);
            return YearMonth.parse(value, YYYYMM_FORMATTER);
        case TQ:
            return YearMonth.parse(value, MMYY_FORMATTER);
        case YM:
            return YearMonth.parse(value, YYMM_FORMATTER);
        case Y0:
            value = replaceTextMonth(value, 4);
            return YearMonth.parse(value, YYYYMM_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 year/month format: " + ediFormat);
        }
    }

    /**
     * CQ formats year and month, then replaceWithQuarter puts one quarter digit in place of the
     * two month digits at offset 4. Text 202305 becomes 20232, which asYearMonth reads back as
     * 202304, so the month within the quarter is lost on a round trip.
     */
    private static String fromYearMonth(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
        case CD:
            String mmyyyy = date.format(MMYYYY_FORMATTER);
            return replaceMonthAsText(mmyyyy, 0);
        case CM:
            return date.format(YYYYMM_FORMATTER);
        case CQ:
            String cq_yyyymm = date.format(YYYYMM_FORMATTER);
            return replaceWithQuarter(cq_yyyymm, 4);
        case TQ:
            return date.format(MMYY_FORMATTER);
        case YM:
            return date.format(YYMM_FORMATTER);
        case Y0:
            String yyyymm = date.format(YYYYMM_FORMATTER);
            return replaceMonthAsText(yyyymm, 4);
        default:
            throw new IllegalArgumentException("Unsupported X12 year/month format: " + ediFormat);
        }
    }

    /** ---- Month Day ---- */

    private static MonthDay asMonthDay(String value, C1250Format ediFormat) {
        // MD is the only month/day format; its MonthDay result carries no year.
        switch (ediFormat) {
        case MD:
            return MonthDay.parse(value, MMDD_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 month/day format: " + ediFormat);
        }
    }

    private static String fromMonthDay(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
        case MD:
            return date.format(MMDD_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 month/day format: " + ediFormat);
        }
    }

    /** ---- Month ---- */

    private static Month asMonth(String value, C1250Format ediFormat) {
        // Integer.parseInt throws NumberFormatException on non-digits, and Month.of throws
        // DateTimeException outside 1 to 12. M0 first replaces a leading text month with its
        // number.
        switch (ediFormat) {
        case MM:
            return Month.of(Integer.parseInt(value));
        case M0:
            value = replaceTextMonth(value, 0);
            return Month.of(Integer.parseInt(value));
        default:
            throw new IllegalArgumentException("Unsupported X12 month format: " + ediFormat);
        }
    }

    private static String fromMonth(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
        case MM:
            return date.format(MM_FORMATTER);
        case M0:
            // getMonthText turns the two digits into the month's text, or leaves them as digits
            // when no map value matches.
            String month = date.format(MM_FORMATTER);
            return getMonthText(month);
        default:
            throw new IllegalArgumentException("Unsupported X12 month format: " + ediFormat);
        }
    }

    /** ---- Day ---- */

    private static int asDay(String value, C1250Format ediFormat) {
        // The day number is not range-checked in this method.
        switch (ediFormat) {
        case DD:
            return Integer.parseInt(value);
        default:
            throw new IllegalArgumentException("Unsupported X12 day format: " + ediFormat);
        }
    }

    private static String fromDay(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
        case DD:
            return date.format(DD_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 day format: " + ediFormat);
        }
    }

    /** ---- Date ---- */

    private static LocalDate asLocalDate(String value, C1250Format ediFormat) {
        switch (ediFormat) {
        case D6:
            return LocalDate.parse(value, YYMMDD_FORMATTER);
        case D8:
            return LocalDate.parse(value, CCYYMMDD_FORMATTER);
        case DB:
            return LocalDate.parse(value, MMDDYYYY_FORMATTER);
        case EH:
            // A "0" is prepended so the value has the length YYDDD_FORMATTER parses.
            value = "0" + value;
            return LocalDate.parse(value, YYDDD_FORMATTER);
        case KA:
            // KA holds a text month at offset 2, which is swapped for its number so the YYMMDD
            // parse can read it.
            value = replaceTextMonth(value, 2);
            return LocalDate.parse(value, YYMMDD_FORMATTER);
        case TC:
            // TC carries only a day of year, and the year comes from Year.now(CLOCK), so the
            // result depends on that clock. LocalDate.ofYearDay throws DateTimeException for day
            // 366 in a non-leap year.
            TemporalAccessor t = DDD_FORMATTER.parse(value);
            return LocalDate.ofYearDay(Year.now(CLOCK).getValue(), t.get(ChronoField.DAY_OF_YEAR));
        case TT:
            return LocalDate.parse(value, MMDDYY_FORMATTER);
        case TU:
            return LocalDate.parse(value, YYDDD_FORMATTER);
        case Y0:
            return LocalDate.parse(value, YYYYLLL_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    private static String fromLocalDate(LocalDate date, C1250Format ediFormat) {
        switch (ediFormat) {
        case D6:
            return date.format(YYMMDD_FORMATTER);
        case D8:
            return date.format(CCYYMMDD_FORMATTER);
        case DB:
            return date.format(MMDDYYYY_FORMATTER);
        case EH:
            String yyDDD = date.format(YYDDD_FORMATTER);
            // Dropping the first character of the YYDDD text reverses the padding in asLocalDate.
            return yyDDD.substring(1);
        case KA:
            String yymmdd = date.format(YYMMDD_FORMATTER);
            // KA is formatted numerically, then the month digits at offset 2 are replaced with
            // text.
            return replaceMonthAsText(yymmdd, 2);
        case TC:
            // The year is not written, so reading this back yields the same day of year in the
            // current year of CLOCK.
            return date.format(DDD_FORMATTER);
        case TT:
            return date.format(MMDDYY_FORMATTER);
        case TU:
            return date.format(YYDDD_FORMATTER);
        case Y0:
            return date.format(YYYYLLL_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    /** ---- Date/Time ---- */

    private static LocalDateTime asLocalDateTime(String value, C1250Format ediFormat) {
        // Only DT, TR and RTS are parsed to a LocalDateTime here; any other format raises
        // IllegalArgumentException.
        switch (ediFormat) {
        case DT:
            return LocalDateTime.parse(value, YYYYMMDDHHMM_FORMATTER);
        case TR:
            return LocalDateTime.parse(value, DDMMYYHHMM_FORMATTER);
        case RTS:
            return LocalDateTime.parse(value, YYYYMMDDHHMMSS_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    private static String fromLocalDateTime(LocalDateTime date, C1250Format ediFormat) {
        switch (ediFormat) {
        case DT:
            return date.format(YYYYMMDDHHMM_FORMATTER);
        case TR:
            return date.format(DDMMYYHHMM_FORMATTER);
        case RTS:
            return date.format(YYYYMMDDHHMMSS_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 date format: " + ediFormat);
        }
    }

    /** ---- Time ---- */

    private static LocalTime asLocalTime(String value, C1250Format ediFormat) {
        // TM and TS differ only in the formatter used; fromLocalTime below must use the same
        // pairing.
        switch (ediFormat) {
        case TM:
            return LocalTime.parse(value, HHMM_FORMATTER);
        case TS:
            return LocalTime.parse(value, HHMMSS_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 time format: " + ediFormat);
        }
    }

    private static String fromLocalTime(LocalTime time, C1250Format ediFormat) {
        switch (ediFormat) {
        case TM:
            return time.format(HHMM_FORMATTER);
        case TS:
            return time.format(HHMMSS_FORMATTER);
        default:
            throw new IllegalArgumentException("Unsupported X12 time format: " + ediFormat);
        }
    }

    /**
     * Takes the three characters at pos as a month name, looks them up in MONTH_TO_NUM, and
     * splices the mapped text in their place while keeping everything before and after. With pos
     * 4, only characters 4 to 6 change. Input shorter than pos + 3 makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String replaceTextMonth(String value, int pos) {
        String am = value.substring(pos, pos + 3);
        return value.substring(0, pos) + MONTH_TO_NUM.get(am) + value.substring(pos + 3);
    }

    /**
     * Replaces the two digits at pos with the output of getMonthText. The tail after them is
     * appended only when present, so with Y0 the month at offset 4 of six characters leaves
     * nothing to append.
     */
    private static String replaceMonthAsText(String value, int pos) {
        String monthNum = value.substring(pos,pos+2);
        return value.substring(0,pos) + getMonthText(monthNum) +( pos +2 < value.length() ? value.substring(pos+2, value.length()) : "");
    }

    /**
     * Searches the MONTH_TO_NUM entries by value and returns the matching key. With no match the
     * input comes back unchanged, so an unknown month number is written as digits.
     */
    public static String getMonthText(String monthNum) {
        for (Map.Entry<String, String> monthToNum : MONTH_TO_NUM.entrySet()) {
            if(monthToNum.getValue().equals(monthNum)){
                return monthToNum.getKey();
            }
        }
        return monthNum;
    }

    /**
     * Reads the last character as a quarter digit and puts the first month of that quarter in its
     * place, so 20233 becomes 202307. Any other last character is dropped with nothing added.
     */
    private static String replaceTrailingQuarter(String value) {
        String m = "";
        switch (value.charAt(value.length() - 1)) {
        case '1':
            // Q1 = 1st Quarter (January, February, March)
            m = "01";
            break;
        case '2':
            // Q2 = 2nd Quarter (April, May, June)
            m = "04";
            break;
        case '3':
            // Q3 = 3rd Quarter (July, August, September)
            m = "07";
            break;
        case '4':
            // Q4 = 4th Quarter (October, November, December)
            m = "10";
            break;
        default:
            break;
        }
        return value.substring(0, value.length() - 1) + m;
    }

    /**
     * The quarter is the month divided by 3, rounded up: 05 gives 1 + 1 = 2, 06 gives exactly 2,
     * and 12 gives 4. Everything after the two month digits is discarded. A month above 12 returns
     * the value unchanged.
     */
    private static String replaceWithQuarter(String value, int pos) {
        String monthNum = value.substring(pos,pos+2);
        int month = Integer.parseInt(monthNum);
        if(month < 0 || month > 12){
            return value;
        }
        int quarter = month/3 + (month%3 > 0 ? 1 : 0);
        return value.substring(0,pos) + String.valueOf(quarter);
    }

}
