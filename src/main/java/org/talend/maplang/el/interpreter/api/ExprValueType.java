package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

/**
 * Types of the expression values.
 */
public enum ExprValueType {
    BOOLEAN,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BIGDECIMAL,
    STRING,
    BYTES,
    DATE,
    TIME,
    DATETIME,
    /**
     * NULL has no Java class in getType, so getType never returns it.
     */
    NULL;

    /**
     * Returns the type of the values of the given class, or null for a class that the expression
     * values do not support. Times may carry an offset (OffsetTime) and date-times may or may not
     * (OffsetDateTime, LocalDateTime).
     */
    public static ExprValueType getType(Class<?> clazz) {
        // A null class gives null, the same result as an unsupported class, so callers cannot tell
        // the two apart.
        if (clazz == null) {
            return null;
        } else if (Boolean.class.equals(clazz)) {
            return BOOLEAN;
        } else if (Integer.class.equals(clazz)) {
            return INTEGER;
        } else if (Long.class.equals(clazz)) {
            return LONG;
        } else if (Float.class.equals(clazz)) {
            return FLOAT;
        } else if (Double.class.equals(clazz)) {
            return DOUBLE;
        } else if (BigDecimal.class.equals(clazz)) {
            return BIGDECIMAL;
        } else if (String.class.equals(clazz)) {
            return STRING;
        } else if (byte[].class.equals(clazz)) {
            return BYTES;
        } else if (LocalDate.class.equals(clazz)) {
            return DATE;
        } else if (LocalTime.class.equals(clazz) || OffsetTime.class.equals(clazz)) {
            return TIME;
        } else if (LocalDateTime.class.equals(clazz) || OffsetDateTime.class.equals(clazz)) {
            return DATETIME;
        }
        return null;
    }
}
