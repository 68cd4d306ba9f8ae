package org.talend.transform.common.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.talend.transform.common.datetime.DateTimeFormats;

public class DateTimeFormatsUtils {

    /**
     * Used only when a pattern names no year, month or day field; its day-of-year, 1, doubles as
     * the day-of-month default.
     */
    private static final LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    /**
     * Captures the week rules of the JVM default locale at class load; a later Locale.setDefault
     * does not change them, so the first day of week and week numbering stay fixed for the life of
     * the class.
     */
    private static final WeekFields WEEK_DEF = WeekFields.of(Locale.getDefault());

    /**
     * Letter-to-field lookup used when the migrated pattern has an unquoted Y or w; only these
     * five letters are recognised in that mode, so letters such as y, M or d record nothing there.
     */
    private static final Map<Character, TemporalField> WEEKBASED_FIELD_MAP = new HashMap<>();

    /**
     * Letter-to-field lookup for all other patterns; here the day-of-week letters map to the ISO
     * field rather than the locale-based one.
     */
    private static final Map<Character, TemporalField> ISO_FIELD_MAP = new HashMap<>();

    /**
     * Scanner states for appendPatterns: YEAR marks a year letter to collect, NONYEAR any other
     * character, the quote states a single quote, and END the sentinel after the last character;
     * START is only the initial value.
     */
    private enum PATTERN_STATE {
        START,
        YEAR,
        NONYEAR,
        QUOTE_START,
        QUOTE_END,
        END;

        /**
         * Maps one pattern character to a state, with y, Y and u as the year letters; for example
         * 'M' gives NONYEAR, and 'u' gives YEAR unless it directly follows an opening quote.
         */
        static PATTERN_STATE getNextState(PATTERN_STATE previousState, char p) {
            switch (p) {
            case 'y':
            case 'Y':
            case 'u':
                return previousState == PATTERN_STATE.QUOTE_START ? NONYEAR : YEAR;
            case '\'':
                // A quote only toggles between QUOTE_START and QUOTE_END, and a year letter right
                // after an opening quote counts as NONYEAR; later letters inside the same literal
                // are handled by the caller.
                return PATTERN_STATE.QUOTE_START.equals(previousState) ? PATTERN_STATE.QUOTE_END : PATTERN_STATE.QUOTE_START;
            default:
                return NONYEAR; // Other characters
            }
        }
    }

    static {
        // 'c' and 'e' get the locale-relative day of week, so in a Sunday-first locale value 1
        // means Sunday, while 'E' keeps the ISO day where 1 is Monday.
        WEEKBASED_FIELD_MAP.put('c', WEEK_DEF.dayOfWeek());
        WEEKBASED_FIELD_MAP.put('e', WEEK_DEF.dayOfWeek());
        WEEKBASED_FIELD_MAP.put('Y', WEEK_DEF.weekBasedYear());
        WEEKBASED_FIELD_MAP.put('w', WEEK_DEF.weekOfWeekBasedYear());
        WEEKBASED_FIELD_MAP.put('E', ChronoField.DAY_OF_WEEK);

        ISO_FIELD_MAP.put('y', ChronoField.YEAR_OF_ERA);
        ISO_FIELD_MAP.put('u', ChronoField.YEAR);
        ISO_FIELD_MAP.put('Q', IsoFields.QUARTER_OF_YEAR);
        ISO_FIELD_MAP.put('q', IsoFields.QUARTER_OF_YEAR);
        ISO_FIELD_MAP.put('M', ChronoField.MONTH_OF_YEAR);
        ISO_FIELD_MAP.put('L', ChronoField.MONTH_OF_YEAR);
        ISO_FIELD_MAP.put('D', ChronoField.DAY_OF_YEAR);
        ISO_FIELD_MAP.put('d', ChronoField.DAY_OF_MONTH);
        ISO_FIELD_MAP.put('F', ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH);
        ISO_FIELD_MAP.put('e', ChronoField.DAY_OF_WEEK);
        ISO_FIELD_MAP.put('E', ChronoField.DAY_OF_WEEK);
        ISO_FIELD_MAP.put('c', ChronoField.DAY_OF_WEEK);

        // 'W' stays locale-relative even in this ISO map; it is collected as a field, but the ISO
        // defaulting below does not count it as a year, month or day.
        ISO_FIELD_MAP.put('W', WEEK_DEF.weekOfMonth());
    }

