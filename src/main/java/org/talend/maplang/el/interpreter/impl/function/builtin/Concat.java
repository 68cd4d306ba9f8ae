/*
 * Implements concat by shifting its arguments one place right into a new array, leaving slot 0
 * null, and passing that array to ConcatWith.getResult. A null separator counts as empty there, so
 * the values join with nothing between them. Only the context-taking call works; the plain call
 * throws.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * concat(v1, v2, ...) joins the string forms of its arguments; null arguments are skipped.
 */
public class Concat extends AbstractExprLangFunction {

	public static final String NAME = "concat";

	public Concat() {
		super(NAME, RESULT_STRING_CLASS, 1, DselArgType.STRING_ARRAY_2);
	}

	@Override
	public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
		checkMinimalNbrOfArguments(parms, 1);
		return getResult(context, parms);
	}

	public static Object getResult(ExprLangContext context, Object... values) {
		// Slot 0 stays null and becomes ConcatWith's separator: ("a", null, "b") becomes [null,
		// "a", null, "b"], which joins to "ab".
		Object[] separatorAndValues = new Object[values.length + 1];
		System.arraycopy(values, 0, separatorAndValues, 1, values.length);
		return ConcatWith.getResult(context, separatorAndValues);
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		// The result needs the context's value factory to turn values into strings, so only the
		// context-taking call can produce it.
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getArgumentsTypes(int nbrOfArgs) {
		// Fewer than one argument is refused here, the same minimum given to the constructor and
		// checked in call.
		if (nbrOfArgs < 1) {
			throw new ExprLangFunctionException(
					Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
		}
		return DselArgType.getStringInArray(nbrOfArgs);
	}

	@Override
	public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
		return isOneOfArgTypes(type);
	}

}
