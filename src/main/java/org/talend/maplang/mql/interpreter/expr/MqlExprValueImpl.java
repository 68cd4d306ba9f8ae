/*
 * Wraps an expression value so it can carry either an ordinary scalar handled by ExprValueImpl or
 * a structured MQL value (record, array, map) or the missing marker. A constructor first offers
 * the object to the parent's init and stores it in mqlValue only when init rejects it, or stores
 * it directly when told it is already an MQL value. A non-null mqlValue is what marks the instance
 * as structured or missing, and every override checks that first. Arithmetic and logical operators
 * turn a missing operand into a new missing result, reject structured operands, and otherwise
 * delegate to the parent and rewrap its result. Typed conversions throw for missing or structured
 * values, and type predicates report false for them.
 */
package org.talend.maplang.mql.interpreter.expr;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;

public class MqlExprValueImpl extends ExprValueImpl implements MqlExprValue {

    /**
     * Built with a null adapter, so isRecord, isArray and isMap are all false for it and toString
     * ends in ": ?".
     */
    public static MqlExprValue newMissingExprValue() {
        return new MqlExprValueImpl(MissingDatum.VALUE, null, true);
    }

    /**
     * Non-null only for structured or missing values; while set, getValue returns it instead of
     * the parent's value.
     */
    private Object mqlValue;
    /**
     * Used to classify mqlValue; when null the record, array and map checks all return false. It
     * is left null when the parent's init accepts the value.
     */
    private DatumAdapter datumAdapter;

    public MqlExprValueImpl(Object value, DatumAdapter datumAdapter) {
        this(value, datumAdapter, false);
    }

    /**
     * With isMqlValue false, only an ExprValueException from init sends the object into mqlValue,
     * so anything the parent can represent stays a plain scalar. The adapter is stored only in the
     * two structured branches.
     */
    public MqlExprValueImpl(Object value, DatumAdapter datumAdapter, boolean isMqlValue) {
        if (isMqlValue) {
            this.mqlValue = value;
            this.datumAdapter = datumAdapter;
        } else {
            try {
                init(value);
            } catch (ExprValueException e) {
                mqlValue = value;
                this.datumAdapter = datumAdapter;
            }
        }
    }

    /**
     * Delegates to the parent's string-and-class constructor; mqlValue stays null, so the instance
     * behaves as a plain scalar.
     */
    public MqlExprValueImpl(String value, Class<?> clazz) {
        super(value, clazz);
    }

    protected DatumAdapter getDatumAdapter() {
        return datumAdapter;
    }

    @Override
    public boolean isRecord() {
        return datumAdapter == null ? false : datumAdapter.isRecord(mqlValue);
    }

    @Override
    public boolean isArray() {
        return datumAdapter == null ? false : datumAdapter.isArray(mqlValue);
    }

    @Override
    public boolean isMap() {
        return datumAdapter == null ? false : datumAdapter.isMap(mqlValue);
    }

    @Override
    public boolean isMissing() {
        return isMissingValue();
    }

    @Override
    public boolean isMqlValue() {
        return mqlValue != null;
    }

    /**
     * Plain ExprValue instances never count, so only MQL wrappers holding a structured or missing
     * value return true.
     */
    protected boolean isMqlExprValue(ExprValue exprValue) {
        return exprValue instanceof MqlExprValue && ((MqlExprValue) exprValue).isMqlValue();
    }

    protected boolean isMissingValue() {
        return isMqlValue() && MissingDatum.isMissingValue(mqlValue);
    }

    /**
     * getValue on an MQL wrapper returns its mqlValue, so this tests the other operand's stored
     * marker.
     */
    protected boolean isMissignExprValue(ExprValue exprValue) {
        return isMqlExprValue(exprValue) && MissingDatum.isMissingValue(exprValue.getValue());
    }

    protected void checkMissingValue() {
        if (isMissingValue()) {
            throw new MissingValueException();
        }
    }

    /**
     * Callers run checkMissingValue first, so any mqlValue reaching here is structured; the
     * message names its kind in upper case, such as "RECORD", when the adapter recognises it.
     */
    protected void checkNotConvertible(ExprValueType type) {
        if (isMqlValue()) {
            String mqlValueType = getMqlValueType();
            String msg = mqlValueType != null
                    ? Messages.getMessage("MqlExprValue.notConvertibleType", mqlValueType.toUpperCase(), type)
                    : Messages.getMessage("MqlExprValue.notConvertible", type);
            throw new ExprValueException(msg);
        }
    }