    /**
     * The steps must run in this order, because both the defaults and the builder read the
     * migrated pattern, not the raw one. Example: "dd.MM.yy" is not predefined and migrates to
     * "dd.MM.uu", whose d, M and u cover day, month and year, so no defaults are added.
     */
    public static DateTimeFormatter createDateTimeFormatter(String pattern, boolean forParsing) {
        // some predefined pattern:
        DateTimeFormatter dtf = DateTimeFormatsUtils.getPredefinedDateTimeFormatter(pattern);
        if (dtf != null) {
            return dtf;
        }

        // supported datetime pattern letters: https://docs.oracle.com/javase/8/docs/api/java/time/format/DateTimeFormatter.html
        String javaDateTimePattern = DateTimeFormatsUtils.migrateDateTimePattern(pattern, forParsing);

        // add default temporal value for parsing
        Map<TemporalField, Long> defaultingTemporalFields = DateTimeFormatsUtils.getDefaultingTemporalFields(javaDateTimePattern);
        
        DateTimeFormatterBuilder dtfBuilder = new DateTimeFormatterBuilder();
        dtfBuilder = appendPatterns(dtfBuilder, javaDateTimePattern);
        // The defaults are added after every pattern part, so each one fills a field only when the
        // parsed text did not already supply it.
        for (Map.Entry<TemporalField, Long> defaultingTemporalField : defaultingTemporalFields.entrySet()) {
            dtfBuilder = dtfBuilder.parseDefaulting(defaultingTemporalField.getKey(), defaultingTemporalField.getValue());
        }

        return dtfBuilder.toFormatter();
    }

    /**
     * Splits the pattern into runs of one repeated year letter and everything else. Non-year text
     * accumulates in nonyearSb and goes to appendPattern when a year run starts or at the end. A
     * year run becomes a reduced-year formatter if it has 2 or 3 letters; otherwise it is pushed
     * back into the pattern text. Example: "dd.MM.uu" appends the pattern "dd.MM.", then a 2-digit
     * reduced YEAR parser, then an empty remainder at END.
     */
    private static DateTimeFormatterBuilder appendPatterns(DateTimeFormatterBuilder dtfb, String javaDateTimePattern) {
        StringBuffer yearSb = new StringBuffer();
        StringBuffer nonyearSb = new StringBuffer();

        PATTERN_STATE state = PATTERN_STATE.START;
        boolean inQuote = false;
        // The loop runs one step past the last character so that the END state flushes whatever
        // year run or text is still buffered.
        for (int i = 0; i <= javaDateTimePattern.length(); i++) {
            char p;
            if (i < javaDateTimePattern.length()) {
                p = javaDateTimePattern.charAt(i);
                state = PATTERN_STATE.getNextState(state, p);
                // Inside a quoted literal every letter is forced to NONYEAR, so the y in 'year'
                // stays literal text; the quote characters themselves are kept in the text so
                // appendPattern still sees the literal.
                if (p == '\'') {
                    inQuote = !inQuote;
                } else if (inQuote) {
                    state = PATTERN_STATE.NONYEAR;
                }
            } else {
                p = '\0'; // just to avoid compiling error.
                state = PATTERN_STATE.END;
            }

            switch (state) {
            case YEAR:
                if (nonyearSb.length() > 0) {
                    dtfb.parseCaseInsensitive().appendPattern(nonyearSb.toString());
                    nonyearSb = new StringBuffer();
                }
                // A different year letter, as in "uuyy", ends the current run: control falls
                // through into the flushing branch below, which then buffers this letter as plain
                // text instead of starting a new run.
                if (yearSb.length() != 0 && yearSb.charAt(0) != p) { // only same letter can be in same year pattern
                    // need create parser for current yearSb.
                } else {
                    yearSb.append(p);
                    break;
                }
            case NONYEAR:
            case QUOTE_START:
            case QUOTE_END:
            case END:
                // Year runs of 1 or 4+ letters have no reduced formatter, so "uuuu-MM-dd" ends up
                // as a single appendPattern call at END holding the whole text.
                if (yearSb.length() > 0) {
                    DateTimeFormatter dtf = createReducedYearFormatter(yearSb.toString());
                    if (dtf != null) {
                        dtfb.append(dtf);
                    } else {
                        // no reduced year formatter for this year pattern, keep it as plain pattern text
                        nonyearSb.append(yearSb.toString());
                    }
                }
                // At END the buffer may be empty, for example when the pattern ends in a 2-letter
                // year that was already appended.
                if (PATTERN_STATE.END.equals(state)) {
                    // all parsed, just add the non-year parser.
                    dtfb.parseCaseInsensitive().appendPattern(nonyearSb.toString());
                } else {
                    //since next is non-year string
                    nonyearSb.append(p);
                    yearSb = new StringBuffer();
                }
            default:
            }
        }
        return dtfb;
    }

