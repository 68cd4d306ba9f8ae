package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.internal.ExprLexer;

/**
 * Escapes of the expression and query languages. In a string literal, a quote or a backslash is
 * preceded by a backslash. A field name that is not a plain name (a letter or '_', then letters,
 * digits or '_', and no keyword of the expressions) is written between back quotes, a back quote inside being
 * doubled: <code>`first name`</code>.
 */
public class DslEscapeUtils {

    private static final char BACK_QUOTE = '`';

    private DslEscapeUtils() {

    }

    /**
     * @return the text to put between the quotes of a string literal
     */
    public static String escape(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // it's becomes it\'s, and a\b becomes a\\b.
            if (c == '\'' || c == '\\') {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * @return the name as it is when it is a valid name, otherwise the escaped name
     */
    public static String escapeFieldName(String name) {
        if (isValidDsqlFieldName(name)) {
            return name;
        }
        String backQuote = String.valueOf(BACK_QUOTE);
        // "first name" gives `first name`, and "a`b" gives `a``b`.
        return BACK_QUOTE + name.replace(backQuote, backQuote + backQuote) + BACK_QUOTE;
    }

    /**
     * @return true for a name between back quotes
     */
    public static boolean isEscaped(String name) {
        // At least two characters are required, so a lone back quote is not taken as escaped.
        return name.length() >= 2 && name.charAt(0) == BACK_QUOTE && name.charAt(name.length() - 1) == BACK_QUOTE;
    }

    /**
     * @return the name of an escaped name (see {@link #isEscaped(String)})
     */
    public static String unescape(String name) {
        String backQuote = String.valueOf(BACK_QUOTE);
        // Only for a name that isEscaped. It reverses escapeFieldName, so `a``b` gives a`b.
        return name.substring(1, name.length() - 1).replace(backQuote + backQuote, backQuote);
    }

    /**
     * @return true for a name that needs no escape: a letter or '_', then letters, digits or '_',
     *         and no keyword of the expressions, whatever its case
     */
    public static boolean isValidDsqlFieldName(String name) {
        // The empty name is not valid, so it is escaped as two back quotes.
        if (name.isEmpty() || !ExprLexer.isIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!ExprLexer.isIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        // A keyword such as "and" must be escaped, even though it has a valid shape.
        return !ExprLexer.isExprKeyword(name);
    }
}
