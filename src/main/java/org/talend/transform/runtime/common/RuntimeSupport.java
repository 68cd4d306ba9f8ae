/*
 * Static helper functions called at runtime by map code: text padding and handling of two sentinel
 * markers for missing and null values, implied-decimal and mask-based number formatting through
 * DecimalFormat, date-time parsing, formatting, field extraction and arithmetic, text/binary/date
 * conversion, execution properties and variables, saved output and iteration values, a file-backed
 * sequence counter, reading and writing bytes from URLs, and validation reporting. Stateful
 * helpers fetch the current MapExecutionRuntimeContext through MapExecutionRuntimeContextManager.
 * Many of them record problems as status items on that context and return null or a fallback value
 * rather than throwing. Most public functions are preceded by a String constant equal to their
 * method name.
 */
package org.talend.transform.runtime.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.common.datetime.DateTimeFormats;
import org.talend.transform.common.utils.ArithmeticUtils;
import org.talend.transform.common.utils.DateTimeFormatsUtils;

/**
 * Holds only static members and constants; all mutable state used by these functions lives in the
 * execution context returned by getMapExecutionContext.
 */
@SuppressWarnings("PMD")
public class RuntimeSupport {

    /** blanks: "                                                       ..." */
    private static final String SPACE_STRING = new String(new char[256]).replace('\0', ' ');
    /** empty. */
    private static final String EMPTY_STRING = "";

    private static final String BOOL_TRUE = "true"; //$NON-NLS-1$
    private static final String BOOL_FALSE = "false"; //$NON-NLS-1$

    /**
     * Numeric forms of booleans; castFailure returns them for "true"/"false", and the sequence
     * counter uses "1" as the starting value when its file is empty.
     */
    private static final String BOOL_TRUE_NUM = "1"; //$NON-NLS-1$
    private static final String BOOL_FALSE_NUM = "0"; //$NON-NLS-1$

    /**
     * Exact wrapper classes matched by isPrimitive; the match is on getClass(), and String is not
     * in the list.
     */
    private static final List<Class<?>> BOXED_TYPES = Arrays.asList(Boolean.class, Byte.class, Character.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class);

