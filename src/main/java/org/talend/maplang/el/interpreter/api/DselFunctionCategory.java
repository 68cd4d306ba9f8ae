package org.talend.maplang.el.interpreter.api;

/**
 * Categories of the expression language functions ({@link ExprLangFunction#getDefaultCategory()}).
 */
public class DselFunctionCategory {

    public static final String TEMPORAL = "temporal";

    /**
     * Only constants; no instances.
     */
    private DselFunctionCategory() {

    }
}
