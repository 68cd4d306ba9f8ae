/*
 * Defines the property keys that tag schema elements with expression and I/O settings, mostly
 * built by prefixing short keys with "talend.expr.". The nested enum holds each property's short
 * key, an optional category naming the read or write URL, and two flags. The public expression
 * constants are read from the enum, so each key string is defined in one place. Static helpers
 * filter the enum values by flag or category, keeping declaration order.
 */
package org.talend.transform.schema;

import java.util.ArrayList;
import java.util.List;

public class SchemaExpressionConstants {

    private static final String EXPR_PREFIX = "talend.expr.";

    private static final String IO_READ = "io.read.";

    /**
     * Yields "io.read.url" with no expression prefix; it serves as the category of the read-URL
     * entries, so getProperties(IO_READ_URL) returns those four.
     */
    public static final String IO_READ_URL = IO_READ + "url";

    private static final String IO_WRITE = "io.write.";

    public static final String IO_WRITE_URL = IO_WRITE + "url";

    /**
     * These element keys use their own "talend.element" prefix and have no enum entry, so no
     * helper returns them.
     */
    public static final String ELEMENT_PROPERTY_KEY_OFFSET = "talend.element.property.key.offset";

    public static final String ELEMENT_PROPERTY_KEY_LEVEL = "talend.element.property.key.level";

    public static final String ELEMENT_PROPERTY_KEY_NAME = "talend.element.property.key.name";

    /**
     * The operand key is built directly and has no enum entry, so the filtering helpers never
     * return it.
     */
    public static final String EXPRESSION_OPERAND = EXPR_PREFIX + "operand";

    /**
     * Reading the enum here works inside the static initializer because EXPR_PREFIX and
     * IO_READ_URL are compile-time constants the enum can use before this class finishes
     * initializing; this key becomes "talend.expr.emit".
     */
    public static final String EXPRESSION_EMIT = ExpressionProperty.EMIT.getExprPropKey();

    public static final String EXPRESSION_IS_PRESENT = ExpressionProperty.IS_PRESENT.getExprPropKey();

    public static final String EXPRESSION_VALUE = ExpressionProperty.VALUE.getExprPropKey();

    public static final String EXPRESSION_UTIL = ExpressionProperty.UTIL.getExprPropKey();

    public static final String EXPRESSION_SET_LOOP_COUNT = ExpressionProperty.LOOP_COUNT.getExprPropKey();

    public static final String EXPRESSION_SET_OFFSET = ExpressionProperty.OFFSET.getExprPropKey();

    public static final String EXPRESSION_SET_LENGTH = ExpressionProperty.LENGTH.getExprPropKey();

    public static final String EXPRESSION_IO_READ_NESTED = ExpressionProperty.IO_READ_NESTED.getExprPropKey();

    public static final String EXPRESSION_IO_READ_URL_REP = ExpressionProperty.IO_READ_URL_REP.getExprPropKey();

    public static final String EXPRESSION_IO_READ_URL_VALUE_CST = ExpressionProperty.IO_READ_URL_VALUE_CST.getExprPropKey();

    public static final String EXPRESSION_IO_READ_URL_START_OFFSET = ExpressionProperty.IO_READ_URL_START_OFFSET.getExprPropKey();

    public static final String EXPRESSION_IO_READ_URL_LENGTH = ExpressionProperty.IO_READ_URL_LENGTH.getExprPropKey();

    public static final String EXPRESSION_IO_WRITE_URL_REP = ExpressionProperty.IO_WRITE_URL_REP.getExprPropKey();

    public static final String EXPRESSION_IO_WRITE_URL_VALUE_ARG = ExpressionProperty.IO_WRITE_URL_VALUE_ARG.getExprPropKey();

    public static final String EXPRESSION_IO_WRITE_URL_VALUE_CST = ExpressionProperty.IO_WRITE_URL_VALUE_CST.getExprPropKey();

    public static final String EXPRESSION_IO_WRITE_URL_APPEND = ExpressionProperty.IO_WRITE_URL_APPEND.getExprPropKey();

