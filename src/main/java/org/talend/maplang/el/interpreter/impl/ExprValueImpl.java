package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * A value of one of the {@link ExprValueType types} (or null), with its operations and conversions.
 * <ul>
 * <li>Numbers are promoted along Integer, Long, Float, Double, BigDecimal; integer overflow and
 * division by zero are errors.</li>
 * <li><code>+</code> joins the string forms when either operand is a string; the other arithmetic
 * operators take a string that holds a number as that number.</li>
 * <li>An operation with a null operand gives null.</li>
 * <li>A string is compared with a value of another type once converted to that type; null is lower
 * than any other value.</li>
 * <li>Strings convert to numbers, booleans ("true", "false"), ISO dates, times and date-times, and
 * to bytes (hexadecimal when the string is "0x..." else UTF-8); bytes give "0x..." as string.</li>
 * <li>A date-time without offset is taken at UTC where an offset is needed.</li>
 * </ul>
 * The operations read the value through {@link #getValue()} and {@link #getType()}, so that
 * subclasses holding other kinds of values take part in them.
 */
public class ExprValueImpl implements ExprValue {

    /** number in decimal notation: the form of a numeric string */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Digits only, so "12." and "1e3" are no integers.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    private Object _value;

    /** null until init: the value is none of the supported types */
    private ExprValueType _type;

    /**
     * Leaves value and type null; a subclass calls init or overrides getValue and getType, which
     * all operations read.
     */
    protected ExprValueImpl() {

    }

    /**
     * @throws ExprValueException
     *             if the value is of no supported type
     */
    public ExprValueImpl(Object value) {
        init(value);
    }

    /**
     * Builds the value of a literal from its image: a string literal loses its quotes (when it has
     * them) and its escapes, a number its type suffix (e.g. "12L"), bytes are hexadecimal digits.
     * 
     * @throws ExprValueException
     *             if the image is no literal of the class
     */
    public ExprValueImpl(String image, Class<?> clazz) {
        init(parseImage(image, clazz));
    }

    /**
     * @throws ExprValueException
     *             if the value is of no supported type
     */
    protected void init(Object value) {
        // Null gets the NULL type, so a null type marks a value of no supported type or one not
        // yet initialised.
        ExprValueType type = value == null ? ExprValueType.NULL : ExprValueType.getType(value.getClass());
        if (type == null) {
            // Nothing is assigned when the type is unsupported.
            throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedValue", value.getClass().getName()));
        }
        _value = value;
        _type = type;
    }

    private static Object parseImage(String image, Class<?> clazz) {
        if (image == null) {
            // A null image gives the null value whatever the class.
            return null;
        }
        try {
            if (String.class.equals(clazz)) {
                return ExprValueUtils.unquote(image);
            } else if (Boolean.class.equals(clazz)) {
                return parseBoolean(image);
            } else if (byte[].class.equals(clazz)) {
                return ExprValueUtils.hexToBytes(image.trim());
            }
            // Strings, booleans and bytes return before the suffix is stripped, because a
            // hexadecimal image can end in B or D, which would be taken for a suffix.
            String number = stripNumberSuffix(image.trim());
            if (Integer.class.equals(clazz)) {
                return Integer.valueOf(number);
            } else if (Long.class.equals(clazz)) {
                return Long.valueOf(number);
            } else if (BigDecimal.class.equals(clazz)) {
                return new BigDecimal(number);
            } else if (Float.class.equals(clazz)) {
                return Float.valueOf(number);
            } else if (Double.class.equals(clazz)) {
                return Double.valueOf(number);
            }
        } catch (IllegalArgumentException e) {
            throw new ExprValueException(
                    Messages.getMessage("ExprValue.invalidLiteral", image, ExprValueType.getType(clazz)), e);
        }
        // Reached for a class that none of the branches handles.
        throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedValue", clazz.getName()));
    }

    private static String stripNumberSuffix(String number) {
        // Only the last character is dropped, so "12L" gives "12" and "1.5f" gives "1.5"; the
        // empty check keeps charAt from failing on a blank image.
        if (!number.isEmpty() && "lLfFdDbBmM".indexOf(number.charAt(number.length() - 1)) >= 0) {
            return number.substring(0, number.length() - 1);
        }
        return number;
    }

    private static Boolean parseBoolean(String text) {
        String trimmed = text.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(trimmed)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException(text);
    }

    private ExprValue newValue(Object value) {
        // Results are always plain ExprValueImpl, even when this is a subclass.
        return new ExprValueImpl(value);
    }

    @Override
    public boolean hasValue() {
        return ExprValueUtils.hasValue(getValue());
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public ExprValueType getType() {
        return _type;
    }

    // ------------------------------------------------------------------ operations

    @Override
    public ExprValue add(ExprValue b) {
        // Checked before the string join, so "a" + null gives null rather than "anull".
        if (isNull() || b.isNull()) {
            return newValue(null);
        }
        // Either side being a string makes + a join, so "1" + 2 gives "12" while "1" - 2 gives -1
        // through arithmetic.
        if (isString() || b.isString()) {
            return newValue(stringValue() + b.stringValue());
        }
        return arithmetic(ELNodeType.PLUS, b);
    }

    @Override
    public ExprValue subtract(ExprValue b) {
        return arithmetic(ELNodeType.MINUS, b);
    }

    @Override
    public ExprValue multiply(ExprValue b) {
        return arithmetic(ELNodeType.MULTIPLY, b);
    }

    @Override
    public ExprValue divide(ExprValue b) {
        return arithmetic(ELNodeType.DIVIDE, b);
    }

    @Override
    public ExprValue modulo(ExprValue b) {
        return arithmetic(ELNodeType.MODULO, b);
    }

    private ExprValue arithmetic(ELNodeType op, ExprValue b) {
        // Null is checked first, so null minus "abc" gives null rather than an error.
        if (isNull() || b.isNull()) {
            return newValue(null);
        }
        ExprValue x = convertStringOperandToNumericIfPossible();
        ExprValue y = b.convertStringOperandToNumericIfPossible();
        // A string that holds no number, or a boolean, bytes or date operand, makes the operation
        // fail rather than give null.
        if (!x.isNumeric() || !y.isNumeric()) {
            throw unsupportedOperation(op, b);
        }
        try {
            // Both operands are widened to the higher rank of the two, e.g. Integer 3 and Double
            // 0.5 are added as doubles, giving 3.5. Both ranks are at least 0 here, as both values
            // are numeric.
            switch (Math.max(numericRank(x.getType()), numericRank(y.getType()))) {
            case 0:
                return newValue(intOperation(op, x.intValue(), y.intValue()));
            case 1:
                return newValue(longOperation(op, x.longValue(), y.longValue()));
            case 2:
                return newValue(floatOperation(op, x.floatValue(), y.floatValue()));
            case 3:
                return newValue(doubleOperation(op, x.doubleValue(), y.doubleValue()));
            default:
                return newValue(decimalOperation(op, x.bigDecimalValue(), y.bigDecimalValue()));
            }
        } catch (ArithmeticException e) {
            // Overflow and division by zero end here, reported with the operator.
            throw new ExprValueException(Messages.getMessage("ExprValue.arithmeticError", op, e.getMessage()), e);
        }
    }

    /**
     * The promotion order of the numeric types, -1 for the others.
     */
    public static int numericRank(ExprValueType type) {
        switch (type) {
        case INTEGER:
            return 0;
        case LONG:
            return 1;
        case FLOAT:
            return 2;
        case DOUBLE:
            return 3;
        case BIGDECIMAL:
            return 4;
        default:
            return -1;
        }
    }

    private static int intOperation(ELNodeType op, int a, int b) {
        switch (op) {
        case PLUS:
            // The exact methods throw ArithmeticException on overflow, which arithmetic turns into
            // an ExprValueException.
            return Math.addExact(a, b);
        case MINUS:
            return Math.subtractExact(a, b);
        case MULTIPLY:
            return Math.multiplyExact(a, b);
        case DIVIDE:
            // Integer division truncates toward zero, e.g. 7 / 2 is 3 and -7 / 2 is -3; a zero
            // divisor throws ArithmeticException.
            return a / b;
        default:
            return a % b;
        }
    }

    private static long longOperation(ELNodeType op, long a, long b) {
        switch (op) {
        case PLUS:
            return Math.addExact(a, b);
        case MINUS:
            return Math.subtractExact(a, b);
        case MULTIPLY:
            return Math.multiplyExact(a, b);
        case DIVIDE:
            return a / b;
        default:
            return a % b;
        }
    }

    private static float floatOperation(ELNodeType op, float a, float b) {
        switch (op) {
        case PLUS:
            return a + b;
        case MINUS:
            return a - b;
        case MULTIPLY:
            return a * b;
        case DIVIDE:
            // Floating point division by zero throws nothing: it gives infinity or NaN, and that
            // value is returned as the result.
            return a / b;
        default:
            return a % b;
        }
    }

    private static double doubleOperation(ELNodeType op, double a, double b) {
        switch (op) {
        case PLUS:
            return a + b;
        case MINUS:
            return a - b;
        case MULTIPLY:
            return a * b;
        case DIVIDE:
            return a / b;
        default:
            return a % b;
        }
    }

    private static BigDecimal decimalOperation(ELNodeType op, BigDecimal a, BigDecimal b) {
        switch (op) {
        case PLUS:
            return a.add(b);
        case MINUS:
            return a.subtract(b);
        case MULTIPLY:
            return a.multiply(b);
        case DIVIDE:
            // Without a MathContext a quotient with no finite expansion, such as 1 / 3, throws;
            // DECIMAL128 rounds it to 34 digits, half-even. A zero divisor still throws.
            return a.divide(b, MathContext.DECIMAL128);
        default:
            // A zero divisor throws ArithmeticException here too.
            return a.remainder(b);
        }
    }

    @Override
    public ExprValue or(ExprValue b) {
        // Both operands are always evaluated, and booleanValue does not accept null, so a null
        // operand throws here instead of giving null as arithmetic does.
        return newValue(booleanValue() | b.booleanValue());
    }

    @Override
    public ExprValue and(ExprValue b) {
        return newValue(booleanValue() & b.booleanValue());
    }

    @Override
    public ExprValue not() {
        return newValue(!booleanValue());
    }

    /**
     * A string that holds a number in decimal notation gives an Integer, a Long or a BigDecimal
     * when it has no fraction or exponent (the first that fits), otherwise a Double.
     */
    @Override
    public ExprValue convertStringOperandToNumericIfPossible() {
        if (!isString()) {
            return this;
        }
        // Surrounding spaces are ignored, so " 42 " gives Integer 42.
        String text = ((String) getValue()).trim();
        // Text that is no decimal number, such as "abc", "NaN" or a suffixed "12L", stays a
        // string.
        if (!NUMBER.matcher(text).matches()) {
            return this;
        }
        if (!INTEGER.matcher(text).matches()) {
            // A fraction or an exponent gives a Double even when the value is whole: "12." and
            // "1e3" give 12.0 and 1000.0.
            return newValue(Double.valueOf(text));
        }
        BigInteger number = new BigInteger(text);
        // bitLength does not count the sign bit, so below 32 the number fits an int: 2147483647
        // and -2147483648 have 31 bits and stay Integer, while 2147483648 has 32 and becomes Long.
        if (number.bitLength() < Integer.SIZE) {
            return newValue(number.intValue());
        } else if (number.bitLength() < Long.SIZE) {
            return newValue(number.longValue());
        }
        return newValue(new BigDecimal(number));
    }

    // ------------------------------------------------------------------ comparisons

    @Override
    public int compareTo(ExprValue other) {
        if (!canBeComparedTo(other)) {
            throw notComparable(other);
        }
        return compareValues(this, other);
    }

    @Override
    public boolean isEqualTo(ExprValue other) {
        return compareTo(other) == 0;
    }

    @Override
    public boolean compareTo(ELNodeType opType, ExprValue b) {
        // Equality also goes through compareTo, so values that cannot be compared throw instead of
        // being unequal.
        if (opType == ELNodeType.EQUAL) {
            return isEqualTo(b);
        } else if (opType == ELNodeType.NOT_EQUAL) {
            return !isEqualTo(b);
        }
        return test(opType, compareTo(b));
    }

    /**
     * Numbers (or strings that hold numbers) are equal when they differ by no more than epsilon;
     * other values are compared without epsilon.
     */
    @Override
    public boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon) {
        // Null or non-numeric operands fall back to the exact comparison, which throws when they
        // cannot be compared.
        if (!canBeComparedWithEpsilonTo(b)) {
            return compareTo(opType, b);
        }
        // Numeric strings become numbers first, so "1.5" and 1.5 compare as numbers.
        BigDecimal x = convertStringOperandToNumericIfPossible().bigDecimalValue();
        BigDecimal y = b.convertStringOperandToNumericIfPossible().bigDecimalValue();
        // Within epsilon the values count as equal for every operator; otherwise the exact order
        // applies. With epsilon 0.05, 1.00 and 1.04 are equal so LOWER is false, while 1.00 and
        // 1.06 give LOWER true. The sign of epsilon is ignored.
        int comparison = x.subtract(y).abs().compareTo(epsilon.bigDecimalValue().abs()) <= 0 ? 0 : x.compareTo(y);
        return test(opType, comparison);
    }

    private boolean test(ELNodeType opType, int comparison) {
        switch (opType) {
        case EQUAL:
            return comparison == 0;
        case NOT_EQUAL:
            return comparison != 0;
        case LOWER:
            return comparison < 0;
        case LOWER_OR_EQUAL:
            return comparison <= 0;
        case GREATER:
            return comparison > 0;
        case GREATER_OR_EQUAL:
            return comparison >= 0;
        default:
            throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedComparison", opType));
        }
    }

    /**
     * True when both values are numbers, or both of the same type, or a date and a date-time, or
     * when one is a string that converts to the type of the other; null compares with anything.
     */
    protected boolean canBeComparedTo(ExprValue b) {
        if (isNull() || b.isNull()) {
            return true;
        }
        ExprValueType typeA = getType();
        ExprValueType typeB = b.getType();
        // A value of no supported type compares only with null.
        if (typeA == null || typeB == null) {
            return false;
        }
        // convertsTo performs the whole conversion and discards it, so a string is parsed here and
        // again in compareValues.
        return typeA == typeB || (isNumeric() && b.isNumeric()) || isDateAndDateTime(typeA, typeB)
                || (typeA == ExprValueType.STRING && convertsTo(this, typeB))
                || (typeB == ExprValueType.STRING && convertsTo(b, typeA));
    }

    protected boolean canBeComparedWithEpsilonTo(ExprValue b) {
        return !isNull() && !b.isNull() && convertStringOperandToNumericIfPossible().isNumeric()
                && b.convertStringOperandToNumericIfPossible().isNumeric();
    }

    private static boolean isDateAndDateTime(ExprValueType typeA, ExprValueType typeB) {
        return (typeA == ExprValueType.DATE && typeB == ExprValueType.DATETIME)
                || (typeA == ExprValueType.DATETIME && typeB == ExprValueType.DATE);
    }

    private static boolean convertsTo(ExprValue value, ExprValueType type) {
        try {
            value.toValue(type);
            return true;
        } catch (ExprValueException e) {
            return false;
        }
    }

    /**
     * Compares two values that {@link #canBeComparedTo(ExprValue) can be compared}.
     */
    private static int compareValues(ExprValue a, ExprValue b) {
        if (a.isNull() || b.isNull()) {
            // Null orders before any value: null against 5 gives -1, two nulls give 0.
            return Boolean.compare(!a.isNull(), !b.isNull());
        }
        ExprValueType typeA = a.getType();
        ExprValueType typeB = b.getType();
        if (a.isNumeric() && b.isNumeric()) {
            return compareNumbers(a, b);
        }
        if (typeA == ExprValueType.STRING && typeB != ExprValueType.STRING) {
            // The converted value is no longer a string, so the recursion ends after one step.
            return compareValues(new ExprValueImpl(a.toValue(typeB)), b);
        }
        if (typeB == ExprValueType.STRING && typeA != ExprValueType.STRING) {
            return compareValues(a, new ExprValueImpl(b.toValue(typeA)));
        }
        switch (typeA) {
        case BOOLEAN:
            return a.booleanValue().compareTo(b.booleanValue());
        case STRING:
            return a.stringValue().compareTo(b.stringValue());
        case BYTES:
            // Bytes compare as unsigned, so 0xFF is greater than 0x01, and a prefix is lower than
            // a longer array.
            return Arrays.compareUnsigned(a.bytesValue(), b.bytesValue());
        case DATE:
            if (typeB == ExprValueType.DATE) {
                return a.dateValue().compareTo(b.dateValue());
            }
            // A date against a date-time is taken at the start of its day, so a date equals its
            // own midnight.
            return compareDateTimes(a.dateTimeAsTemporalValue(), b.dateTimeAsTemporalValue());
        case TIME:
            return compareTimes(a.timeAsTemporalValue(), b.timeAsTemporalValue());
        default:
            return compareDateTimes(a.dateTimeAsTemporalValue(), b.dateTimeAsTemporalValue());
        }
    }

    private static int compareNumbers(ExprValue a, ExprValue b) {
        int rank = Math.max(numericRank(a.getType()), numericRank(b.getType()));
        // Integer and Long compare as long, Float and Double as double, and anything paired with a
        // BigDecimal as BigDecimal.
        if (rank <= 1) {
            return Long.compare(a.longValue(), b.longValue());
        } else if (rank <= 3) {
            // A Float is widened to double here, so 0.1f compares greater than 0.1d, since its
            // double form is 0.10000000149...
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        return a.bigDecimalValue().compareTo(b.bigDecimalValue());
    }

    /**
     * Times with offsets are compared on the UTC time line; a time without offset is taken at UTC
     * when the other has one.
     */
    private static int compareTimes(Temporal a, Temporal b) {
        if (a instanceof LocalTime && b instanceof LocalTime) {
            return ((LocalTime) a).compareTo((LocalTime) b);
        }
        // The corrected nano of day is not wrapped into one day: 01:00+02:00 gives minus one hour
        // and sorts below 00:30Z, as the UTC moments do.
        return Long.compare(utcNanoOfDay(toOffsetTime(a)), utcNanoOfDay(toOffsetTime(b)));
    }

    private static OffsetTime toOffsetTime(Temporal time) {
        return time instanceof LocalTime ? ((LocalTime) time).atOffset(ZoneOffset.UTC) : (OffsetTime) time;
    }

    private static long utcNanoOfDay(OffsetTime time) {
        // The long literal keeps the product from overflowing int: an offset of 18 hours is 64800
        // seconds, or 64,800,000,000,000 nanoseconds.
        return time.toLocalTime().toNanoOfDay() - time.getOffset().getTotalSeconds() * 1_000_000_000L;
    }

    /**
     * Date-times with offsets are compared as instants; a date-time without offset is taken at UTC
     * when the other has one.
     */
    private static int compareDateTimes(Temporal a, Temporal b) {
        if (a instanceof LocalDateTime && b instanceof LocalDateTime) {
            return ((LocalDateTime) a).compareTo((LocalDateTime) b);
        }
        // A LocalDateTime paired with an OffsetDateTime is placed at UTC.
        return toOffsetDateTime(a).toInstant().compareTo(toOffsetDateTime(b).toInstant());
    }

    private static OffsetDateTime toOffsetDateTime(Temporal dateTime) {
        return dateTime instanceof LocalDateTime ? ((LocalDateTime) dateTime).atOffset(ZoneOffset.UTC)
                : (OffsetDateTime) dateTime;
    }

    // ------------------------------------------------------------------ conversions

    @Override
    public Object toValue(ExprValueType type) {
        if (type == null) {
            throw notConvertible(null);
        }
        switch (type) {
        case BOOLEAN:
            return booleanValue();
        case INTEGER:
            return intValue();
        case LONG:
            return longValue();
        case FLOAT:
            return floatValue();
        case DOUBLE:
            return doubleValue();
        case BIGDECIMAL:
            return bigDecimalValue();
        case STRING:
            return stringValue();
        case BYTES:
            return bytesValue();
        case DATE:
            return dateValue();
        case TIME:
            return timeAsTemporalValue();
        case DATETIME:
            return dateTimeAsTemporalValue();
        default:
            if (isNull()) {
                return null;
            }
            // Reached only for a target with no conversion of its own; the null value converts to
            // it as null, anything else fails.
            throw notConvertible(type);
        }
    }

    /**
     * The number a numeric value or a numeric string holds.
     */
    private BigDecimal toBigDecimal(ExprValueType target) {
        try {
            switch (checkedType(target)) {
            case INTEGER:
            case LONG:
                return BigDecimal.valueOf(((Number) getValue()).longValue());
            case FLOAT:
                // Goes through the string form so that 0.1f gives 0.1 rather than the exact binary
                // value 0.100000001490116119384765625.
                return new BigDecimal(getValue().toString());
            case DOUBLE:
                // valueOf goes through the shortest decimal form of the double; NaN and infinity
                // throw NumberFormatException, reported as not convertible.
                return BigDecimal.valueOf((Double) getValue());
            case BIGDECIMAL:
                return (BigDecimal) getValue();
            case STRING:
                return new BigDecimal(((String) getValue()).trim());
            default:
                throw notConvertible(target);
            }
        } catch (NumberFormatException e) {
            throw notConvertible(target, e);
        }
    }

    /**
     * The type of the value, which must be known.
     */
    private ExprValueType checkedType(ExprValueType target) {
        ExprValueType type = getType();
        if (type == null) {
            throw notConvertible(target);
        }
        return type;
    }

    /**
     * The fraction is dropped.
     */
    @Override
    public Integer intValue() {
        if (isNull()) {
            return null;
        } else if (isInteger()) {
            return (Integer) getValue();
        }
        try {
            // The fraction is truncated toward zero, so -2.7 gives -2; a value outside the int
            // range, such as "3e10", is not convertible.
            return toBigDecimal(ExprValueType.INTEGER).setScale(0, RoundingMode.DOWN).intValueExact();
        } catch (ArithmeticException e) {
            throw notConvertible(ExprValueType.INTEGER, e);
        }
    }

    /**
     * The fraction is dropped.
     */
    @Override
    public Long longValue() {
        if (isNull()) {
            return null;
        } else if (isLong() || isInteger()) {
            return ((Number) getValue()).longValue();
        }
        try {
            // Truncated toward zero as in intValue; beyond the long range the value is not
            // convertible.
            return toBigDecimal(ExprValueType.LONG).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException e) {
            throw notConvertible(ExprValueType.LONG, e);
        }
    }

    @Override
    public Float floatValue() {
        if (isNull()) {
            return null;
        } else if (isNumeric()) {
            // Long and decimal values may lose digits, and a BigDecimal beyond the float range
            // becomes infinity.
            return ((Number) getValue()).floatValue();
        } else if (isString()) {
            try {
                // Float.valueOf also accepts "NaN", "Infinity", hexadecimal floats and an f or d
                // suffix, which the NUMBER pattern used by arithmetic does not.
                return Float.valueOf(((String) getValue()).trim());
            } catch (NumberFormatException e) {
                throw notConvertible(ExprValueType.FLOAT, e);
            }
        }
        throw notConvertible(ExprValueType.FLOAT);
    }

    @Override
    public Double doubleValue() {
        if (isNull()) {
            return null;
        } else if (isNumeric()) {
            return ((Number) getValue()).doubleValue();
        } else if (isString()) {
            try {
                return Double.valueOf(((String) getValue()).trim());
            } catch (NumberFormatException e) {
                throw notConvertible(ExprValueType.DOUBLE, e);
            }
        }
        throw notConvertible(ExprValueType.DOUBLE);
    }

    @Override
    public BigDecimal bigDecimalValue() {
        return isNull() ? null : toBigDecimal(ExprValueType.BIGDECIMAL);
    }

    @Override
    public String stringValue() {
        Object value = getValue();
        // A value of no supported type throws rather than giving its toString.
        switch (checkedType(ExprValueType.STRING)) {
        case NULL:
            return null;
        case BIGDECIMAL:
            // Avoids exponent notation: 1E+3 gives "1000".
            return ((BigDecimal) value).toPlainString();
        case BYTES:
            return ExprValueUtils.bytesToHex((byte[]) value);
        default:
            return value.toString();
        }
    }

    /**
     * A string gives true or false when it is one of these words, case ignored; null is no boolean.
     */
    @Override
    public Boolean booleanValue() {
        if (isBoolean()) {
            return (Boolean) getValue();
        } else if (isString()) {
            try {
                return parseBoolean((String) getValue());
            } catch (IllegalArgumentException e) {
                throw notConvertible(ExprValueType.BOOLEAN, e);
            }
        }
        throw notConvertible(ExprValueType.BOOLEAN);
    }

    @Override
    public byte[] bytesValue() {
        if (isNull()) {
            return null;
        } else if (isBytes()) {
            return (byte[]) getValue();
        } else if (isString()) {
            String text = (String) getValue();
            // Text taken for hexadecimal ("0x...") gives the bytes it spells, other text its UTF-8
            // encoding; the text is not trimmed here.
            return ExprValueUtils.isHexStringCandidate(text) ? ExprValueUtils.hexToBytes(text)
                    : text.getBytes(StandardCharsets.UTF_8);
        }
        throw notConvertible(ExprValueType.BYTES);
    }

    @Override
    public LocalDate dateValue() {
        Object value = getValue();
        if (isNull()) {
            return null;
        } else if (isDate()) {
            return (LocalDate) value;
        } else if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalDate();
        } else if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).toLocalDate();
        } else if (isString()) {
            try {
                return LocalDate.parse(((String) value).trim());
            } catch (DateTimeParseException e) {
                throw notConvertible(ExprValueType.DATE, e);
            }
        }
        throw notConvertible(ExprValueType.DATE);
    }

    @Override
    public LocalTime timeValue() {
        Temporal time = timeAsTemporalValue();
        // The offset of an offset time is dropped.
        return time instanceof OffsetTime ? ((OffsetTime) time).toLocalTime() : (LocalTime) time;
    }

    @Override
    public Temporal timeAsTemporalValue() {
        Object value = getValue();
        if (isNull()) {
            return null;
        } else if (isTime()) {
            return (Temporal) value;
        } else if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).toLocalTime();
        } else if (value instanceof OffsetDateTime) {
            // An offset date-time keeps its offset in the time; a local one gives a LocalTime.
            return ((OffsetDateTime) value).toOffsetTime();
        } else if (isString()) {
            return ExprValueUtils.parseToTimeTemporal((String) value);
        }
        throw notConvertible(ExprValueType.TIME);
    }

    @Override
    public OffsetDateTime dateTimeValue() {
        Temporal dateTime = dateTimeAsTemporalValue();
        // A date-time without offset is placed at UTC.
        return dateTime == null ? null : toOffsetDateTime(dateTime);
    }

    /**
     * A date gives the start of its day.
     */
    @Override
    public Temporal dateTimeAsTemporalValue() {
        Object value = getValue();
        if (isNull()) {
            return null;
        } else if (isDateTime()) {
            return (Temporal) value;
        } else if (isDate()) {
            // Gives a LocalDateTime, so a date carries no offset.
            return ((LocalDate) value).atStartOfDay();
        } else if (isString()) {
            return ExprValueUtils.parseToDateTimeTemporal((String) value, true);
        }
        throw notConvertible(ExprValueType.DATETIME);
    }

    // ------------------------------------------------------------------ errors

    private ExprValueException notConvertible(ExprValueType target) {
        return new ExprValueException(
                Messages.getMessage("ExprValue.notConvertible", String.valueOf(getValue()), getType(), target));
    }

    private ExprValueException notConvertible(ExprValueType target, Throwable cause) {
        return new ExprValueException(
                Messages.getMessage("ExprValue.notConvertible", String.valueOf(getValue()), getType(), target), cause);
    }

    private ExprValueException notComparable(ExprValue other) {
        return new ExprValueException(Messages.getMessage("ExprValue.notComparable", this, other));
    }

    private ExprValueException unsupportedOperation(ELNodeType op, ExprValue other) {
        return new ExprValueException(Messages.getMessage("ExprValue.unsupportedOperation", op, this, other));
    }

    // ------------------------------------------------------------------ object

    @Override
    public int hashCode() {
        // Wrapped in an array so that a byte array hashes by content, matching deepEquals in
        // equals; a null value hashes too.
        return Arrays.deepHashCode(new Object[] { getValue() });
    }

    /**
     * Equal when of the same class and holding equal values (byte arrays by content).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // No subclass instance equals an ExprValueImpl, even when holding the same value.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Integer 1 and Long 1 are unequal here, although isEqualTo gives true for them.
        return Objects.deepEquals(getValue(), ((ExprValue) obj).getValue());
    }

    /**
     * The string form and the type, e.g. "3.5: DOUBLE".
     */
    @Override
    public String toString() {
        Object value = getValue();
        String text = value instanceof byte[] ? ExprValueUtils.bytesToHex((byte[]) value) : String.valueOf(value);
        return text + ": " + getType();
    }
}
