/*
 * Holds the category names that query language functions give as their default category; they are
 * plain string constants, and the private constructor keeps the class from being instantiated.
 */
package org.talend.maplang.mql.interpreter.function;

/**
 * Categories of the query language functions ({@link org.talend.maplang.el.interpreter.api.ExprLangFunction#getDefaultCategory()}).
 */
public class DsqlFunctionCategory {

    public static final String SPECIAL = "special";

    public static final String STRING = "string";

    public static final String MATHS = "maths";

    public static final String AGGREGATE = "aggregate";

    private DsqlFunctionCategory() {

    }
}
