package org.talend.transform.io.flat;

import java.util.List;

import org.talend.transform.io.flat.antlr.CharScanner;

/**
 * Printable forms of patterns and stop lists for logs and error messages.
 */
public class StopListPrintUtils {

    private StopListPrintUtils() {
    }

    /**
     * Control characters are shown as escapes (\n, \r, \t, \\uXXXX) and the end of input as &lt;EOF&gt;.
     */
    public static String escapeForPrint(String s) {
        // Null prints as the word null, not as an empty string.
        if (s == null) {
            return "null"; //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\n':
                sb.append("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                sb.append("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                sb.append("\\t"); //$NON-NLS-1$
                break;
            // EOF_CHAR is U+FFFF, above the control ranges tested below, so it would otherwise be
            // printed raw. It is matched here first.
            case CharScanner.EOF_CHAR:
                sb.append("<EOF>"); //$NON-NLS-1$
                break;
            default:
                if (c < ' ' || (c >= 0x7f && c < 0xa0)) {
                    sb.append(String.format("\\u%04X", (int) c)); //$NON-NLS-1$
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    public static String listToString(List<StopElem> list) {
        StringBuilder sb = new StringBuilder("["); //$NON-NLS-1$
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