    /**
     * Tried in order by castFailure; the first two accept a trailing zone offset and rewrite it in
     * XXX form, e.g. "2020-01-02T03:04:05.678+0100" becomes "2020-01-02T03:04:05.678+01:00", while
     * the last two only check the shape and keep the input text.
     */
    private final static DateTimeChecker[] DATE_TIME_CHECKERS = new DateTimeChecker[] {
            new DateTimeChecker("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
            new DateTimeChecker("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
            new DateTimeChecker("yyyy-MM-dd'T'HH:mm:ss.SSS"), new DateTimeChecker("yyyy-MM-dd'T'HH:mm:ss") };

    /**
     * Date used by parseDateTime when the parsed pattern carries no date fields.
     */
    private final static LocalDate EPOCH_DATE = LocalDate.of(1970, 1, 1);

    /**
     * Pairs an input pattern with an optional output pattern; with no output formatter, check only
     * validates and returns its argument unchanged.
     */
    private static class DateTimeChecker {

        private DateTimeFormatter formatterIn;

        private DateTimeFormatter formatterOut;

        public DateTimeChecker(String patternIn, String patternOut) {
            this.formatterIn = DateTimeFormatter.ofPattern(patternIn);
            this.formatterOut = DateTimeFormatter.ofPattern(patternOut);
        }

        public DateTimeChecker(String pattern) {
            this.formatterIn = DateTimeFormatter.ofPattern(pattern);
        }

        /**
         * Throws a parse exception when the value does not match formatterIn; castFailure treats
         * any exception as "this checker does not apply" and moves on to the next one.
         */
        public String check(String value) throws Exception {
            TemporalAccessor parsedValue = this.formatterIn.parse(value);
            return formatterOut == null ? value : this.formatterOut.format(parsedValue);
        }

    }

    public final static String TRIM_STRING = "trimString";

    /**
     * Null passes through as null.
     */
    public static String trimString(String value) {
        if (value != null) {
            return value.trim();
        }
        return value;
    }

    public final static String INDEX_OF = "indexOf";

    /**
     * Returns a 1-based position, or -1 when either argument is null or there is no match; e.g.
     * indexOf("abc", "c") gives 3, and an empty right string gives 1.
     */
    public static int indexOf(String left, String right) {
        if ((left == null) || (right == null)) {
            return -1;
        }
        int retValue = left.indexOf(right);
        if (retValue == -1) {
            return -1;
        } else {
            return retValue + 1;
        }
    }

    public final static String FIXUP_OUTPUT_STRING = "fixupOutputString";

    /**
     * Empty, null or marker input returns the missing marker or null when occurMinTimes is 0 or
     * less, and minSize blanks otherwise; a negative minSize is clamped to 0. Non-empty input is
     * right-padded but never truncated, e.g. ("ab", minSize 5) gives "ab" followed by three
     * blanks.
     */
    public static String fixupOutputString(int occurMinTimes, int minSize, String input) {
        if (isEmptyOrNull(input)) { // test that an empty string is really what is being asked for
            if (occurMinTimes <= 0) {
                return odtMissingOrNull(input);
            } else {
                return indent(Math.max(minSize, 0));
            }
        } else {
            int len = input.length();
            if (len < minSize) {
                // pad with blanks up to minSize
                return input + indent(minSize - len);
            } else {
                return input;
            }
        }
    }

    /**
     * Checks if a {@link CharSequence} is empty ("") or null.
     */
    protected static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * Checks if a {@link CharSequence} is whitespace, empty ("") or null.
     */
    protected static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            // The first non-whitespace character ends the scan.
            if (Character.isWhitespace(str.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }

    protected static boolean isEmptyOrNull(String input) {
        // Both sentinel markers count as empty, just like null and "".
        return ((input == null) || input.equals(EMPTY_STRING) || isOdtMissingOrOdtNull(input));
    }

    protected static boolean isOdtMissingOrOdtNull(String input) {
        return (isOdtNull(input) || isOdtMissing(input));
    }

    protected static String odtMissingOrNull(String input) {
        // Keeps the missing marker and maps the null marker, null and "" to null, so callers can
        // tell an absent value from a null one.
        return isOdtMissing(input) ? "_789odtMissing" : null;
    }

    protected static boolean isOdtMissing(String input) {
        return "_789odtMissing".equals(input);
    }

    protected static boolean isOdtNull(String input) {
        return "_osdt987Null".equals(input);
    }

    /**
     * Trims first, so whitespace-only text, and a marker surrounded by blanks, also count as
     * empty.
     */
    protected static boolean isEmptyOrNullTrim(String input) {
        if (null == input) {
            return true;
        }
        return isEmptyOrNull(input.trim());
    }

    protected static String indent(int num) {
        // Requests above 256 return all 256 blanks, which is shorter than asked; num must be
        // non-negative or substring throws.
        if (num > SPACE_STRING.length()) {
            return SPACE_STRING;
        } else {
            return SPACE_STRING.substring(0, num);
        }
    }

    /**
     * Drops NUL characters and shows newline, tab and carriage return as two-character escapes;
     * null becomes the text "null".
     */
    protected static String escapeForPrint(String in) {
        if (in == null) {
            return "null"; //$NON-NLS-1$
        }
        return in
                .replace("\0", "") //$NON-NLS-1$ //$NON-NLS-2$
                .replace("\n", "\\n") //$NON-NLS-1$ //$NON-NLS-2$
                .replace("\t", "\\t") //$NON-NLS-1$ //$NON-NLS-2$
                .replace("\r", "\\r"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * True for an empty str; str must not be null.
     */
    protected static boolean containsOnly(String str, char[] chars) {
        boolean found;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            found = false;
            for (int j = 0; j < chars.length; j++) {
                if (c == chars[j]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public static final String STRING_IN_LIST = "stringInList";

    /**
     * Is string on csv list?
     */
    public static boolean stringInList(String value, String inputList) {
        // Matching is exact and case-sensitive, and list entries are not trimmed, so "b" is not
        // found in "a, b" because the entry there is " b".
        if ((value == null) || (value == EMPTY_STRING) || (inputList == null)) {
            return false;
        }
        // Text without a comma is treated as a one-element list and compared with equals.
        if (inputList.contains(",")) { //$NON-NLS-1$
            String[] parts = inputList.split(","); //$NON-NLS-1$
            if (Arrays.asList(parts).contains(value)) {
                return true;
            }
        } else if (inputList.equals(value)) {
            return true;
        }
        return false;
    }

    public final static String FIXUP_INPUT_IMPLIED_DECIMAL = "fixupInputImpliedDecimal";

    /**
     * Blank input gives null. Otherwise the parsed value is moved by (its scale minus
     * numDecimalPositions) powers of ten, e.g. ("12345", 2) gives 123.45, while ("1.23", 2)
     * already has scale 2 and is returned as is. Unparseable text becomes 0 after toBigDecimal
     * reports an error.
     */
    public static BigDecimal fixupInputImpliedDecimal(int numDecimalPositions, String input) throws ParseException {
        if (isEmptyOrNullTrim(input)) {
            return null;
        }
        BigDecimal big = toBigDecimal(input);
        if (big.scale() == numDecimalPositions) {
            return big;
        }
        return big.scaleByPowerOfTen(big.scale() - numDecimalPositions);
    }

    public final static String FIXUP_OUTPUT_IMPLIED_DECIMAL = "fixupOutputImpliedDecimal";

    /**
     * Adjust the decimals of the input and get a string.
     *
     * @param occurMinTimes used when the input is empty or NULL
     * @param mask if empty, then no formatting is applied
     * @param numDecimalPositions parameter of the function
     * @param input value as string to be formatted
     */
    @Deprecated
    public static String fixupOutputImpliedDecimal(int occurMinTimes, String mask, int numDecimalPositions, String input)
            throws ParseException {
        // Empty input is handed to formatNumber, which applies the occurMinTimes rules.
        if (isEmptyOrNullTrim(input)) {
            return formatNumber(occurMinTimes, mask, input);
        }
        if (numDecimalPositions > 0) {
            BigDecimal big = toBigDecimal(input);
            // Output direction multiplies by 10^n, e.g. "1.23" with 2 positions becomes 123.
            big = big.scaleByPowerOfTen(numDecimalPositions);
            if (!mask.equals(EMPTY_STRING)) {
                // For negative values the first character of the mask is dropped before
                // formatting.
                return formatNumberBig(big.signum() < 0 ? mask.substring(1) : mask, big);
            }
            return big.toPlainString();
        }
        // With no decimal positions, a non-empty mask is applied only to the integer digits
        // through fpPad.
        if (!mask.equals(EMPTY_STRING)) {
            return fpPad(occurMinTimes, mask, input);
        }
        return input;
    }

    public final static String FIXUP_OUTPUT_DECIMAL = "fixupOutputDecimal";

    /**
     * Adjust the decimals of the decimal and get a string.
     *
     * @param occurMinTimes used when the input is empty or NULL
     * @param mask if empty, then no formatting is applied
     * @param scale required scale from decimal type (-1 if no scale)
     * @param decimalSignIsImplied if true the decimal point is implied and the value is scaled by a power of ten,
     * otherwise the value is truncated to the scale
     * @param input value as string to be formatted
     */
    public static String fixupOutputDecimal(int occurMinTimes, String mask, int scale,
            boolean decimalSignIsImplied, String input) throws ParseException {
        if (isEmptyOrNullTrim(input)) {
            return formatNumber(occurMinTimes, mask, input);
        }
        // A scale of -1 skips BigDecimal handling entirely. Implied mode multiplies, e.g. "1.5"
        // with scale 2 gives "150". Otherwise extra digits are cut toward zero, e.g. "1.239" gives
        // "1.23" and "-1.239" gives "-1.23".
        if (scale > -1) {
            BigDecimal big = toBigDecimal(input);
            if (decimalSignIsImplied) {
                big = big.scaleByPowerOfTen(scale);
            } else {
                big = big.setScale(scale, RoundingMode.DOWN);
            }
            if (!mask.equals(EMPTY_STRING)) {
                // For negative values the first character of the mask is dropped, as in
                // fixupOutputImpliedDecimal.
                return formatNumberBig(big.signum() < 0 ? mask.substring(1) : mask, big);
            }
            return big.toPlainString();
        }
        if (!mask.equals(EMPTY_STRING)) {
            return fpPad(occurMinTimes, mask, input);
        }
        return input;
    }

    public final static String FIXUP_OUTPUT_FLOAT = "fixupOutputFloat";

    /**
     * Format a FLOAT.
     * A trailing <i>.0</i> is stripped from the input.
     *
     * @param occurMinTimes calculation if needed for empty or NULL
     * @param mask if empty, then no formatting is applied
     * @param input value as string to be formatted
     */
    public static String fixupOutputFloat(int occurMinTimes, String mask, String input)
            throws ParseException {
        if (isEmptyOrNullTrim(input)) {
            // Empty input keeps the missing marker or returns null unless a value is required and
            // a mask exists; in that case the mask is applied to "0".
            if (occurMinTimes <= 0 || mask.equals(EMPTY_STRING)) {
                return odtMissingOrNull(input);
            }
            input = "0"; //$NON-NLS-1$
        }
        // Only an exact ".0" suffix is removed, e.g. "3.0" becomes "3"; "3.00" is left intact.
        if (input.endsWith(".0")) {
            input = input.substring(0, input.length() - 2);
        }
        if (!mask.equals(EMPTY_STRING)) {
            return fpPad(occurMinTimes, mask, input);
        }
        return input;
    }

    public final static String FORMAT_NUMBER = "formatNumber";

    /**
     * Format a number using the mask. Return NULL for empty values.
     */
    public static String formatNumber(int occurMinTimes, String mask, String number) throws ParseException {
        // Empty input returns the missing marker or null, unless occurrences are required and a
        // mask is given; then the mask formats 0, e.g. mask "00" yields "00".
        if (isEmptyOrNullTrim(number)) {
            if (occurMinTimes <= 0 || mask.equals(EMPTY_STRING)) {
                return odtMissingOrNull(number);
            }
            return formatNumberLong(mask, 0);
        }
        return formatNumberBig(mask, toBigDecimal(number));
    }

    public final static String FORMAT_NUMBER_LONG = "formatNumberLong";

    /**
     * Format a number using the mask.
     */
    public static String formatNumberLong(String mask, long number) throws ParseException {
        // A new DecimalFormat is built on each call, so no formatter instance is shared between
        // calls; an invalid mask makes the DecimalFormat constructor throw
        // IllegalArgumentException.
        NumberFormat format = new DecimalFormat(mask);
        return format.format(number);
    }

    public static String formatNumberBig(String mask, BigDecimal number) throws ParseException {
        // DecimalFormat rounds HALF_EVEN by default, so mask "0.0" formats 1.25 as "1.2".
        NumberFormat format = new DecimalFormat(mask);
        return format.format(number);
    }

    public final static String CONVERT_DATA_FROM_BINARY = "convertDataFromBinary";

    /**
     * Return a String.
     */
    public static String convertDataFromBinary(boolean input, int dataType, int dataFormat, String elemName,
            byte[] value) {
        // Null or zero-length input returns null without touching the execution context.
        if ((value == null) || (value.length == 0)) { // test that an empty string is really what is being asked for
            return null;
        }
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        BinaryConverter converter = ec.getBinaryConverter();
        int outlen = -1;
        try {
            // Uses the converter owned by the execution context; a ConversionException is reported
            // on the context, and outlen stays -1 so the method returns null.
            outlen = converter.convert(input, value, 0, value.length, -1,
                    dataType, dataFormat, elemName, null, INPUT, false, false, 0);
        } catch (ConversionException e) {
            e.report(ec, SeverityLevel.ERROR);
        }
        if (outlen < 0) {
            return null;
        }
        // Only the first outlen characters of the converter's output buffer belong to this result.
        return new String(converter.getOutputBuffer(), 0, outlen);
    }

    public final static String CONVERT_DATA_TO_BINARY = "convertDataToBinary";

    /**
     * Return a byte[].
     */
    public static byte[] convertDataToBinary(boolean input, int dataType, int dataFormat, String elemName,
            String value) {
        // Both sentinel markers count as empty here and yield null.
        if (isEmptyOrNull(value)) {
            return null;
        }
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        BinaryConverter converter = ec.getBinaryConverter();
        int outlen = -1;
        try {
            // getBytes uses the platform default charset to produce the converter input.
            byte[] bytes = value.getBytes();
            outlen = converter.convert(input, bytes, 0, bytes.length, -1,
                    dataType, dataFormat, elemName, null, INPUT, false, false, 0);
        } catch (ConversionException e) {
            e.report(ec, SeverityLevel.ERROR);
        }
        if (outlen < 0) {
            return null;
        }
        byte[] retVal = new byte[outlen];
        char[] ch = converter.getOutputBuffer();
        // Each output char is narrowed to a byte, keeping only its low 8 bits.
        for (int i = 0; i < outlen; i++) {
            retVal[i] = (byte) ch[i];
        }
        return retVal;
    }

    /**
     * Splits the optional leading minus sign and the tail, which starts at the first '.' or,
     * failing that, the first 'E'. Only the integer digits go through the mask, and the tail is
     * appended unchanged. Example: mask "000" with "-12.5" gives padNum "12", formatted "012",
     * result "-012.5".
     */
    protected static String fpPad(int occurMinTimes, String mask, String input) throws ParseException {
        // Support exponent (and anything else) by not doing leading 0 for now
        String padNum = input;
        String endString = EMPTY_STRING;
        if (input.startsWith("-")) {
            padNum = input.substring(1);
        }
        int endPad = padNum.indexOf('.');
        if (endPad < 0) {
            endPad = padNum.indexOf('E');
        }
        if (endPad >= 0) {
            endString = padNum.substring(endPad);
            padNum = padNum.substring(0, endPad);
        }
        String mantissa = formatNumber(occurMinTimes, mask, padNum);
        // formatNumber returns null for an empty integer part, e.g. ".5", when no value is
        // required; the empty string is used instead so the tail is still returned.
        if (mantissa == null) {
            mantissa = EMPTY_STRING;
        }
        if (input.startsWith("-")) {
            return "-" + mantissa + endString;
        } else {
            return mantissa + endString;
        }
    }

    public final static String ROUND = "round";

    /**
     * Delegates entirely to ArithmeticUtils.round.
     */
    public static BigDecimal round(String input, String scale, String roundingModeValue) throws ParseException {
        return ArithmeticUtils.round(input, scale, roundingModeValue);
    }

    public static final String PARSE_DATE_TIME = "parseDateTime";

    public static String parseDateTime(String pattern, String input, String mapElem) {
        DateTimeFormatter fmt = null;
        final MapExecutionRuntimeContext ec = getMapExecutionContext();
        try {
            // A pattern that cannot be compiled is reported on the context, tagged with the map
            // element and the pattern, and parsing is not attempted.
            fmt = DateTimeFormatsUtils.createDateTimeFormatter(pattern, true);
        } catch (Exception ex) {
            StatusItem re = ec.addItem(SeverityLevel.ERROR, 335, ex);
            ec.addMapNode(re, mapElem);
            re.addDescription(201, Messages.getMessage("RuntimeSupport_Pattern"), pattern);
            return null;
        }
        try {
            // A null input makes parse throw NullPointerException, which the catch below reports
            // like any other parse failure.
            TemporalAccessor ta = fmt.parse(input);
            LocalDate localDate = ta.query(TemporalQueries.localDate());
            LocalTime localTime = ta.query(TemporalQueries.localTime());
            // Missing date fields default to 1970-01-01 and missing time fields to midnight, e.g.
            // a pattern that reads only "13:45" gives 1970-01-01T13:45; any zone information in
            // the input is not kept.
            LocalDateTime ldt = LocalDateTime.of(localDate != null ? localDate : EPOCH_DATE,
                    localTime != null ? localTime : LocalTime.MIDNIGHT);
            String ret = DateTimeFormats.formatDateTime(ldt);
            return ret;
        } catch (Exception ex) {
            StatusItem re = ec.addItem(SeverityLevel.ERROR, 336, ex);
            ec.addMapNode(re, mapElem);
            re.addDescription(201, Messages.getMessage("RuntimeSupport_Pattern"), pattern);
            re.addDescription(202, input);
            return null;
        }
    }

    public static final String FORMAT_DATE_TIME = "formatDateTime";

    public static String formatDateTime(String pattern, String input, String mapElem) {
        // Blank input yields null before the pattern is compiled.
        if (isEmptyOrNullTrim(input)) {
            return null;
        }
        DateTimeFormatter dtfOut = null;
        final MapExecutionRuntimeContext ec = getMapExecutionContext();
        try {
            dtfOut = DateTimeFormatsUtils.createDateTimeFormatter(pattern, false);
        } catch (Exception ex) {
            StatusItem re = ec.addItem(SeverityLevel.ERROR, 335, ex);
            ec.addMapNode(re, mapElem);
            re.addDescription(201, Messages.getMessage("RuntimeSupport_Pattern"), pattern);
            return null;
        }
        try {
            Temporal dateTime = DateTimeFormats.parseDateTime(input);
            // Values without an offset are placed in the system default zone, while values that
            // carry an offset keep it as their zone before the output pattern is applied.
            ZonedDateTime zonedDateTime = dateTime instanceof LocalDateTime
                    ? ZonedDateTime.of((LocalDateTime) dateTime, ZoneId.systemDefault())
                    : ZonedDateTime.ofInstant(LocalDateTime.from(dateTime), ZoneOffset.from(dateTime), ZoneId.from(dateTime));
            String formattedDateTime = dtfOut.format(zonedDateTime);
            return formattedDateTime;
        } catch (Exception ex) {
            StatusItem re = ec.addItem(SeverityLevel.ERROR, 336, ex);
            ec.addMapNode(re, mapElem);
            re.addDescription(202, input);
            return null;
        }
    }

    public final static String EXTRACT_FROM_DATE_TIME = "extractFromDateTime";

    /**
     * Non-blank input in the format read by DateTimeFormats.parseDateTime yields one part as text,
     * selected by what; values without an offset are first placed in the system default zone.
     */
    public static String extractFromDateTime(int what, String input, String mapElem) {
        if (isEmptyOrNullTrim(input)) { // test that an empty string is really what is being asked for
            return null;
        }
        try {
            Temporal temporal = DateTimeFormats.parseDateTime(input);
            OffsetDateTime offsetDateTime = temporal instanceof OffsetDateTime
                    ? ((OffsetDateTime) temporal)
                    : DateTimeFormats.toOffsetDateTime(temporal, ZoneId.systemDefault());
            // Codes 1 and 2 return the date and time parts; codes 3 to 9 return year down to
            // millisecond; 10 returns the offset; 11 to 13 return day of year, ISO day of week
            // (Monday is 1) and ISO week of week-based year. Any other code throws, and the catch
            // reports it and returns null.
            switch (what) {
                case 1:
                    return DateTimeFormats.formatDate(offsetDateTime);
                case 2:
                    return DateTimeFormats.formatTime(offsetDateTime);
                case 3:
                    return String.valueOf(offsetDateTime.get(ChronoField.YEAR));
                case 4:
                    return String.valueOf(offsetDateTime.get(ChronoField.MONTH_OF_YEAR));
                case 5:
                    return String.valueOf(offsetDateTime.get(ChronoField.DAY_OF_MONTH));
                case 6:
                    return String.valueOf(offsetDateTime.get(ChronoField.HOUR_OF_DAY));
                case 7:
                    return String.valueOf(offsetDateTime.get(ChronoField.MINUTE_OF_HOUR));
                case 8:
                    return String.valueOf(offsetDateTime.get(ChronoField.SECOND_OF_MINUTE));
                case 9:
                    return String.valueOf(offsetDateTime.get(ChronoField.MILLI_OF_SECOND));
                case 10: {
                    ZoneOffset offset = offsetDateTime.query(TemporalQueries.offset());
                    // Colons are removed from the offset id, e.g. "+01:00" becomes "+0100", while
                    // UTC stays "Z".
                    return offset == null ? null : offset.getId().replaceAll(":", EMPTY_STRING);
                }
                case 11:
                    return String.valueOf(offsetDateTime.get(ChronoField.DAY_OF_YEAR));
                case 12:
                    return String.valueOf(offsetDateTime.get(ChronoField.DAY_OF_WEEK));
                case 13:
                    return String.valueOf(offsetDateTime.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
                default:
                    throw new IllegalArgumentException("Type: " + what + " not implemented");
            }
        } catch (Exception ex) {
            MapExecutionRuntimeContext ec = getMapExecutionContext();
            final StatusItem re = ec.addItem(SeverityLevel.ERROR, 336, ex);
            ec.addMapNode(re, mapElem);
            re.addDescription(202, input);
            return null;
        }
    }

    public static final String ADD_TO_DATE_TIME = "addToDateTime";

    public static String addToDateTime(int what, int amount, String input, String mapElem) {
        // Blank input yields null; a negative amount subtracts.
        if (isEmptyOrNullTrim(input)) { // test that an empty string or null is really what is being asked for
            return null;
        }
        try {
            Temporal temporal = DateTimeFormats.parseDateTime(input);
            OffsetDateTime offsetDateTime = temporal instanceof OffsetDateTime
                    ? ((OffsetDateTime) temporal)
                    : DateTimeFormats.toOffsetDateTime(temporal, ZoneId.systemDefault());
            Temporal output = null;
            // Codes 1 to 8 add years down to milliseconds. Month and year additions clamp the day,
            // e.g. 2021-01-31 plus one month is 2021-02-28; any other code throws, and the catch
            // reports it and returns null.
            switch (what) {
                case 1:
                    output = offsetDateTime.plus(amount, ChronoUnit.YEARS);
                    break;
                case 2:
                    output = offsetDateTime.plus(amount, ChronoUnit.MONTHS);
                    break;
                case 3:
                    output = offsetDateTime.plus(amount, ChronoUnit.WEEKS);
                    break;
                case 4:
                    output = offsetDateTime.plus(amount, ChronoUnit.DAYS);
                    break;
                case 5:
                    output = offsetDateTime.plus(amount, ChronoUnit.HOURS);
                    break;
                case 6:
                    output = offsetDateTime.plus(amount, ChronoUnit.MINUTES);
                    break;
                case 7:
                    output = offsetDateTime.plus(amount, ChronoUnit.SECONDS);
                    break;
                case 8:
                    output = offsetDateTime.plus(amount, ChronoUnit.MILLIS);
                    break;
                default:
                    IllegalArgumentException exc = new IllegalArgumentException("Type: " + what + " not implemented");
                    throw exc;
            }
            return output != null ? DateTimeFormats.formatDateTime(output) : null;
        } catch (Exception ex) {
            MapExecutionRuntimeContext ec = getMapExecutionContext();
            final StatusItem re = ec.addItem(SeverityLevel.ERROR, 336, ex);
            ec.addMapNode(re, mapElem);
            re.addDescription(202, input);
            return null;
        }
    }

    public final static String CONVERT_DATA_DATE = "convertDataDate";

    /**
     * Constant true, passed as a fixed argument to the converter calls in this class.
     */
    public static final boolean INPUT = true;

    public static String convertDataDate(boolean input, int dataType, int dataFormat, int minSize, int maxSize,
            String elemName, String value) {
        // Markers and blank values are returned as they are, not as null.
        if (isOdtMissingOrOdtNull(value)) {
            return value;
        }
        if (isEmptyOrNullTrim(value)) { // test that an empty string is really what is being asked for
            return value;
        }
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        DateConverter converter = ec.getDateConverter();
        int outlen = -1;
        try {
            outlen = converter.convert(input, value.toCharArray(), 0, value.length(),
                    minSize, maxSize, dataType, dataFormat, elemName, null);
        } catch (ConversionException e) {
            e.report(ec, SeverityLevel.ERROR);
        }
        // On conversion failure the original value is returned rather than null.
        if (outlen >= 0) {
            return new String(converter.getOutputBuffer(), 0, outlen);
        } else {
            return value;
        }
    }

    public static final String CONVERT_DATETIME_TO_DATE = "convertDateTimeToDate";

    public static String convertDateTimeToDate(String elemName, int resultErrorSide, String dateTime) {
        // Markers pass through unchanged, while blank input becomes null.
        if (isOdtMissingOrOdtNull(dateTime)) {
            return dateTime;
        }
        if (isEmptyOrNullTrim(dateTime)) {
            return null;
        } else {
            // Cuts at the first 'T' when it is not the first character. A warning is added when
            // the dropped part holds anything besides T, zeros, '.' and ':'. Both
            // "2020-01-02T00:00:00" and "2020-01-02T10:00:00" return "2020-01-02", but only the
            // second warns.
            int tInd = dateTime.indexOf('T');
            if (tInd > 0) {
                String time = dateTime.substring(tInd);
                if (!containsOnly(time, new char[] { 'T', '0', '.', ':' })) {
                    MapExecutionRuntimeContext ec = getMapExecutionContext();
                    final StatusItem re = ec.addItem(SeverityLevel.WARN, 327);
                    ec.addMapNode(re, elemName);
                    re.addDescription(202, dateTime);
                    re.setSide(resultErrorSide);
                }
                return dateTime.substring(0, tInd);
            } else {
                return dateTime;
            }
        }
    }

    public static final String GET_CURRENT_DATE_TIME = "getCurrentDateTime";

    public static String getCurrentDateTime() {
        // Uses the system clock and the default zone offset.
        OffsetDateTime now = OffsetDateTime.now();
        return DateTimeFormats.formatDateTime(now);
    }

    public static final String GET_EXEC_PROPERTY = "getExecProperty";

    public static Object getExecProperty(String name) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        // Safe to call without a current context or property map; both cases give null.
        if (ec == null) {
            return null;
        }
        Map<String, Object> props = ec.getExecutionProperties();
        if (props == null) {
            return null;
        }
        Object value = props.get(name);
        return value;
    }

    public static final String REPLACE_EXEC_PROPERTIES = "replaceExecProperties";

    /**
     * Replace execution properties in the given string; returns the string unchanged if nothing can be replaced.
     */
    public static String replaceExecProperties(String name) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        // Returns the argument unchanged when there is no context or the interpolator yields null.
        if (ec == null) {
            return name;
        }
        String value = PropertiesInterpolator.replace(ec.getExecutionProperties(), name);
        if (value == null) {
            return name;
        }
        return value;
    }

    public final static String GET_VARIABLE = "getVariable";

    /**
     * Get a variable from the map.
     */
    public static String getVariable(String name) {
        // Requires a current context; only a missing variable map is tolerated.
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        Map<String, String> map = ec.getVariableMap();
        if (map == null) {
            return null;
        }
        return map.get(name);
    }

    public final static String SET_VARIABLE = "setVariable";

    /**
     * Set a variable into the map.
     */
    public static void setVariable(String name, String value) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        Map<String, String> map = ec.getVariableMap();
        // The variable map is created lazily on first write and stored back on the context.
        if (map == null) {
            map = new HashMap<String, String>();
            ec.setVariableMap(map);
        }
        // A null value removes the key, so a later getVariable returns null just as for a name
        // that was never set.
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    public static final String SAVE_OUTPUT_VALUE = "saveOutputValue";

    /**
     * Returns its value argument so the call can be used inside an expression.
     */
    public static String saveOutputValue(String elem, String value, Object context) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        ec.saveOutputValue(elem, value, context);
        return value;
    }

    public static final String GET_SAVED_OUTPUT_VALUE = "getSavedOutputValue";

    public static String getSavedOutputValue(String elem, Object context) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        // Values are expected to be Strings as stored by saveOutputValue; anything else fails the
        // cast.
        String value = (String) ec.getSavedOutputValue(elem, context);
        return value;
    }

    public static final String SAVE_ITER_VALUE = "saveIterValue";

    @SuppressWarnings("unchecked")
    public static List<?> saveIterValue(String elem, Object values, List<Object> contexts) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        List<Object> list = ec.sequenceToList(values);
        // An empty contexts list gets one null entry so the save always has a context; this
        // changes the caller's list.
        if (contexts.size() == 0) {
            contexts.add(null);
        }
        ec.saveOutputIterValues(elem, list, contexts);
        return list;
    }

    public static final String GET_SAVED_ITER_VALUE = "getSavedIterValue";

    public static List<?> getSavedIterValue(String elem, Object context) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        List<?> list = ec.getSavedOutputIterValues(elem, context);
        // Never returns null; an absent entry yields a new empty list.
        if (list == null) {
            list = new ArrayList<Object>();
        }
        return list;
    }

    public static final String RESET_ITER_SAVED = "resetIterSaved";

    public static void resetIterSaved(Object context) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        ec.resetIterSaved(context);
    }

    public final static String GET_FILE_SEQUENCE_NUMBER = "getFileSequenceNumber";

    /**
     * Passing this as maxNumber turns off the maximum check.
     */
    public final static long UNBOUNDED_FILE_SEQUENCE_NUMBER = -1;

    /**
     * Get and increment a persistent file sequence number.
     * 
     * Assumes the file can never reach Long.MAX_VALUE so resets to 1 when it reaches Long.MAX_VALUE.
     *
     */
    public static long getFileSequenceNumber(String filePath) {
        return getFileSequenceNumber(filePath, UNBOUNDED_FILE_SEQUENCE_NUMBER);
    }

    /**
     * Get and increment a persistent file sequence number.
     * @param filePath
     * 
     * @param maxNumber defines the maximum number for the sequence number. When the sequence exceeds this value, the 
     * number is set back to 1.
     */
    public static long getFileSequenceNumber(String filePath, long maxNumber) {
        return FileSequenceNumber.get(filePath, maxNumber);
    }

    /**
     * Synchronized on the class so that threads in this JVM take turns. A FileLock coordinates
     * with other processes, but a second overlapping lock from the same JVM would throw
     * OverlappingFileLockException.
     */
    private static class FileSequenceNumber {
        public static synchronized long get(String filePath, long maxNumber) {
            if (isEmpty(filePath)) {
                throw new IllegalArgumentException("filePath is empty");
            }
            MapExecutionRuntimeContext ec = getMapExecutionContext();
            String fixedPath = filePath;
            // Paths containing "context" are first interpolated with the execution properties,
            // then every path goes through the single-argument interpolation.
            if (fixedPath.contains("context")) {
                fixedPath = PropertiesInterpolator.replace(ec.getExecutionProperties(), filePath);
            }
            fixedPath = PropertiesInterpolator.replace(fixedPath);
            String seqString = null;
            File seqFile = new File(fixedPath);
            FileChannel channel = null;
            FileLock lock = null;
            RandomAccessFile raFile = null;
            try {
                // A missing file is created empty, and an empty read below starts the sequence at
                // 1; if creation fails, a fatal item is recorded and -1 returned.
                if (!seqFile.exists()) {
                    if (!seqFile.createNewFile()) {
                        final StatusItem re = ec.addItem(SeverityLevel.FATAL, 3016);
                        re.addDescription(201, Messages.getMessage("RuntimeSupport_File"),
                                seqFile.getAbsolutePath());
                        re.addDescription(201, Messages.getMessage("RuntimeSupport_Error"),
                                Messages.getMessage("RuntimeSupport_FileCreationFailed"));
                        return -1;
                    }
                }
                // At most 100 bytes are read, matching the 100-byte region that is locked.
                byte[] bytes = new byte[100];
                raFile = new RandomAccessFile(seqFile, "rw");
                channel = raFile.getChannel();
                int numTries = 0;
                // Up to 10 non-blocking attempts 50 ms apart, about half a second in all; the
                // IOException thrown after that is caught below and results in -1.
                while (numTries++ < 10) {
                    lock = channel.tryLock(0, 100, false); // read & write should be exclusive
                    if (lock != null) {
                        break;
                    }
                    // else backoff
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
                // didn't get the lock so don't bother trying to read the file.
                if (lock == null) {
                    throw new IOException("Giving up trying to get lock for file"); //$NON-NLS-1$
                }
                // got a lock, do the read
                int len = raFile.read(bytes);
                if (len > 0) {
                    seqString = new String(bytes, 0, len);
                } else {
                    seqString = BOOL_TRUE_NUM;
                }
                seqString = seqString.trim();
                // Returns the number read and stores that number plus one, e.g. file "41" returns
                // 41 and writes "42". The reset happens only when the value is greater than
                // maxNumber: with maxNumber 50, file "51" returns 1 and writes "2". Resetting at
                // Long.MAX_VALUE keeps the +1 from overflowing.
                long controlNumber = Long.parseLong(seqString);
                if ((controlNumber == Long.MAX_VALUE) || (maxNumber > -1 && controlNumber > maxNumber)) {
                    controlNumber = 1;
                }
                seqString = Long.toString(controlNumber + 1);
                raFile.seek(0);
                bytes = seqString.getBytes("US-ASCII");
                raFile.write(bytes);
                // In case the number of digits goes down, get rid of remaining digits.
                raFile.setLength(bytes.length);
                return controlNumber;
            } catch (Exception e) {
                final StatusItem re = ec.addItem(SeverityLevel.FATAL, 3016);
                re.addDescription(201, Messages.getMessage("RuntimeSupport_File"),
                        seqFile.getAbsolutePath());
                return -1;

            } finally {
                // Releases the lock before closing the channel and the file; an error here is
                // recorded but does not change the returned number.
                try {
                    if (lock != null) {
                        lock.release();
                    }
                    if (channel != null) {
                        channel.close();
                    }
                    if (raFile != null) {
                        raFile.close();
                    }
                } catch (Exception ex) {
                    final StatusItem re = ec.addItem(SeverityLevel.FATAL, 3016, ex);
                    re.addDescription(201, Messages.getMessage("RuntimeSupport_File"),
                            seqFile.getAbsolutePath());
                    re.addDescription(201, Messages.getMessage("RuntimeSupport_Error"),
                            Messages.getMessage("RuntimeSupport_FailedToReleaseLock"));
                }
            }
        }
    }

    public final static String GET_BYTES_URL = "getBytesUrl";

    public static byte[] getBytesUrl(String urlStr) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        // When caching is on, entries are keyed by the URL text and the stored array itself is
        // returned.
        if (ec.isCaching()) {
            byte[] bytes = (byte[]) ec.getCachedItem(urlStr);
            if (bytes != null) {
                return bytes;
            }
        }
        try {
            URL url = new URL(urlStr);
            byte[] bytes = getBytesFromInputStream(new BufferedInputStream(url.openConnection().getInputStream()));
            if (ec.isCaching()) {
                ec.addCachedItem(urlStr, bytes);
            }
            return bytes;
        } catch (MalformedURLException e) {
            final StatusItem re = ec.addItem(SeverityLevel.ERROR, 318, e);
            re.addDescription(201, urlStr);
            return null;
        } catch (IOException e) {
            final StatusItem re = ec.addItem(SeverityLevel.ERROR, 306, e);
            re.addDescription(201, urlStr);
            return null;
        }
    }

    public final static String PUT_BYTES_URL = "putBytesUrl";

    public static void putBytesUrl(String urlStr, byte[] bytes) {
        try {
            URL url = new URL(urlStr);
            OutputStream os = new BufferedOutputStream(url.openConnection().getOutputStream());
            os.write(bytes);
            os.close();
        } catch (IOException e) {
            MapExecutionRuntimeContext ec = getMapExecutionContext();
            final StatusItem re = ec.addItem(SeverityLevel.ERROR, 306, e);
            re.addDescription(201, urlStr);
        }
    }

    /**
     * Copy buffer size of 16 KiB per read.
     */
    protected static final int BUF_SIZE = 16384;

    /**
     * Reads the whole stream into memory and closes the input stream.
     */
    protected static final byte[] getBytesFromInputStream(InputStream inStr) throws IOException {
        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
        copyStreams(inStr, outStr);
        inStr.close();
        outStr.close();
        return outStr.toByteArray();
    }

    /**
     * Copies until end of stream and returns the number of bytes copied.
     */
    protected static final int copyStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUF_SIZE];
        int nb = 0;
        int total = 0;
        while (true) {
            nb = inputStream.read(buffer);
            if (nb == -1) {
                break;
            }
            total += nb;
            outputStream.write(buffer, 0, nb);
        }
        return total;
    }

