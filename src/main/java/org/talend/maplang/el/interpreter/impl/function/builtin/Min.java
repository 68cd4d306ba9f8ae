package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * min(n1, n2, ...) gives the smallest of its numbers; strings that hold numbers are read as numbers.
 */
public class Min extends Max {

	public static final String NAME = "min";

	public Min() {
		// LOWER_OR_EQUAL keeps the earlier argument on ties, as max does.
		super(NAME, ELNodeType.LOWER_OR_EQUAL);
	}

	/**
	 * @return the smallest of the two values, the first one when they are equal
	 */
	public static ExprValue getResult(ExprLangContext context, ExprValue value1, ExprValue value2) {
		return value1.compareTo(ELNodeType.LOWER_OR_EQUAL, value2) ? value1 : value2;
	}
}
