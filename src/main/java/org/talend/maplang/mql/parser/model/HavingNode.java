package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * HAVING clause of a GROUP BY: the condition a group must meet.
 */
public class HavingNode extends AbstractELHolderNode {

    public HavingNode(ELNode elNode) {
        super(elNode);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        // Visited through the generic method, like LIMIT and the index variable.
        visitor.visitWithElNode(this);
    }
}