    /**
     * Checks run in the order record, array, map and the first match wins; null when there is no
     * adapter or nothing matches.
     */
    protected String getMqlValueType() {
        if (isRecord()) {
            return "record";
        } else if (isArray()) {
            return "array";
        } else if (isMap()) {
            return "map";
        }
        return null;
    }

    protected void checkSupportedOperation(ELNodeType opType) {
        if (isMqlValue()) {
            throw new ExprValueException(Messages.getMessage("MqlExprValue.unsupportedOperation", opType));
        }
    }

    /**
     * Operators call this only after handling missing operands, because the missing marker is also
     * an MQL value and would otherwise raise an unsupported-operation error.
     */
    protected void checkSupportedOperation(ExprValue operand, ELNodeType opType) {
        if (isMqlValue() || isMqlExprValue(operand)) {
            throw new ExprValueException(Messages.getMessage("MqlExprValue.unsupportedOperation", opType));
        }
    }

    /**
     * A missing MQL value counts as having no value, while a record, array or map counts as having
     * one.
     */
    @Override
    public boolean hasValue() {
        if (isMqlValue()) {
            return !MissingDatum.isMissingValue(mqlValue);
        }
        return super.hasValue();
    }

    @Override
    public Object getValue() {
        return isMqlValue() ? mqlValue : super.getValue();
    }

    @Override
    public Object getMqlValue() {
        return mqlValue;
    }

    /**
     * Any MQL value, missing included, cannot become numeric; the parent's result is rewrapped
     * with this adapter.
     */
    @Override
    public ExprValue convertStringOperandToNumericIfPossible() {
        if (isMqlValue()) {
            throw new ExprValueException(Messages.getMessage("MqlExprValue.notConvertibleToNumeric"));
        }
        return new MqlExprValueImpl(super.convertStringOperandToNumericIfPossible().getValue(), datumAdapter);
    }

    /**
     * A missing operand makes every comparison false instead of throwing, so missing < 5 is false;
     * missing is tested before the structured check since the marker is an MQL value too.
     */
    @Override
    public boolean compareTo(ELNodeType opType, ExprValue b) {
        if (isMissingValue() || isMissignExprValue(b)) {
            return false;
        }
        if (isMqlValue() || isMqlExprValue(b)) {
            throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
        }
        return super.compareTo(opType, b);
    }