    public final static String VALIDATE_LENGTH = "validateLength";

    public static String validateLength(
            boolean optional, int minSize, int maxSize, List<?> valItems, String value) {
        int len;
        // Empty text and both markers count as length 0.
        if (isEmptyOrNull(value)) {
            len = 0;
        } else {
            len = value.length();
        }
        // A minSize of -1 disables the minimum. An optional value is checked only when non-empty,
        // e.g. optional with min 3 accepts "" but reports "ab" with code 501. The value is always
        // returned unchanged.
        if ((minSize != -1) && ((optional && (len > 0)) || !optional)) {
            if (len < minSize) {
                addSizeError(valItems, 501, value);
            }
        }
        if ((maxSize != -1) && (len > maxSize)) {
            addSizeError(valItems, 500, value);
        }
        return value;
    }

    public final static String IS_VALID = "isValid";

    public static boolean isValid(List<?> validLineColumnNumber, String mapElemString) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        boolean result = true;
        // False when a validation element for these items is already registered in the context's
        // validation map.
        ValidationElem ve = ec.getValidationElem(validLineColumnNumber, mapElemString);
        if (ec.getValidationElemMap().get(ve) != null) {
            result = false;
        }
        return result;
    }

    public final static String VALIDATE_VALUE = "validateValue";

    /**
     * Null and blank values are returned without checks; other values are trimmed and looked up in
     * the value set at valueMapInd. A value that is not found is reported with code 505, and the
     * trimmed value is still returned.
     */
    public static String validateValue(String value, List<?> valItems, int valueMapInd) {
        if (value == null) {
            return value;
        }
        value = value.trim();
        if (value.length() == 0) {
            return value;
        }
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        Set<String> valueSet = ec.getValueSet(valueMapInd);
        if ((valueSet != null) && valueSet.contains(value)) {
            return value;
        }
        ValidationElem ve = ec.getValidationElem(valItems, 0);
        ve.addDescription(202, null, value);
        ve.setSeverity(SeverityLevel.ERROR);
        ve.setCode(505);
        validationReportSubstituteFirst(ve, valItems);
        return value;
    }

    public final static String VALIDATION_REPORT = "validationReport";

    public static Object validationReport(List<?> valItems) {
        return validationReportValue(valItems, null);
    }

    public final static String CAST_FAILURE = "castFailure";

    /**
     * Tries to repair a value whose cast failed; value must not be null. Each branch either
     * returns repaired text or reports the value through validationReportValue, which returns
     * null.
     */
    public static Object castFailure(List<?> valItems, int expectedType, String value) {
        if (expectedType == 30) {
            String result = null;
            // A 10-character date gets midnight appended, e.g. "2020-01-02" becomes
            // "2020-01-02T00:00:00"; other lengths go through DATE_TIME_CHECKERS.
            if (value.length() == 10) {
                try {
                    DateTimeFormats.parseDate(value);
                } catch (Exception e) {
                    return validationReportValue(valItems, value);
                }
                result = value + "T00:00:00";
                return result;
            }
            for (DateTimeChecker checker : DATE_TIME_CHECKERS) {
                try {
                    result = checker.check(value);
                } catch (Exception e) {
                    result = null;
                }
                if (result != null) {
                    break;
                }
            }
            if (result == null) {
                return validationReportValue(valItems, value);
            }
            return result;
        } else if (expectedType == 31 && value.length() == 4) {
            try {
                DateTimeFormats.parseDate("CCYY", value);
            } catch (Exception e) {
                return validationReportValue(valItems, value);
            }
            return value + "-01-01";
        } else if (expectedType == 31 && value.length() == 7) {
            try {
                DateTimeFormats.parseDate("CCYY_MM", value);
            } catch (Exception e) {
                return validationReportValue(valItems, value);
            }
            return value + "-01";
        } else if (expectedType == 32 && value.length() >= 19) {
            try {
                DateTimeFormats.parseTime(value.substring(11, 19));
            } catch (Exception e) {
                return validationReportValue(valItems, value);
            }
            return value.substring(11, 19);
        } else if (CommonTypes.isCategory(101, expectedType)) {
            // Case-insensitive "true"/"false" become "1"/"0". For type 22, blank becomes "0",
            // commas become dots without further checks, e.g. "1,5" gives "1.5", and other text is
            // rewritten in plain notation, e.g. "1E+3" gives "1000".
            if (value.equalsIgnoreCase(BOOL_TRUE)) {
                return BOOL_TRUE_NUM;
            } else if (value.equalsIgnoreCase(BOOL_FALSE)) {
                return BOOL_FALSE_NUM;
            } else if (expectedType == 22) {
                if (isBlank(value)) {
                    return BOOL_FALSE_NUM;
                }
                if (value.contains(",")) { //$NON-NLS-1$
                    return value.replace(',', '.');
                }
                try {
                    BigDecimal d = new BigDecimal(value);
                    return d.toPlainString();
                } catch (NumberFormatException e) {
                }
            }
        }
        // Every value that was not repaired above is reported, and null is returned.
        return validationReportValue(valItems, value);
    }

    /**
     * Walks the items by following each element's next index. The first element gets the value as
     * a description but is not put into the validation map, while later ones are registered there.
     * Always returns null.
     */
    protected static Object validationReportValue(List<?> valItems, String value) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        valItems = fixValidationItems(valItems);
        List<ValidationElem> validationElems = new ArrayList<ValidationElem>();
        int nextIndex = 0;
        boolean firstTime = true;
        do {
            ValidationElem ve = ec.getValidationElem(valItems, nextIndex);
            if (firstTime) {
                if (value != null) {
                    ve.addDescription(202, null, value);
                }
                firstTime = false;
            } else {
                ec.getValidationElemMap().put(ve, ve);
            }
            validationElems.add(ve);
            nextIndex = ve.getNextIndex();
        } while (nextIndex < valItems.size());
        addValidationElems(ec, validationElems);
        return null;
    }

    /**
     * Works from last to first, passing the status item returned for each element as the parent of
     * the element before it.
     */
    private static void addValidationElems(MapExecutionRuntimeContext ec, List<ValidationElem> valElems) {
        StatusItem parentStatusItem = null;
        for (int i = valElems.size() - 1; i >= 0; i--) {
            ValidationElem ve = valElems.get(i);
            parentStatusItem = ve.addSingleReport(parentStatusItem);
        }
    }

    /**
     * Builds a new list with each "null" string replaced by a real null; the elements must
     * themselves be non-null, since equals is called on each.
     */
    private static List<?> fixValidationItems(List<?> valItems) {
        List<Object> fixedReports = new ArrayList<Object>();
        int len = valItems.size();
        for (int i = 0; i < len; i++) {
            if (valItems.get(i).equals("null")) {
                fixedReports.add(null);
            } else {
                fixedReports.add(valItems.get(i));
            }
        }
        return fixedReports;
    }

    /**
     * Same walk as validationReportValue, but the caller's element, which already carries its code
     * and description, takes the first position.
     */
    private static void validationReportSubstituteFirst(ValidationElem ve, List<?> valItems) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        valItems = fixValidationItems(valItems);
        List<ValidationElem> validationElems = new ArrayList<ValidationElem>();
        int nextIndex = 0;
        boolean firstTime = true;
        do {
            if (!firstTime) {
                ve = ec.getValidationElem(valItems, nextIndex);
                ec.getValidationElemMap().put(ve, ve);
            } else {
                ec.getValidationElem(valItems, nextIndex);
                firstTime = false;
            }
            validationElems.add(ve);
            nextIndex = ve.getNextIndex();
        } while (nextIndex < valItems.size());
        addValidationElems(ec, validationElems);
    }

    /**
     * The value is escaped so that control characters are visible in the report.
     */
    private static void addSizeError(List<?> valItems, int code, String value) {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        ValidationElem ve = ec.getValidationElem(valItems, 0);
        ve.addDescription(202, null, escapeForPrint(value));
        ve.setCode(code);
        validationReportSubstituteFirst(ve, valItems);
    }

    public final static String EXECUTE_MAP = "executeMap";

    /**
     * Always throws UnsupportedOperationException.
     */
    public static void executeMap(String mapPath, String[] properties) {
        throw new UnsupportedOperationException("executeMap not implemented");
    }

    public final static String NULL_FUNCTION = "nullFunction";

    public static void nullFunction() {
    }

    public final static String NULL_FUNCTION2 = "nullFunction2";

    public static void nullFunction2() {
    }

    public final static String ABSORB = "absorb";

    /**
     * Discards its argument.
     */
    public static void absorb(String toBitBucket) {
    }

    public static boolean isPrimitive(Object o) {
        // Throws NullPointerException for a null argument.
        return BOXED_TYPES.contains(o.getClass());
    }

    /**
     * Trims before parsing. Null or unparseable text is reported on the context and becomes
     * BigDecimal.ZERO, so callers go on with 0; e.g. "abc" yields 0.
     */
    private static BigDecimal toBigDecimal(String input) {
        try {
            if (null == input) {
                throw new NumberFormatException();
            }
            return new BigDecimal(input.trim());
        } catch (NumberFormatException e) {
            MapExecutionRuntimeContext ec = getMapExecutionContext();
            final StatusItem re = ec.addItem(SeverityLevel.ERROR, 348, e);
            re.addDescription(202, input);
            re.addDescription(201, Messages.getMessage("RuntimeSupport_InvalidDecimal"), input);
            return BigDecimal.ZERO;
        }
    }

    private static MapExecutionRuntimeContext getMapExecutionContext() {
        return MapExecutionRuntimeContextManager.get();
    }

    /**
     * @return the external map execution property. null if there is no such Map
     */
    private static Map<String, Object> getExecPropsExternalMap() {
        MapExecutionRuntimeContext ec = getMapExecutionContext();
        if (ec == null) {
            return null;
        }
        Map<String, Object> props = ec.getExecutionProperties();
        if (props == null) {
            return null;
        }
        // The map is stored as an execution property under this key; its value must be a Map, or
        // the caller's use of it fails.
        Object externalMap = props.get("org.talend.transform.externalmap");
        Map<String, Object> transformExternalMap = (Map<String, Object>) externalMap;
        return transformExternalMap;
    }

    public final static String GETVALUEFROMEXTERNALMAP = "getValueFromExternalMap";

    /**
     * Get a value from externalMap execution property.
     *
     * @return null if key is absent or if there is no externalMap execution property (an error is reported then).
     */
    public static Object getValueFromExternalMap(String key) {
        // A key absent from an existing map returns null without any report. Only a missing map is
        // reported, and only when a context exists.
        Map<String, Object> transformExternalMap = getExecPropsExternalMap();
        if (transformExternalMap != null) {
            return transformExternalMap.get(key);
        }

        MapExecutionRuntimeContext ec = getMapExecutionContext();
        if (ec == null) {
            return null;
        }
        final StatusItem re = ec.addItem(SeverityLevel.ERROR, 352);
        re.addDescription(201, Messages.getMessage("RuntimeSupport_GetErr_MissingExternalMap", key));
        return null;
    }

    public final static String PUT_VALUE_TO_EXTERNAL_MAP = "putValueToExternalMap";

    /**
     * Save a value to externalMap execution property.
     * An error is reported if there is no externalMap execution property.
     */
    public static void putValueToExternalMap(String key, Object value) {
        Map<String, Object> transformExternalMap = getExecPropsExternalMap();
        if (transformExternalMap != null) {
            // Writes into the map object held by the execution properties, so the value is visible
            // to later getValueFromExternalMap calls.
            transformExternalMap.put(key, value);
        } else {
            MapExecutionRuntimeContext ec = getMapExecutionContext();
            if (ec == null) {
                return;
            }
            final StatusItem re = ec.addItem(SeverityLevel.ERROR, 352);
            re.addDescription(201, Messages.getMessage("RuntimeSupport_PutErr_MissingExternalMap", key));
        }
    }

    /**
     * Overload that formats an OffsetDateTime directly through DateTimeFormats.
     */
    protected static String formatDateTime(OffsetDateTime odt) {
        return DateTimeFormats.formatDateTime(odt);
    }
}
