package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;

/**
 * The value of an annotation parameter evaluated for a datum; a constant value is evaluated once.
 */
public class AnnotationParamValue {

    private final String name;

    private final Object value;

    private final boolean constant;

    public AnnotationParamValue(String name, Object value, boolean constant) {
        this.name = name;
        this.value = value;
        this.constant = constant;
    }

    public boolean isConstant() {
        return constant;
    }

    /**
     * @return the value converted to a boolean by the expression language rules; false for a null or
     *         missing value
     */
    public boolean getValueAsBoolean(MqlInterpreterContext context) {
        if (value == null || MissingDatum.isMissingValue(value)) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return context.getMqlExprValueFactory().create(value, context.getDatumConfig().getDatumAdapter())
                .booleanValue();
    }
}
