/*
 * Implements concatWith, whose first argument is the separator. Every later non-null argument is
 * turned into its string form through the context's value factory and appended, with the separator
 * placed only between appended values. Concat reuses getResult by putting a null in the first
 * slot. Only the context-taking call works; the plain one throws.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * concatWith(separator, v1, v2, ...) joins the string forms of the values with the separator
 * between them; null values are skipped and a null separator counts as empty.
 */
public class ConcatWith extends AbstractExprLangFunction {

	public static final String NAME = "concatWith";

	public ConcatWith() {
		super(NAME, RESULT_STRING_CLASS, 2, DselArgType.STRING_ARRAY_3);
	}

	@Override
	public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
		checkMinimalNbrOfArguments(parms, 2);
		return getResult(context, parms);
	}

	/**
	 * @param values the separator, then the values to join
	 */
	public static Object getResult(ExprLangContext context, Object... values) {
		// A null separator counts as empty; any other separator is turned into its string form the
		// same way as the values.
		String separator = values[0] == null ? EMPTY_STRING
				: context.getExprValueFactory().create(values[0]).stringValue();
		StringBuilder sb = new StringBuilder();
		// first is cleared only after a value is appended, so skipped nulls add no separator:
		// (",", "a", null, "b") gives "a,b", not "a,,b". With no non-null value the result is the
		// empty string.
		boolean first = true;
		for (int i = 1; i < values.length; i++) {
			if (values[i] == null) {
				continue;
			}
			if (!first) {
				sb.append(separator);
			}
			sb.append(context.getExprValueFactory().create(values[i]).stringValue());
			first = false;
		}
		return sb.toString();
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getArgumentsTypes(int nbrOfArgs) {
		// At least two arguments are needed: the separator and one value.
		if (nbrOfArgs < 2) {
			throw new ExprLangFunctionException(
					Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 2));
		}
		return DselArgType.getStringInArray(nbrOfArgs);
	}

	@Override
	public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
		return isOneOfArgTypes(type);
	}

}
