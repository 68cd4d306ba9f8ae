/*
 * Binary custom operator isNotPresentIn, which negates the eval shared with IsPresentInQLFunc and
 * takes its operator tokens from the expression-language IsNotPresentIn.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsNotPresentIn;
import org.talend.maplang.el.parser.model.ELNode;

public class IsNotPresentInQLFunc extends AbstractPresentInQLFunc implements CustomOpFunction {

	public IsNotPresentInQLFunc() {
		super("isNotPresentIn");
	}

	@Override
    public Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
		// Negating the shared eval keeps this operator the exact complement of isPresentIn.
		return !eval(context, evalVisitor, argNodes);
	}

	@Override
	public Kind getKind() {
		return Kind.BINARY;
	}

	@Override
	public String getOperator(int position) {
		// The position indexes IsNotPresentIn.OPERATORS, and a position outside that array throws.
		return IsNotPresentIn.OPERATORS[position];
	}

}
