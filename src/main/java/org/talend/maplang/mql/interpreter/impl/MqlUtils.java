package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;

/**
 * Helpers on paths and values of the query language.
 */
public final class MqlUtils {

    /**
     * A path segment "@n" selects the n-th alternative of a choice.
     */
    private static final String ALTERNATIVE_PREFIX = "@";

    private MqlUtils() {
    }

    /**
     * Returns the alias of the items of an iterated array: the explicit alias, else the last segment
     * of the source path without its predicates (e.g. "rows" for "input.rows[0].rows"). An
     * expression source or a variable gives no implicit alias.
     *
     * @param sourcePath the path of the array, null for an expression source
     * @param sourceNode the source expression
     * @param alias the explicit alias or null
     * @param arrayMqlSchema the schema of the iterated array
     * @return the alias or null
     */
    public static String getImplicitAliasForArrayItem(String sourcePath, ELNode sourceNode, String alias,
            ArrayMqlSchema arrayMqlSchema) {
        return getImplicitAliasForArrayItem(sourcePath, alias, arrayMqlSchema);
    }

    public static String getImplicitAliasForArrayItem(String sourcePath, String alias, ArrayMqlSchema arrayMqlSchema) {
        if (alias != null) {
            return alias;
        }
        if (sourcePath == null) {
            return null;
        }
        String lastSegment = getLastSegment(sourcePath);
        String name = removePredicates(lastSegment);
        // A last segment that is empty or starts with '$' (a variable) gives no implicit alias,
        // e.g. "input.$items" gives null.
        return name.isEmpty() || name.startsWith("$") ? null : name;
    }

    private static String getLastSegment(String path) {
        String rest = path;
        // Each pass drops everything up to and including the next dot reported by nextDotIndex.
        // The loop stops when it reports none (negative), which leaves the last segment.
        int nextDotIndex = HPathUtils.nextDotIndex(rest);
        while (nextDotIndex >= 0) {
            rest = rest.substring(nextDotIndex + 1);
            nextDotIndex = HPathUtils.nextDotIndex(rest);
        }
        return rest;
    }

    /**
     * @return the name of a path segment, without the predicates ("rows" for "rows[0]"); a
     *         back-quoted name is kept whole
     */
    public static String removePredicates(String segment) {
        return segment.substring(0, getPredicatesIndex(segment));
    }

    /**
     * @return the index of the first '[' of a segment that is not in a back-quoted name, or the length
     *         of the segment when it has no predicate
     */
    public static int getPredicatesIndex(String segment) {
        boolean quoted = false;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c == '`') {
                // Skipping the second back quote leaves the name quoted, so in "`a``[0]`" the '['
                // stays part of the name and is not a predicate.
                if (quoted && i + 1 < segment.length() && segment.charAt(i + 1) == '`') {
                    i++; // doubled back quote inside a name
                } else {
                    quoted = !quoted;
                }
            } else if (c == '[' && !quoted) {
                return i;
            }
        }
        // An empty segment, or one with no unquoted '[', gives its full length, so
        // removePredicates returns it unchanged.
        return segment.length();
    }

    /**
     * @return true when the path is the prefix or starts with it followed by a field or a predicate
     *         (e.g. "r", "r.name" and "r[0]" start with "r", "rows" does not)
     */
    public static boolean pathStartsWith(String path, String prefix) {
        if (!path.startsWith(prefix)) {
            return false;
        }
        if (path.length() == prefix.length()) {
            return true;
        }
        // The character after the prefix must be a separator. This keeps a longer name that shares
        // the prefix from matching.
        char next = path.charAt(prefix.length());
        return next == '.' || next == '[';
    }

    /**
     * @return true when the first segment of the path, without its predicates, is the given name
     */
    public static boolean isFirstSegmentOf(String segment, String path) {
        int nextDotIndex = HPathUtils.nextDotIndex(path);
        // A path without a dot is its own first segment.
        String firstSegment = nextDotIndex >= 0 ? path.substring(0, nextDotIndex) : path;
        return removePredicates(firstSegment).equals(segment);
    }

    /**
     * @return true for a segment selecting an alternative of a choice ("@0", "@1"...)
     */
    public static boolean isAlternative(String segment) {
        // "@" alone is not an alternative: at least one digit must follow the prefix.
        if (segment.length() <= ALTERNATIVE_PREFIX.length() || !segment.startsWith(ALTERNATIVE_PREFIX)) {
            return false;
        }
        for (int i = ALTERNATIVE_PREFIX.length(); i < segment.length(); i++) {
            if (!Character.isDigit(segment.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the index of the alternative selected by the segment (see {@link #isAlternative(String)})
     */
    public static int getAlternativeIndex(String segment) {
        // Call this only when isAlternative is true. A digit run beyond the int range still makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(segment.substring(ALTERNATIVE_PREFIX.length()));
    }

    /**
     * @return true when the value is neither null nor missing
     */
    public static boolean hasValue(Object value) {
        return value != null && !MissingDatum.isMissingValue(value);
    }

    /**
     * @return true for a number, or a string that the expression language reads as a number (e.g.
     *         " 12 ", "1.5e3")
     */
    public static boolean isNumberOrNumericString(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            return new ExprValueImpl(value).convertStringOperandToNumericIfPossible().isNumeric();
        }
        // Any other type, including null, is not numeric.
        return false;
    }
}
