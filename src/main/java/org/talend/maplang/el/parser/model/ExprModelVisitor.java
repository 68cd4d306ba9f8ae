package org.talend.maplang.el.parser.model;

import org.talend.maplang.el.parser.DslContent;

/**
 * Visitor of an expression tree; {@link ELNode#accept(ExprModelVisitor)} calls the method of the
 * node's type.
 */
public interface ExprModelVisitor<T> {

    /**
     * The text the visited tree was parsed from, for error messages.
     */
    void setDslContent(DslContent dslContent);

    T visitRoot(ELNode rootNode);

    /**
     * BLOCK, and the CONDITION, THEN, ELSE, DEFAULT and CASE parts of if and switch.
     */
    T visitBlock(ELNode blockNode);

    T visitLiteral(ELNode literalNode);

    T visitArray(ELNode arrayNode);

    T visitCompOp(ELNode compOpNode);

    T visitAddOp(ELNode addOpNode);

    T visitMultOp(ELNode multOpNode);

    T visitLogicalOp(ELNode logicalOpNode);

    T visitNot(ELNode notNode);

    T visitHPath(ELNode hPathNode);

    T visitVariable(ELNode variableNode);

    T visitFunctionCall(ELNode functionNode);

    T visitAssignment(ELNode assignNode);

    T visitIfThenElse(ELNode ifThenElseNode);

    T visitSwitchCases(ELNode switchNode);

    T visitExternal(ELNode externalNode);
}
