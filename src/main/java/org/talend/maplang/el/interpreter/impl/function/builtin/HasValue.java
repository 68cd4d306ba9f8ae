/*
 * Implements the one-argument hasValue function. call checks the argument count, then returns the
 * boolean that the shared helper ExprValueUtils.hasValue gives for that argument, so the test
 * itself lives in that helper.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * hasValue(arg) tells whether the argument is neither null nor the empty string.
 */
public class HasValue extends AbstractExprLangFunction {

	public static final String NAME = "hasValue";

	public HasValue() {
		super(NAME, RESULT_BOOLEAN_CLASS, 1, new String[] {"any"});
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		checkNbrOfArguments(parms, 1);
		return ExprValueUtils.hasValue(parms[0]);
	}

}
