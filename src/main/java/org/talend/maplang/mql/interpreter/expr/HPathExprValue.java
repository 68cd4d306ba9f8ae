/*
 * Stands in for a path-only operand, for example during type or schema checks, where no data has
 * been read. Only getPath and hasValue return normally. Every arithmetic, logical, comparison,
 * conversion and type query throws ExprValueException with one shared localized message. Code that
 * may receive such a value must test hasValue or read getPath before using it as an ordinary
 * ExprValue. In AbstractPresentInFunc.eval, the throwing isEqualTo is caught and counted as a
 * non-match.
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
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;

/**
 * ExprValue holding only a path; it has no value and supports no value operation
 */
public class HPathExprValue implements ExprValue {

	/**
	 * Set only by the constructor and never changed afterwards; the constructor does not check it
	 * for null.
	 */
	private String path;
	
	public HPathExprValue(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean hasValue() {
		return false;
	}

	@Override
	public Object getValue() {
		// No value exists to return, so even a generic read fails rather than returning null.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public int compareTo(ExprValue o) {
		// Because the Comparable method throws, sorting or ordering any collection that contains
		// one of these fails.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue add(ExprValue b) {
		// All arithmetic operators from add through modulo throw rather than returning a value.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue subtract(ExprValue b) {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue multiply(ExprValue b) {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue divide(ExprValue b) {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue modulo(ExprValue b) {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue or(ExprValue b) {
		// The logical operators or, and and not also fail, so boolean evaluation cannot pass
		// through a path.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue and(ExprValue b) {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue not() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public boolean isEqualTo(ExprValue other) {
		// Equality throws instead of returning false; a caller that wants false must catch the
		// exception, as the membership function does.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public boolean compareTo(ELNodeType opType, ExprValue b) {
		// Both operator-based comparisons, with or without an epsilon, fail the same way.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon) {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Object toValue(ExprValueType dataType) {
		// No conversion to another data type is possible.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValue convertStringOperandToNumericIfPossible() {
		// Even this conversion, which a caller might expect to return the value unchanged, throws.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public BigDecimal bigDecimalValue() {
		// Each typed accessor from here through timeAsTemporalValue throws, whatever type is
		// requested.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public byte[] bytesValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Integer intValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Long longValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Float floatValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Double doubleValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public String stringValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Boolean booleanValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public LocalDate dateValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public OffsetDateTime dateTimeValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Temporal dateTimeAsTemporalValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public LocalTime timeValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public Temporal timeAsTemporalValue() {
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}

	@Override
	public ExprValueType getType() {
		// The type query throws too, so callers cannot dispatch on getType for this class; they
		// must test hasValue or the concrete class first.
		throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
	}
}
