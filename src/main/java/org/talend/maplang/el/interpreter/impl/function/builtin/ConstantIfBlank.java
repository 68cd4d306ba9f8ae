package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * constantIfBlank(value, constant) gives the constant when the value is null or a string of
 * white space only, otherwise the value.
 */
public class ConstantIfBlank extends AbstractExprLangFunction {

	public static final String NAME = "constantIfBlank";

	public ConstantIfBlank() {
		super(NAME, RESULT_ANY_CLASS, 2, DselArgType.ANY_ARRAY_2);
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		checkNbrOfArguments(parms, 2);
		return isBlank(parms[0]) ? parms[1] : parms[0];
	}

	public static boolean isBlank(Object value) {
		// trim removes every character up to and including the space. Non-string values are never
		// blank, so 0 is kept.
		return value == null || (value instanceof String && ((String) value).trim().isEmpty());
	}

}