    /**
     * Fixed width equals the run length, and the digits map into the window of 10^width years that
     * begins at the base date's year; if that year were 1950, "49" would read as 2049. 'Y' uses
     * the locale week-based year, 'y' year-of-era and 'u' the proleptic year; any other length or
     * letter gives null.
     */
    private static DateTimeFormatter createReducedYearFormatter(String yearPattern) {
        int yearPatternLength = yearPattern.length();
        if (yearPatternLength > 1 && yearPatternLength < 4) { // Build a reduced year parser from "YY" ~ "YYY", "yy" ~ "yyy", "uu" ~ "uuu"
            char y = yearPattern.charAt(0);
            
            if ('Y' == y) {

                return new DateTimeFormatterBuilder()
                        .appendValueReduced(WEEK_DEF.weekBasedYear(), yearPatternLength, yearPatternLength,
                        DateTimeFormats.getBaseDate())
                    .toFormatter();
                
            } else if ('y' == y) {

                return new DateTimeFormatterBuilder()
                        .appendValueReduced(ChronoField.YEAR_OF_ERA, yearPatternLength, yearPatternLength,
                        DateTimeFormats.getBaseDate())
                    .toFormatter();
                
            } else if ('u' == y) {

                return new DateTimeFormatterBuilder()
                        .appendValueReduced(ChronoField.YEAR, yearPatternLength, yearPatternLength,
                        DateTimeFormats.getBaseDate())
                    .toFormatter();
                
            }
        }
        return null;
    }

    /**
     * Matching uses the upper-cased pattern, so lower-case input such as "mm" or "yymmdd" also
     * picks a named format, even though those letters mean other fields in java.time. "CCYY-MM" is
     * passed on under the key "CCYY_MM".
     */
    private static DateTimeFormatter getPredefinedDateTimeFormatter(String pattern) {

        switch (pattern.toUpperCase()) {
        case "DDD":
        case "MM":

        case "MMMCCYY":
        case "CC":
        case "CCYY":
        case "CCYYMM":
        case "CCYYWW":
        case "CCYYMMM":
        case "CCYYMMDD":

        case "DD":

        case "MMYY":

        case "DDMMYY":

        case "MMDDYY":

        case "MMDDCCYY":

        case "DDMMCCYY":

        case "YY":
        case "YDDD":
        case "YYDDD":
        case "YYMM":
        case "YYWW":
        case "YYWWD":
        case "YYMMMDD":
        case "YYMMDD":
        case "MMM":
        case "MMDD":
        case "DDHHMM":
        case "MMDDHHMM":     // Date&Time formatter

        case "WW":
            return DateTimeFormats.getDateTimeFormatterParser(pattern.toUpperCase(), true, false);
        case "CCYY-MM":
            return DateTimeFormats.getDateTimeFormatterParser("CCYY_MM", true, false);
        default:
            return null;
        }
    }

