/*
 * Binary custom operator isPresentIn, which returns the shared eval from AbstractPresentInQLFunc
 * unchanged and takes its operator tokens from the expression-language IsPresentIn.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsPresentIn;
import org.talend.maplang.el.parser.model.ELNode;

public class IsPresentInQLFunc extends AbstractPresentInQLFunc implements CustomOpFunction {

	public IsPresentInQLFunc() {
		super("isPresentIn");
	}

	@Override
    public Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
		// Returned without negation, which keeps it the exact complement of isNotPresentIn.
		return eval(context, evalVisitor, argNodes);
	}


    @Override
    public Kind getKind() {
        return Kind.BINARY;
    }

    @Override
    public String getOperator(int position) {
        // The position indexes IsPresentIn.OPERATORS, and a position outside that array throws.
        return IsPresentIn.OPERATORS[position];
    }

}
