/*
 * Implements toDecimal with one or two arguments. The value is converted through the expression
 * values, and a null result is returned as it is, as is any value when no scale is given. With a
 * scale, setScale rounds half up. Conversion errors from either argument become function errors.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * toDecimal(value[, scale]) converts the value to a decimal, rounded half up to the scale when one
 * is given; null gives null.
 */
public class ToDecimal extends AbstractExprLangFunction {

	public static final String NAME = "toDecimal";

	private static final String[] ARGS_TYPES = new String[] {"any", "number"};

	public ToDecimal() {
		super(NAME, RESULT_DECIMAL_CLASS, 1, 2, ARGS_TYPES);
	}

	@Override
	public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
		checkNbrOfArguments(parms, 1, 2);
		try {
			BigDecimal value = exprValue(context, parms[0]).bigDecimalValue();
			// When the conversion gives null, the method returns before the scale argument is read
			// or checked.
			if (value == null || parms.length < 2) {
				return value;
			}
			checkArgumentClass(parms, 1, Number.class, String.class);
			// Rounding half up: 2.345 at scale 2 becomes 2.35 and -2.345 becomes -2.35. A negative
			// scale rounds to tens or more, so 1250 at scale -2 becomes 1.3E+3.
			return value.setScale(exprValue(context, parms[1]).intValue(), RoundingMode.HALF_UP);
		} catch (ExprValueException e) {
			throw new ExprLangFunctionException(e.getMessage(), e);
		}
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		throw new UnsupportedOperationException();
	}

}