    /**
     * Outside quotes, C becomes y when the raw text contains "CC"; that test also sees quoted
     * text. Then only the first matching rule applies, each checked on the raw pattern: Y to y,
     * else y to u, else x to Y. When parsing, Z becomes the optional sections "[Z][z]", so either
     * an offset or a zone name is accepted. Example: "CCYYMMdd" yields "yyyyMMdd", while "CCyy"
     * yields "uuuu" because the new y's are renamed too.
     */
    public static String migrateDateTimePattern(String pattern, boolean forParsing) {
        String javaDateTimePattern = pattern;
        if (pattern.contains("CC")) { // "CC" to "yy"
            javaDateTimePattern = replaceSymbol(javaDateTimePattern, 'C', "y");
        }
        if (containsSymbol(pattern, 'Y')) {
            javaDateTimePattern = replaceSymbol(javaDateTimePattern, 'Y', "y");
        } else if (containsSymbol(pattern, 'y')) {
            javaDateTimePattern = replaceSymbol(javaDateTimePattern, 'y', "u");
        } else if (containsSymbol(pattern, 'x')) {
            javaDateTimePattern = replaceSymbol(javaDateTimePattern, 'x', "Y");
        }
        if (containsSymbol(pattern, 'Z')) {
            javaDateTimePattern = replaceSymbol(javaDateTimePattern, 'Z', forParsing ? "[Z][z]" : "Z");
        }
        return javaDateTimePattern;
    }

