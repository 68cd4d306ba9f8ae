/*
 * Content made of a single expression: the expression is kept by the holder superclass, and
 * visitors reach it through visitExpressionNode.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * Content given by an expression.
 */
public class ExpressionNode extends AbstractELHolderNode {

    public ExpressionNode(ELNode elNode) {
        super(elNode);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitExpressionNode(this);
    }
}
