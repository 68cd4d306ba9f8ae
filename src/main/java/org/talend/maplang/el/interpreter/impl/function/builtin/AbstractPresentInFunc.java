/*
 * Implements a two-operand boolean membership test that is true when a non-array first operand
 * equals any item of a literal array second operand. The function works only on argument nodes:
 * validateArguments checks the node shapes, and eval evaluates them with the given visitor. Both
 * value-based call methods throw. Subclasses supply the function name, and they can override
 * validateArgs to change the shape rules.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public abstract class AbstractPresentInFunc extends AbstractExprLangFunction
												 implements ExtendedExprLangFunction {

	protected AbstractPresentInFunc(String name) {
		super(name, RESULT_BOOLEAN_CLASS, 2, new String[] {"any", "array"});
	}

	@Override
	public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
		// Membership is computed from the unevaluated array node's children in eval, so a call
		// with already evaluated values is refused with a localized error.
		throw new ExprLangFunctionException(
				Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName())); 
	}

	@Override
	public Object call(Object... args) throws ExprLangFunctionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void validateArguments(DslContent dslContent, ELNode... argNodes) {
		checkNbrOfArguments(argNodes, 2);
		validateArgs(dslContent, argNodes);
	}
	
	protected void validateArgs(DslContent dslContent, ELNode... argNodes) {
		//First argument
		ELNode argNode1 = argNodes[0];
		// The check is on the node type only, so a first operand that is an array literal is
		// rejected while any other expression passes.
		if (argNode1.getType()==ELNodeType.ARRAY) {
			throw new ExprLangFunctionException(Messages.getMessage("CustomOpFunction.invalidFirstOperandOfInOp"),
					dslContent,
					argNode1.getRange());
		}
		
		//Second argument
		ELNode argNode2 = argNodes[1];
		// eval reads the items from this node's children, so the second operand must be written as
		// an array literal.
		if (argNode2.getType()!=ELNodeType.ARRAY) {
			throw new ExprLangFunctionException(Messages.getMessage("CustomOpFunction.invalidSecondOperandOfInOp"),
					dslContent,
					argNode2.getRange());
		}
	}

	protected boolean eval(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
		// The searched value is evaluated once, before the loop; each item is evaluated only when
		// it is reached.
		ExprValue value = argNodes[0].accept(evalVisitor);
		List<ELNode> itemNodes = argNodes[1].getChildren();
		boolean result = false;
		for (ELNode itemNode: itemNodes) {
			ExprValue itemValue = itemNode.accept(evalVisitor);
			// A comparison that throws ExprValueException counts as no match and the search
			// continues. For value 3 and items ["a", 3], a failing "a" comparison gives false,
			// then 3 matches and the loop stops with true; an empty array returns false.
			try {
				result = value.isEqualTo(itemValue);
			} catch (ExprValueException e) {
				result = false;					
			}
			if (result) {
				break;
			}
		}
		return result;
	}

}
