package org.talend.maplang.el.interpreter.impl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.parser.DslEscapeUtils;

/**
 * Helpers of the expression values: presence, literals, hexadecimal bytes and ISO date-times.
 */
public class ExprValueUtils {

    /** "0x" followed by pairs of hexadecimal digits */
    private static final Pattern HEX_STRING = Pattern.compile("0[xX]([0-9a-fA-F]{2})*");

    private static final char QUOTE = '\'';

    private static final char ESCAPE = '\\';

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ExprValueUtils() {

    }

    /**
     * @return false for null and for the empty string
     */
    public static boolean hasValue(Object value) {
        // A string of only spaces counts as having a value.
        return value != null && !(value instanceof String && ((String) value).isEmpty());
    }

    /**
     * @return true for a string that holds bytes in hexadecimal: "0x" followed by pairs of digits,
     *         e.g. "0x0A1B"
     */
    public static boolean isHexStringCandidate(Object value) {
        // "0x" alone matches, since zero digit pairs are allowed. A byte array or an odd digit
        // count does not match.
        return value instanceof String && HEX_STRING.matcher((String) value).matches();
    }

    /**
     * Decodes hexadecimal digits, with or without a leading "0x".
     * 
     * @throws IllegalArgumentException
     *             if the text is not an even number of hexadecimal digits
     */
    static byte[] hexToBytes(String hex) {
        // Only one leading prefix is removed. An empty text, or "0x" alone, gives an empty array.
        String digits = hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex;
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException(hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a character that is not a base-16 digit, which the
            // check below turns into an exception.
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException(hex);
            }
            // Shifting the high digit by 4 multiplies it by 16, so "1B" gives 16 + 11 = 27. Values
            // above 127 wrap on the cast, so "FF" gives 255, stored as -1.
            bytes[i] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    /**
     * @return "0x" followed by two upper-case hexadecimal digits per byte
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder(2 + 2 * bytes.length).append("0x");
        for (byte b : bytes) {
            // The shift keeps the sign of a negative byte, so the mask keeps only four bits; -1
            // gives 0xF twice, written "FF".
            buf.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return buf.toString();
    }

    /**
     * Quotes a string as a string literal (escaped by {@link DslEscapeUtils#escape(String)}).
     */
    public static String singleQuote(String value) {
        return QUOTE + DslEscapeUtils.escape(value) + QUOTE;
    }

    /**
     * The text of a string literal: the quotes are removed when there are, and a backslash gives the
     * character that follows it (the reverse of {@link #singleQuote(String)}). Without quotes, the
     * text is kept as it is.
     */
    static String unquote(String literal) {
        // A lone quote is shorter than 2 and comes back unchanged, while "''" gives the empty
        // string.
        if (literal.length() < 2 || literal.charAt(0) != QUOTE || literal.charAt(literal.length() - 1) != QUOTE) {
            return literal;
        }
        String text = literal.substring(1, literal.length() - 1);
        if (text.indexOf(ESCAPE) < 0) {
            return text;
        }
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash at the very end has nothing to escape and is kept. Escapes are not
            // translated, so backslash-n gives "n".
            if (c == ESCAPE && i + 1 < text.length()) {
                c = text.charAt(++i);
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Parses an ISO date-time, with an offset (gives an OffsetDateTime) or without (gives a
     * LocalDateTime), e.g. "2020-01-02T10:00:00+02:00" or "2020-01-02T10:00". With allowDateOnly, an
     * ISO date alone gives the start of that day.
     * 
     * @throws ExprValueException
     *             if the text is none of these
     */
    public static Temporal parseToDateTimeTemporal(String value, boolean allowDateOnly) {
        // Surrounding whitespace is ignored, but error messages show the value as given.
        String text = value.trim();
        try {
            return OffsetDateTime.parse(text);
        } catch (DateTimeParseException e) {
            // try the other forms
        }
        try {
            return LocalDateTime.parse(text);
        } catch (DateTimeParseException e) {
            // try the other forms
        }
        if (allowDateOnly) {
            try {
                // A date alone always gives a LocalDateTime at 00:00, never an OffsetDateTime.
                return LocalDate.parse(text).atStartOfDay();
            } catch (DateTimeParseException e) {
                // reported below
            }
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.notConvertible", value, "STRING", "DATETIME"));
    }

    /**
     * Parses an ISO time, without an offset (gives a LocalTime) or with (gives an OffsetTime).
     * 
     * @throws ExprValueException
     *             if the text is neither
     */
    static Temporal parseToTimeTemporal(String value) {
        String text = value.trim();
        try {
            // Text with an offset fails here and is tried as an OffsetTime below.
            return LocalTime.parse(text);
        } catch (DateTimeParseException e) {
            // try with an offset
        }
        try {
            return OffsetTime.parse(text);
        } catch (DateTimeParseException e) {
            // The cause is the OffsetTime failure; the first failure is not kept.
            throw new ExprValueException(Messages.getMessage("ExprValue.notConvertible", value, "STRING", "TIME"), e);
        }
    }
}
