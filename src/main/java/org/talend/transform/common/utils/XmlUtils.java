package org.talend.transform.common.utils;

public class XmlUtils {

    private static final char SUBSTITUTE_CHAR = '_';

    private XmlUtils() {
    }

    /**
     * Makes an XML local name (no colon) from any text: each character that may not stand in a name becomes '_',
     * and '_' is put in front when the first character may not start a name, so "1 a:b" gives "_1_a_b". Empty or
     * null text gives "_".
     */
    public static String escapeTag(String text) {
        if (text == null || text.isEmpty()) {
            return String.valueOf(SUBSTITUTE_CHAR);
        }
        StringBuilder sb = new StringBuilder(text.length() + 1);
        int first = text.codePointAt(0);
        // A '_' goes in front only of a first character that is a name character but not a start
        // character, such as a digit, '-' or '.'. Any other bad first character is itself replaced
        // below, so " a" gives "_a".
        if (!isNameStartChar(first) && isNameChar(first)) {
            sb.append(SUBSTITUTE_CHAR);
        }
        // Iterating by code point keeps characters at 0x10000 and above whole instead of splitting
        // them into surrogate halves.
        text.codePoints().forEach(c -> {
            if (isNameChar(c)) {
                sb.appendCodePoint(c);
            } else {
                sb.append(SUBSTITUTE_CHAR);
            }
        });
        return sb.toString();
    }

    /**
     * These are the XML 1.0 NameStartChar ranges with ':' left out, so the result is a local name.
     */
    private static boolean isNameStartChar(int c) {
        return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0xD6)
                || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
                || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
                || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
                || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    private static boolean isNameChar(int c) {
        return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
                || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }
}
