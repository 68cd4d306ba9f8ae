package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.interpreter.impl.ExprValueImpl;

/**
 * A Java object of a type that the expression values do not support (e.g. the result of a Java
 * call). It has no {@link #getType() type}: it can be stored, passed to functions and Java calls,
 * and turned into its string form, but takes part in no operation.
 */
public class JavaExprValue extends ExprValueImpl {

    /**
     * Can hold null, since the Java call that gave it may return null.
     */
    private final Object _javaObject;

    public JavaExprValue(Object javaObject) {
        _javaObject = javaObject;
    }

    public Object getJavaObject() {
        return _javaObject;
    }

    @Override
    public Object getValue() {
        return _javaObject;
    }

    @Override
    public String stringValue() {
        // String.valueOf gives "null" for a null object instead of throwing.
        return String.valueOf(_javaObject);
    }

    @Override
    public String toString() {
        return _javaObject + ": " + _javaObject.getClass().getName();
    }
}
