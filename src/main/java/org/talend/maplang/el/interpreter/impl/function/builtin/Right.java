/*
 * Implements right. A null first argument returns null at once, before the length is read. The
 * length is converted to an int through the expression values, with conversion errors rethrown as
 * function errors, and a negative length is refused. Bytes are cut with Arrays.copyOfRange; any
 * other value is taken in its string form.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Arrays;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * right(value, n) gives the last n characters of a string, or the last n bytes of bytes; the whole
 * value when it is shorter, and null for null.
 */
public class Right extends AbstractExprLangFunction {

	public static final String NAME = "right";

	private static final String[] ARGS_TYPES = new String[] {"any", "number"};

	public Right() {
		super(NAME, RESULT_STRING_OR_BYTES_CLASSES, 2, ARGS_TYPES);
	}

	@Override
	public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
		checkNbrOfArguments(parms, 2);
		if (parms[0] == null) {
			return null;
		}
		checkArgumentClass(parms, 1, Number.class, String.class);
		int length;
		try {
			length = exprValue(context, parms[1]).intValue();
		} catch (ExprValueException e) {
			throw new ExprLangFunctionException(e.getMessage(), e);
		}
		checkInvalidNegativeIntArgumentByIndex(length, 1);
		if (parms[0] instanceof byte[]) {
			byte[] bytes = (byte[]) parms[0];
			// The start is clamped at 0, so a length past the end returns the whole value: 3 bytes
			// with n = 5 start at max(0, -2) = 0.
			return Arrays.copyOfRange(bytes, Math.max(0, bytes.length - length), bytes.length);
		}
		String text = stringValue(context, parms[0]);
		// For "hello" and n = 2 the start is 5 - 2 = 3, giving "lo"; n = 0 gives the empty string.
		return text.substring(Math.max(0, text.length() - length));
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		throw new UnsupportedOperationException();
	}

}
