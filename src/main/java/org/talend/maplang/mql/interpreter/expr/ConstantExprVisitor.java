/*
 * Decides whether an expression tree is constant. Paths, variables, external references and Java
 * calls yield false, and any node the base visitor does not override yields the default true.
 * Child results are combined with AND, so a single non-constant leaf makes the whole expression
 * non-constant. Other function calls are judged by the base traversal of their arguments.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;

public class ConstantExprVisitor extends BaseExprModelVisitor<Boolean> {

	
	public ConstantExprVisitor() {
		super();
	}

	public ConstantExprVisitor(ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
		super(conditionalExprVisitPolicy);
	}
	
	@Override
	public Boolean visitHPath(ELNode hPathNode) {
		return false;
	}
	
	@Override
	public Boolean visitVariable(ELNode variableNode) {
		return false;
	}
	
	@Override
	public Boolean visitFunctionCall(ELNode functionNode) {
		String functionName = functionNode.getImage();
		// A Java call is treated as non-constant without visiting its arguments.
		if (JavaFunction.isJavaCall(functionName)) {
			return false;
		}
		return super.visitFunctionCall(functionNode);
	}

	@Override
	public Boolean visitExternal(ELNode externalNode) {
		return false;
	}
	
	@Override
	protected Boolean getDefaultValue() {
		return true;
	}
	
	@Override
	protected Boolean mergeValues(Boolean value1, Boolean value2) {
		// For example, a sum of a literal and a variable merges true and false into false.
		return value1 && value2;
	}
	
}