    /**
     * Each single quote toggles the literal state, so only text outside quotes is searched; "'x'"
     * gives false for 'x'.
     */
    private static boolean containsSymbol(String pattern, char jodaSymbol) {
        boolean inConstantString = false;
        for (int i = 0; i < pattern.length(); i++) {
            char pChar = pattern.charAt(i);
            if (pChar == '\'') {
                inConstantString = !inConstantString;
            } else if (!inConstantString && pChar == jodaSymbol) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes and quoted text are copied unchanged; only unquoted occurrences of the symbol are
     * substituted.
     */
    private static String replaceSymbol(String pattern, char jodaSymbol, String javatimeSymbol) {

        StringBuffer sb = new StringBuffer();
        boolean inConstantString = false;
        for (int i = 0; i < pattern.length(); i++) {
            char pChar = pattern.charAt(i);
            if (pChar == '\'') {
                inConstantString = !inConstantString;
            } else if (!inConstantString && pChar == jodaSymbol) {
                sb.append(javatimeSymbol);
                continue;
            }
            sb.append(pChar);
        }
        return sb.toString();
    }

    /**
     * 'Y' or 'w' inside a quoted literal does not select week-based defaults.
     */
    private static boolean isWeekBased(String javaDateTimePattern) {
        // createDateTimeFormatter calls this on the migrated pattern, where any original Y has
        // already become y, so week-based mode there comes only from a migrated x or from w.
        if (containsSymbol(javaDateTimePattern, 'Y') // weekBasedYear
                || containsSymbol(javaDateTimePattern, 'w') // week-of-week-based-year
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the fields named by unquoted letters, in first-seen order and without duplicates,
     * then asks the week or ISO rule set which fields still need a parse default. The closing
     * quote itself is looked up but maps to nothing.
     */
    public static Map<TemporalField, Long> getDefaultingTemporalFields(String javaDateTimePattern) {
        char[] pattern = javaDateTimePattern.toCharArray();
        List<TemporalField> patternTemporalFields = new LinkedList<>();

        boolean isWeekBased = isWeekBased(javaDateTimePattern);

        Map<Character, TemporalField> fieldMap = isWeekBased ? WEEKBASED_FIELD_MAP : ISO_FIELD_MAP;
        boolean inQuote = false;
        for (int i = 0; i < pattern.length; i++) {
            Character p = pattern[i];
            if (p == '\'') {
                inQuote = !inQuote;
            }
            TemporalField temporalField = inQuote ? null : fieldMap.get(p);
            if (temporalField != null && !patternTemporalFields.contains(temporalField)) {
                patternTemporalFields.add(temporalField);
            }
        }
        Map<TemporalField, Long> defaultingTemporalFields = isWeekBased ? DateTimeFormatsUtils
                .getWeekDefaultingTemporalFields(patternTemporalFields)
                : DateTimeFormatsUtils.getIsoDefaultingTemporalFields(patternTemporalFields);
        return defaultingTemporalFields;
    }

    /**
     * Each default applies only when the pattern lacks that field: week-based year becomes
     * DateTimeFormats.getCurrentYear(), week becomes 1 and day becomes the locale's first day of
     * week. Example: "xxxx" migrates to "YYYY", which gets week 1 and day 1.
     */
    private static Map<TemporalField, Long> getWeekDefaultingTemporalFields(List<TemporalField> patternTemporalFields) {
        Map<TemporalField, Long> defaultingTemporalFields = new HashMap<>();
        if (!patternTemporalFields.contains(WEEK_DEF.weekBasedYear())) {
            defaultingTemporalFields.put(WEEK_DEF.weekBasedYear(), DateTimeFormats.getCurrentYear());
        }
        if (!patternTemporalFields.contains(WEEK_DEF.weekOfWeekBasedYear())) {
            defaultingTemporalFields.put(WEEK_DEF.weekOfWeekBasedYear(), 1L);
        }
        // Either form of day of week suppresses the day default: the localized one from e or c, or
        // the ISO one from E.
        if (!patternTemporalFields.contains(WEEK_DEF.dayOfWeek()) // e, c
                && !patternTemporalFields.contains(ChronoField.DAY_OF_WEEK)) { // E
            defaultingTemporalFields.put(WEEK_DEF.dayOfWeek(), 1L);
        }

        return defaultingTemporalFields;
    }

    private static Map<TemporalField, Long> getIsoDefaultingTemporalFields(List<TemporalField> patternTemporalFields) {
        Map<TemporalField, Long> defaultingTemporalFields = new HashMap<>();
        // Day-of-year counts toward both month and day, since it fixes both.
        boolean hasYear = patternTemporalFields.contains(ChronoField.YEAR) // u
                || patternTemporalFields.contains(ChronoField.YEAR_OF_ERA); // y

        boolean hasMonth = patternTemporalFields.contains(ChronoField.MONTH_OF_YEAR)
                || patternTemporalFields.contains(ChronoField.DAY_OF_YEAR);

        boolean hasDay = patternTemporalFields.contains(ChronoField.DAY_OF_MONTH)
                || patternTemporalFields.contains(ChronoField.DAY_OF_WEEK) // e, c, E
                || patternTemporalFields.contains(ChronoField.DAY_OF_YEAR);

        // When the pattern names any date part, only the missing ones are filled: "MM/dd" gets the
        // current year, and "uuuu" gets month 1 and day 1. A pattern with none, such as "HH:mm",
        // falls to the else branch and resolves on 1970-01-01.
        if (hasYear || hasMonth || hasDay) {
            if (!hasYear) {
                defaultingTemporalFields.put(ChronoField.YEAR, DateTimeFormats.getCurrentYear());
            }
            if (!hasMonth) {
                defaultingTemporalFields.put(ChronoField.MONTH_OF_YEAR, 1L);
            }
            if (!hasDay) {
                defaultingTemporalFields.put(ChronoField.DAY_OF_MONTH, 1L);
            }
        } else {
            defaultingTemporalFields.put(ChronoField.YEAR, (long) EPOCH_DATE.getYear());
            defaultingTemporalFields.put(ChronoField.MONTH_OF_YEAR, (long) EPOCH_DATE.getMonthValue());
            defaultingTemporalFields.put(ChronoField.DAY_OF_MONTH, (long) EPOCH_DATE.getDayOfYear());
        }
        return defaultingTemporalFields;
    }
}