    /**
     * Unlike the two-operand form, a missing value on either side or in epsilon throws
     * MissingValueException.
     */
    @Override
    public boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon) {
        if (isMissingValue() || isMissignExprValue(b) || isMissignExprValue(epsilon)) {
            throw new MissingValueException();
        }
        if (isMqlValue() || isMqlExprValue(b)) {
            throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
        }
        return super.compareTo(opType, b, epsilon);
    }

    /**
     * Orders missing below everything and equal to another missing: missing vs 3 gives -1, 3 vs
     * missing gives 1, missing vs missing gives 0. Non-missing structured values throw.
     */
    @Override
    public int compareTo(ExprValue b) {
        if (isMissingValue() && isMissignExprValue(b)) {
            return 0;
        }
        if (isMissingValue()) {
            return -1;
        }
        if (isMissignExprValue(b)) {
            return 1;
        }
        if (isMqlValue() || isMqlExprValue(b)) {
            throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
        }
        return super.compareTo(b);
    }

    /**
     * Structured on either side reports "not comparable" instead of throwing, unlike compareTo.
     */
    @Override
    protected boolean canBeComparedTo(ExprValue b) {
        if (isMqlValue() || isMqlExprValue(b)) {
            return false;
        }
        return super.canBeComparedTo(b);
    }

    @Override
    protected boolean canBeComparedWithEpsilonTo(ExprValue b) {
        if (isMqlValue() || isMqlExprValue(b)) {
            return false;
        }
        return super.canBeComparedWithEpsilonTo(b);
    }

    /**
     * Two missing values are equal; one missing is unequal to anything else; a structured
     * non-missing value throws.
     */
    @Override
    public boolean isEqualTo(ExprValue other) {
        if (isMissingValue() && isMissignExprValue(other)) {
            return true;
        }
        if (isMissingValue() || isMissignExprValue(other)) {
            return false;
        }
        if (isMqlValue() || isMqlExprValue(other)) {
            throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
        }
        return super.isEqualTo(other);
    }

    /**
     * A structured or missing value counts as none of the listed types.
     */
    @Override
    public boolean isNotType(ExprValueType... types) {
        if (isMqlValue()) {
            return true;
        }
        return super.isNotType(types);
    }

    /**
     * A missing operand on either side yields a fresh missing value, so missing * 2 is missing.
     * Otherwise structured operands throw and the parent's result is unwrapped and rewrapped so it
     * carries this adapter; add, subtract, divide and modulo follow the same steps.
     */
    @Override
    public ExprValue multiply(ExprValue b) {
        if (isMissingValue() || isMissignExprValue(b)) {
            return newMissingExprValue();
        }
        checkSupportedOperation(b, ELNodeType.MULTIPLY);
        return new MqlExprValueImpl(super.multiply(b).getValue(), datumAdapter);
    }

    @Override
    public ExprValue add(ExprValue b) {
        if (isMissingValue() || isMissignExprValue(b)) {
            return newMissingExprValue();
        }
        checkSupportedOperation(b, ELNodeType.PLUS);
        return new MqlExprValueImpl(super.add(b).getValue(), datumAdapter);
    }

    @Override
    public ExprValue subtract(ExprValue b) {
        if (isMissingValue() || isMissignExprValue(b)) {
            return newMissingExprValue();
        }
        checkSupportedOperation(b, ELNodeType.MINUS);
        return new MqlExprValueImpl(super.subtract(b).getValue(), datumAdapter);
    }

    @Override
    public ExprValue divide(ExprValue b) {
        if (isMissingValue() || isMissignExprValue(b)) {
            return newMissingExprValue();
        }
        checkSupportedOperation(b, ELNodeType.DIVIDE);
        return new MqlExprValueImpl(super.divide(b).getValue(), datumAdapter);
    }

    @Override
    public ExprValue modulo(ExprValue b) {
        if (isMissingValue() || isMissignExprValue(b)) {
            return newMissingExprValue();
        }
        checkSupportedOperation(b, ELNodeType.MODULO);
        return new MqlExprValueImpl(super.modulo(b).getValue(), datumAdapter);
    }

    /**
     * Three-valued OR when either side holds an MQL value: both missing gives missing; missing
     * with a structured value gives missing; missing with a boolean gives true if it is true,
     * otherwise missing. With no missing side, any structured operand throws.
     */
    @Override
    public ExprValue or(ExprValue b) {
        if (isMqlValue() || isMqlExprValue(b)) {
            if (isMissingValue() && isMissignExprValue(b)) {
                return newMissingExprValue();
            }
            if (isMissingValue()) {
                if (isMqlExprValue(b)) {
                    return newMissingExprValue();
                }
                // b is boolean value
                Boolean value = b.booleanValue();
                return value ? new MqlExprValueImpl(value, datumAdapter) : newMissingExprValue();
            }
            if (isMissignExprValue(b)) {
                if (isMqlValue()) {
                    return newMissingExprValue();
                }
                // value of this is boolean
                Boolean value = booleanValue();
                return value ? new MqlExprValueImpl(value, datumAdapter) : newMissingExprValue();
            }
            throw new ExprValueException(Messages.getMessage("MqlExprValue.unsupportedOperation", ELNodeType.OR));
        }
        return new MqlExprValueImpl(super.or(b).getValue(), datumAdapter);
    }

    /**
     * Unlike or, a false operand does not decide the result: false and missing gives missing.
     */
    @Override
    public ExprValue and(ExprValue b) {
        if (isMissingValue() || isMissignExprValue(b)) {
            return newMissingExprValue();
        }
        checkSupportedOperation(b, ELNodeType.AND);
        return new MqlExprValueImpl(super.and(b).getValue(), datumAdapter);
    }

    /**
     * NOT of missing stays missing; a structured value throws.
     */
    @Override
    public ExprValue not() {
        if (isMissingValue()) {
            return newMissingExprValue();
        }
        checkSupportedOperation(ELNodeType.NOT);
        return new MqlExprValueImpl(super.not().getValue(), datumAdapter);
    }

    /**
     * The missing check runs first so a missing value raises MissingValueException rather than a
     * conversion error; every typed accessor below uses the same two checks in this order.
     */
    @Override
    public Object toValue(ExprValueType dataType) {
        checkMissingValue();
        checkNotConvertible(dataType);
        return super.toValue(dataType);
    }

    @Override
    public BigDecimal bigDecimalValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.BIGDECIMAL);
        return super.bigDecimalValue();
    }

    @Override
    public byte[] bytesValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.BYTES);
        return super.bytesValue();
    }

    @Override
    public Integer intValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.INTEGER);
        return super.intValue();
    }

    @Override
    public Long longValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.LONG);
        return super.longValue();
    }

    @Override
    public Float floatValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.FLOAT);
        return super.floatValue();
    }

    @Override
    public Double doubleValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.DOUBLE);
        return super.doubleValue();
    }

    @Override
    public String stringValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.STRING);
        return super.stringValue();
    }

    @Override
    public Boolean booleanValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.BOOLEAN);
        return super.booleanValue();
    }

    @Override
    public LocalDate dateValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.DATE);
        return super.dateValue();
    }

    @Override
    public OffsetDateTime dateTimeValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.DATETIME);
        return super.dateTimeValue();
    }

    @Override
    public Temporal dateTimeAsTemporalValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.DATETIME);
        return super.dateTimeAsTemporalValue();
    }

    @Override
    public LocalTime timeValue() {
        checkMissingValue();
        checkNotConvertible(ExprValueType.TIME);
        return super.timeValue();
    }

    /**
     * This and the following type predicates report false for any structured or missing value
     * before consulting the parent.
     */
    @Override
    public boolean isBoolean() {
        return isMqlValue() ? false : super.isBoolean();
    }

    @Override
    public boolean isBigDecimal() {
        return isMqlValue() ? false : super.isBigDecimal();
    }

    @Override
    public boolean isBytes() {
        return isMqlValue() ? false : super.isBytes();
    }

    @Override
    public boolean isDate() {
        return isMqlValue() ? false : super.isDate();
    }

    @Override
    public boolean isDateTime() {
        return isMqlValue() ? false : super.isDateTime();
    }

    @Override
    public boolean isDouble() {
        return isMqlValue() ? false : super.isDouble();
    }

    @Override
    public boolean isInteger() {
        return isMqlValue() ? false : super.isInteger();
    }

    @Override
    public boolean isLong() {
        return isMqlValue() ? false : super.isLong();
    }

    @Override
    public boolean isTime() {
        return isMqlValue() ? false : super.isTime();
    }

    @Override
    public boolean isFloat() {
        return isMqlValue() ? false : super.isFloat();
    }

    @Override
    public boolean isString() {
        return isMqlValue() ? false : super.isString();
    }

    /**
     * A missing value is not null here either: isNull is false for it.
     */
    @Override
    public boolean isNull() {
        return isMqlValue() ? false : super.isNull();
    }

    @Override
    public boolean isNumeric() {
        return isMqlValue() ? false : super.isNumeric();
    }

    @Override
    public boolean isTemporal() {
        return isMqlValue() ? false : super.isTemporal();
    }

    @Override
    public boolean isType(ExprValueType... types) {
        return isMqlValue() ? false : super.isType(types);
    }

    /**
     * Mixes the parent's hash with mqlValue's, matching equals, which compares both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mqlValue == null) ? 0 : mqlValue.hashCode());
        return result;
    }

    /**
     * Needs equal parent state and the same concrete class; mqlValue is then compared with equals,
     * and two nulls count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MqlExprValue other = (MqlExprValue) obj;
        if (mqlValue == null) {
            if (other.getMqlValue() != null)
                return false;
        } else if (!mqlValue.equals(other.getMqlValue()))
            return false;
        return true;
    }

    /**
     * Structured values print as their own text followed by ": COMPLEX", the missing marker by ":
     * ?".
     */
    @Override
    public String toString() {
        if (isMqlValue()) {
            String str = mqlValue.toString();
            return isMissingValue() ? (str + ": ?") : (str + ": COMPLEX");
        }
        return super.toString();
    }

}
