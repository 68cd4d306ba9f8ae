/*
 * Converts a string, date or date-time argument into a date-time Temporal, optionally joining a
 * date with a time given as a second argument. With a time argument, a date operand is combined
 * with that time. A string is first parsed as a full date-time, and only if that fails is its date
 * read and joined with the time. In every other case, including a date-time first argument or a
 * string that cannot be read as a date, the first value's own date-time conversion is returned and
 * the time argument is ignored. ExprValueException from conversions is rethrown as
 * ExprLangFunctionException.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.Temporal;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.Messages;

public class ToDateTime extends AbstractExprLangFunction {

	public static final String NAME = "toDateTime";
	
	/**
	 * Type names for the two argument positions: the first accepts any type, the optional second a
	 * time.
	 */
	private static final String[] ARGS_TYPES = new String[] {"any", "time"};

	public ToDateTime() {
		super(NAME, RESULT_DATETIME_CLASSES, 1, 2, ARGS_TYPES);
	}
	
	@Override
	public String getDefaultCategory() {
		return DselFunctionCategory.TEMPORAL;
	}

	@Override
	public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
		checkMinimalNbrOfArguments(parms, 1);
		checkMaximalNbrOfArguments(parms, 2);
		// The first argument must be a String, LocalDate, LocalDateTime or OffsetDateTime; a bare
		// time is not accepted here.
		checkArgumentClass(parms, 0, String.class, LocalDate.class,
									 LocalDateTime.class, OffsetDateTime.class);
		Object parm0 = parms[0];
		ExprValue value = exprValue(context, parm0);
		if (parms.length>1) {
			checkArgumentClass(parms, 1, String.class, LocalTime.class, OffsetTime.class);

			Temporal specifiedTime;
			try {
				// The time is converted before the first argument is examined, so an invalid time
				// fails the call even when the first argument is a date-time that would ignore it.
				specifiedTime = exprValue(context, parms[1]).timeAsTemporalValue();
			} catch (ExprValueException e) {
				throw new ExprLangFunctionException(e.getMessage(), e);
			}
			if (value.isDate()) {
				LocalDate date = (LocalDate)parm0;
				return getDateTime(date, specifiedTime);
			} else if (value.isString()) {
				try {
					// If neither a full date-time parse nor a date read succeeds, control falls
					// through to the plain date-time conversion below, which then reports the
					// error.
					return getDateTimeFromStringValue(value, specifiedTime);
				} catch (ExprValueException e) {
					//Continue below...
				}
			}
		}
		try {
			return value.dateTimeAsTemporalValue();
		} catch (ExprValueException e) {
			throw new ExprLangFunctionException(e.getMessage(), e);
		}
	}

	private Object getDateTimeFromStringValue(ExprValue value, Temporal specifiedTime) {
		try {
			// A string that parses as a full date-time is returned as parsed, without the
			// specified time.
			return ExprValueUtils.parseToDateTimeTemporal((String)value.getValue(), false);
		} catch (ExprValueException e) {
			// The string is read as a date only; a failure here propagates to the caller's catch.
			LocalDate date = value.dateValue();
			return getDateTime(date, specifiedTime);
		}
	}

	@Override
	public Object call(Object... arg0) throws ExprLangFunctionException {
		throw new UnsupportedOperationException();
	}

	private Temporal getDateTime(LocalDate date, Temporal specifiedTime) {
		// A LocalTime gives a LocalDateTime and an OffsetTime gives an OffsetDateTime; any other
		// Temporal kind is reported as an invalid value for argument 2.
		if (specifiedTime instanceof LocalTime) {
			return date.atTime((LocalTime)specifiedTime);
		}
		if (specifiedTime instanceof OffsetTime) {
			return date.atTime((OffsetTime)specifiedTime);
		}
		throw new ExprLangFunctionException(
				Messages.getMessage("ExprLangFunction.invalidArgumentValues", 
						"toDateTime", 2));
	}
	
	@Override
	public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
		// Rejects an argument count or position outside the declared range before the type is
		// checked.
		checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
		if (position==0) {
			// Position 0 allows string, date and datetime; every other position allows string and
			// time.
			return isOneOfArgTypes(type, "string", "date", "datetime");
		}
		return isOneOfArgTypes(type, "string", "time");
	}

}
