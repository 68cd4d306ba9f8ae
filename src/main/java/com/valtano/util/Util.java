package com.valtano.util;

import org.talend.transform.runtime.common.PropertiesInterpolator;

/**
 * Small helpers for the command-line tools and configurations.
 */
public class Util {

    private Util() {
    }

    /**
     * The elements separated by spaces; "null" for a null array.
     */
    public static String arrayToString(Object[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Null elements print as "null".
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Replaces ${name} references by system properties; unknown references are left as they are.
     */
    public static String substituteProperties(String text) {
        return PropertiesInterpolator.replace(text);
    }

    /**
     * The cause of an exception, or null when it has none.
     */
    public static Throwable getExceptionCause(Throwable ex) {
        Throwable cause = ex.getCause();
        // Guards against a cause equal to the exception itself, which would make a loop over the
        // cause chain run forever.
        return cause == ex ? null : cause;
    }

    /**
     * Replaces the escapes \t \n \r \f \b \0 \\ \" \' and \\uXXXX by the characters they stand for;
     * a backslash before any other character is kept.
     */
    public static String unescapeAll(String text) {
        // Null, and text without a backslash, are returned as they are.
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i++);
            // A trailing lone backslash is kept.
            if (c != '\\' || i == text.length()) {
                sb.append(c);
                continue;
            }
            char e = text.charAt(i++);
            switch (e) {
            case 't':
                sb.append('\t');
                break;
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'b':
                sb.append('\b');
                break;
            // Only one NUL is produced, with no octal digits read: "\012" becomes a NUL followed
            // by "12".
            case '0':
                sb.append('\0');
                break;
            case '\\':
            case '"':
            case '\'':
                sb.append(e);
                break;
            case 'u':
                if (i + 4 <= text.length()) {
                    try {
                        sb.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException ex) {
                        // not an escape: kept as it is
                    }
                }
                sb.append(c).append(e);
                break;
            default:
                sb.append(c).append(e);
            }
        }
        return sb.toString();
    }
}
