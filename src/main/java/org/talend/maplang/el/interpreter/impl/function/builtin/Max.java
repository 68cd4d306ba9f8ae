/*
 * Implements max, and min through the protected constructor, as one loop that keeps a running
 * result. Each argument must be a Number or a String. It is wrapped as an expression value, and a
 * string is converted to a number when it can be. A value that is still not numeric is rejected
 * with an invalid-class error. The static getResult compares two values that are already wrapped.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * max(n1, n2, ...) gives the greatest of its numbers; strings that hold numbers are read as numbers.
 */
public class Max extends AbstractExprLangFunction {

	public static final String NAME = "max";

	/**
	 * The comparison the kept result must pass against each new value to stay: GREATER_OR_EQUAL
	 * for max, LOWER_OR_EQUAL for min.
	 */
	private final ELNodeType _comparison;

	public Max() {
		this(NAME, ELNodeType.GREATER_OR_EQUAL);
	}

	/**
	 * @param comparison the comparison that a kept value passes against the other one
	 */
	protected Max(String name, ELNodeType comparison) {
		super(name, RESULT_NUMBER_CLASSES, 1, DselArgType.ANY_ARRAY_2);
		_comparison = comparison;
	}

	@Override
	public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
		checkMinimalNbrOfArguments(parms, 1);
		ExprValue result = null;
		for (int i = 0; i < parms.length; i++) {
			checkArgumentClass(parms, i, Number.class, String.class);
			ExprValue value = exprValue(context, parms[i]).convertStringOperandToNumericIfPossible();
			if (!value.isNumeric()) {
				throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentClass", //$NON-NLS-1$
						getName(), i + 1, parms[i].getClass().getSimpleName(), Number.class.getSimpleName()));
			}
			// The new value replaces the result only when the result fails the comparison. For max
			// over (3, "7", 5): 3 >= 7 fails, so 7 is kept; then 7 >= 5 holds, giving 7. On ties
			// the earlier value stays.
			result = result == null || !result.compareTo(_comparison, value) ? value : result;
		}
		// The kept expression value is unwrapped, so a string argument comes back as the number it
		// was converted to.
		return result.getValue();
	}

	/**
	 * @return the greatest of the two values, the first one when they are equal
	 */
	public static ExprValue getResult(ExprLangContext context, ExprValue value1, ExprValue value2) {
		return value1.compareTo(ELNodeType.GREATER_OR_EQUAL, value2) ? value1 : value2;
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getArgumentsTypes(int nbrOfArgs) {
		if (nbrOfArgs < 1) {
			throw new ExprLangFunctionException(
					Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
		}
		return DselArgType.getAnyInArray(nbrOfArgs);
	}

	@Override
	public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
		// Only the argument type "number" is reported as supported, at every position.
		return type.equals("number");
	}

}
