package org.talend.maplang.el.interpreter.api;

/**
 * Creates the expression values.
 */
public interface ExprValueFactory {

    /**
     * Wraps a Java value (null gives a null value).
     */
    ExprValue create(Object value);

    /**
     * Builds a value of the given class from its literal image (e.g. "12" with Integer.class).
     */
    ExprValue create(String image, Class<?> clazz);
}
