package org.talend.maplang.el.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.function.JavaExprValue;

/**
 * Creates {@link ExprValueImpl}s; a Java object of a type that the expression values do not
 * support is kept as a {@link JavaExprValue}, so that it can be stored and passed to Java calls.
 */
public class ExprValueFactoryImpl implements ExprValueFactory {

    @Override
    public ExprValue create(Object value) {
        // An unsupported object is wrapped rather than rejected.
        return ExprValue.isSupported(value) ? new ExprValueImpl(value) : new JavaExprValue(value);
    }

    @Override
    public ExprValue create(String image, Class<?> clazz) {
        // Throws ExprValueException when the image is no literal of the class.
        return new ExprValueImpl(image, clazz);
    }
}
