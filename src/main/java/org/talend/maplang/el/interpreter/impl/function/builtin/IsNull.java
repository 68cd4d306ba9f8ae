/*
 * Implements isNull: call checks the argument count, then tests its one argument with isNull. That
 * method is public and not static, so a subclass can override it.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * isNull(arg) tells whether the argument is null.
 */
public class IsNull extends AbstractExprLangFunction {

	public static final String NAME = "isNull";

	public IsNull() {
		super(NAME, RESULT_BOOLEAN_CLASS, 1, new String[] {"any"});
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		checkNbrOfArguments(parms, 1);
		return isNull(parms[0]);
	}

	/**
	 * True only for a Java null; an empty string or blank text is not null here.
	 */
	public boolean isNull(Object value) {
		return value == null;
	}

}
