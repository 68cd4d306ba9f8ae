package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;

import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * A value computed by an expression, with its operations and conversions. Failing operations and
 * conversions throw {@link ExprValueException}.
 */
public interface ExprValue extends Comparable<ExprValue> {

    /**
     * Tells whether a Java value can be held by an expression value: null, or a value of a class
     * known to {@link ExprValueType#getType(Class)}.
     */
    static boolean isSupported(Object value) {
        // For example, a plain Object is not supported, since getType has no type for its class.
        return value == null || ExprValueType.getType(value.getClass()) != null;
    }

    boolean hasValue();

    Object getValue();

    /**
     * Gives the natural order of values, unlike the comparison below that takes an operator.
     */
    @Override
    int compareTo(ExprValue other);

    ExprValue add(ExprValue b);

    ExprValue subtract(ExprValue b);

    ExprValue multiply(ExprValue b);

    ExprValue divide(ExprValue b);

    ExprValue modulo(ExprValue b);

    ExprValue or(ExprValue b);

    ExprValue and(ExprValue b);

    ExprValue not();

    /**
     * Compares expression values by their content, separately from Object.equals.
     */
    boolean isEqualTo(ExprValue other);

    /**
     * Compares with the operator of a comparison node type (EQUAL, NOT_EQUAL, LOWER, ...).
     */
    boolean compareTo(ELNodeType opType, ExprValue b);

    /**
     * Compares with the operator of a comparison node type, numbers being equal when they differ
     * by no more than epsilon.
     */
    boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon);

    /**
     * Converts the value to the Java class of the given type.
     */
    Object toValue(ExprValueType type);

    /**
     * @return a numeric value when this is a string holding a number, otherwise this value
     */
    ExprValue convertStringOperandToNumericIfPossible();

    BigDecimal bigDecimalValue();

    byte[] bytesValue();

    Integer intValue();

    Long longValue();

    Float floatValue();

    Double doubleValue();

    String stringValue();

    Boolean booleanValue();

    LocalDate dateValue();

    OffsetDateTime dateTimeValue();

    /**
     * @return the date-time, with or without offset
     */
    Temporal dateTimeAsTemporalValue();

    LocalTime timeValue();

    /**
     * @return the time, with or without offset
     */
    Temporal timeAsTemporalValue();

    ExprValueType getType();

    /**
     * The value converted to the given type.
     */
    default Object getValue(ExprValueType type) {
        return toValue(type);
    }

    default boolean isNull() {
        // True for a null value whatever its type.
        return getValue() == null;
    }

    default boolean isBoolean() {
        return getType() == ExprValueType.BOOLEAN;
    }

    default boolean isInteger() {
        return getType() == ExprValueType.INTEGER;
    }

    default boolean isLong() {
        return getType() == ExprValueType.LONG;
    }

    default boolean isFloat() {
        return getType() == ExprValueType.FLOAT;
    }

    default boolean isDouble() {
        return getType() == ExprValueType.DOUBLE;
    }

    default boolean isBigDecimal() {
        return getType() == ExprValueType.BIGDECIMAL;
    }

    default boolean isString() {
        return getType() == ExprValueType.STRING;
    }

    default boolean isBytes() {
        return getType() == ExprValueType.BYTES;
    }

    default boolean isDate() {
        return getType() == ExprValueType.DATE;
    }

    default boolean isTime() {
        return getType() == ExprValueType.TIME;
    }

    default boolean isDateTime() {
        return getType() == ExprValueType.DATETIME;
    }

    /**
     * A string holding a number is not numeric. Use convertStringOperandToNumericIfPossible()
     * first.
     */
    default boolean isNumeric() {
        return isType(ExprValueType.INTEGER, ExprValueType.LONG, ExprValueType.FLOAT, ExprValueType.DOUBLE,
                ExprValueType.BIGDECIMAL);
    }

    default boolean isTemporal() {
        return isType(ExprValueType.DATE, ExprValueType.TIME, ExprValueType.DATETIME);
    }

    /**
     * @return true when the type of this value is one of the given types
     */
    default boolean isType(ExprValueType... types) {
        // The type is read once, then compared by identity, which is valid for enum constants.
        ExprValueType type = getType();
        for (ExprValueType t : types) {
            if (t == type) {
                return true;
            }
        }
        // With no types given, the result is false, so isNotType() with no types is true.
        return false;
    }

    default boolean isNotType(ExprValueType... types) {
        return !isType(types);
    }
}