    public enum ExpressionProperty {
        /**
         * The two-argument form leaves the category null and cacheable false; three arguments add
         * the cacheable flag.
         */
        EMIT("emit", true),
        IS_PRESENT("present", true, true),
        VALUE("value", true),
        UTIL("util", true, true),
        LOOP_COUNT("loop.count", true, true),
        OFFSET("offset", true, true),
        LENGTH("length", true, true),

        /**
         * Matches the (key, convertible) constructor, so it has no category and is neither
         * convertible nor cacheable.
         */
        IO_READ_NESTED("io.read.nested", false),
        /**
         * The (key, category, convertible) constructor fixes cacheable to false, so no categorized
         * entry is cacheable.
         */
        IO_READ_URL_REP("io.read.url.rep", IO_READ_URL, false),
        IO_READ_URL_VALUE_CST("io.read.url.value.cst", IO_READ_URL, false),
        IO_READ_URL_START_OFFSET("io.read.url.start.offset", IO_READ_URL, true),
        IO_READ_URL_LENGTH("io.read.url.length", IO_READ_URL, true),
        IO_WRITE_URL_REP("io.write.url.rep", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_CST("io.write.url.value.cst", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_ARG("io.write.url.value.arg", IO_WRITE_URL, true),
        IO_WRITE_URL_APPEND("io.write.url.append", IO_WRITE_URL, false)
        ;

        private String key;

        private String category;

        /**
         * True only for IS_PRESENT, UTIL, LOOP_COUNT, OFFSET and LENGTH.
         */
        private boolean cacheable;

        private boolean convertible;

        private ExpressionProperty(String key, boolean convertible) {
            this(key, convertible, false);
        }

        private ExpressionProperty(String key, boolean convertible, boolean cacheable) {
            this(key, null, convertible, cacheable);
        }

        private ExpressionProperty(String key, String category, boolean convertible) {
            this(key, category, convertible, false);
        }

        private ExpressionProperty(String key, String category, boolean convertible, boolean cacheable) {
            this.key = key;
            this.category = category;
            this.convertible = convertible;
            this.cacheable = cacheable;
        }

        /**
         * Builds a new string on each call; LOOP_COUNT gives "talend.expr.loop.count".
         */
        public String getExprPropKey() {
            return new StringBuilder()
                    .append(EXPR_PREFIX)
                    .append(key)
                    .toString();
        }

        public boolean isCacheable() {
            return cacheable;
        }

        public boolean isConvertible() {
            return convertible;
        }

        public boolean hasCategory() {
            if (category != null) {
                return true;
            }
            return false;
        }

        public String getCategory() {
            return category;
        }

        /**
         * Returns a new array of the five cacheable entries, IS_PRESENT through LENGTH, in
         * declaration order.
         */
        public static ExpressionProperty[] getCacheableExpressionProperties() {
            List<ExpressionProperty> properties = new ArrayList<>();
            for (ExpressionProperty property : values()) {
                if (property.isCacheable()) {
                    properties.add(property);
                }
            }
            return properties.toArray(new ExpressionProperty[properties.size()]);
        }

        /**
         * Keeps convertible entries without a category, giving EMIT through LENGTH (seven
         * entries). IO_READ_NESTED fails the convertible test, and the categorized convertible URL
         * entries fail the category test.
         */
        public static ExpressionProperty[] getSingleConvertibleProperties() {
            List<ExpressionProperty> properties = new ArrayList<>();
            for (ExpressionProperty property : values()) {
                if (property.isConvertible() && !property.hasCategory()) {
                    properties.add(property);
                }
            }
            return properties.toArray(new ExpressionProperty[properties.size()]);
        }

        /**
         * Calls equals on the argument, so a null category throws NullPointerException. An
         * unmatched category yields an empty array. IO_WRITE_URL yields REP, VALUE_CST, VALUE_ARG
         * and APPEND.
         */
        public static ExpressionProperty[] getProperties(String category) {
            List<ExpressionProperty> properties = new ArrayList<>();
            for (ExpressionProperty property : values()) {
                if (category.equals(property.getCategory())) {
                    properties.add(property);
                }
            }
            return properties.toArray(new ExpressionProperty[properties.size()]);
        }
    }

}
