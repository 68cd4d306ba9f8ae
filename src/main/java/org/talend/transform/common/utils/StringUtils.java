package org.talend.transform.common.utils;

/**
 * Static helpers that accept null; most return null for null text instead of throwing.
 */
public class StringUtils {

    private static final char PREFIX_SEPARATOR = ':';

    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        // Character.isWhitespace does not count the non-breaking space U+00A0, so text made of it
        // is not blank.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every character is a digit; the empty string is numeric, null is not.
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, such as Arabic-Indic digits,
            // not only 0 to 9.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an optional leading '+' or '-' followed by at least one digit and digits only.
     */
    public static boolean isSignNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        char first = str.charAt(0);
        // A lone sign leaves no digits and fails, and only one sign is allowed, so "+-1" is
        // rejected.
        String digits = first == '+' || first == '-' ? str.substring(1) : str;
        return !digits.isEmpty() && isNumeric(digits);
    }

    public static String leftPad(String str, int size, char padChar) {
        if (str == null) {
            return null;
        }
        // This never truncates: a size at or below the length returns str itself. For example,
        // leftPad("7", 3, '0') gives "007".
        int pads = size - str.length();
        return pads <= 0 ? str : String.valueOf(padChar).repeat(pads) + str;
    }

    public static String rightPad(String str, int size, char padChar) {
        if (str == null) {
            return null;
        }
        int pads = size - str.length();
        return pads <= 0 ? str : str + String.valueOf(padChar).repeat(pads);
    }

    /**
     * Removes the leading characters found in stripChars, or leading whitespace when stripChars is null.
     */
    public static String stripStart(String str, String stripChars) {
        if (str == null) {
            return null;
        }
        int start = 0;
        while (start < str.length() && isStripped(str.charAt(start), stripChars)) {
            start++;
        }
        return str.substring(start);
    }

    /**
     * Removes the trailing characters found in stripChars, or trailing whitespace when stripChars is null.
     */
    public static String stripEnd(String str, String stripChars) {
        if (str == null) {
            return null;
        }
        int end = str.length();
        while (end > 0 && isStripped(str.charAt(end - 1), stripChars)) {
            end--;
        }
        return str.substring(0, end);
    }

    private static boolean isStripped(char c, String stripChars) {
        // An empty stripChars matches nothing, so nothing is stripped.
        return stripChars == null ? Character.isWhitespace(c) : stripChars.indexOf(c) >= 0;
    }

    /**
     * Upper-cases (title case) the first character and leaves the rest unchanged.
     */
    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // This works on the code point, so a character outside the BMP changes as a whole and its
        // surrogate pair is skipped as one unit.
        int first = str.codePointAt(0);
        int title = Character.toTitleCase(first);
        if (first == title) {
            return str;
        }
        return new StringBuilder(str.length()).appendCodePoint(title).append(str, Character.charCount(first),
                str.length()).toString();
    }

    /**
     * The prefix of a qualified name, "" when the name has none.
     */
    public static String getPrefix(String qName) {
        if (qName == null) {
            return "";
        }
        // Only the first colon splits, so "a:b:c" has prefix "a".
        int idx = qName.indexOf(PREFIX_SEPARATOR);
        return idx < 0 ? "" : qName.substring(0, idx);
    }

    /**
     * Builds "prefix:localName", or localName alone when the prefix is blank.
     */
    public static String addPrefix(String localName, String prefix) {
        return isBlank(prefix) ? localName : prefix + PREFIX_SEPARATOR + localName;
    }

    /**
     * Turns the escapes "\n" and "\r" written as two characters into the newline and carriage return characters.
     */
    public static String unescapeNewline(String str) {
        if (str == null) {
            return null;
        }
        // Only these two escapes are handled; any other backslash sequence stays as written.
        return str.replace("\\n", "\n").replace("\\r", "\r");
    }
}
