package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * WHERE clause of an iteration: the condition an item must meet.
 */
public class WhereNode extends AbstractELHolderNode {

    /**
     * The expression is the condition each item must meet to be kept.
     */
    public WhereNode(ELNode elNode) {
        super(elNode);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitWhereNode(this);
    }
}
