/*
 * Implements isPresentIn by returning the result of the inherited eval on the raw argument nodes,
 * which the function evaluates itself through the visitor. As a BINARY custom operator it can also
 * be written with the infix operator "in". IsNotPresentIn shares eval and inverts its result.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * isPresentIn(value, [item1, item2, ...]), also written <code>value in [item1, item2, ...]</code>.
 */
public class IsPresentIn extends AbstractPresentInFunc implements CustomOpFunction {

	public static final String NAME = "isPresentIn";

	public static final String[] OPERATORS = new String[] {"in"};

	public IsPresentIn() {
		super(NAME);
	}

	@Override
	public Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
		return eval(context, evalVisitor, argNodes);
	}

	@Override
	public Kind getKind() {
		return Kind.BINARY;
	}

	@Override
	public String getOperator(int position) {
		// OPERATORS has one entry, so only position 0 is valid.
		return OPERATORS[position];
	}

}
