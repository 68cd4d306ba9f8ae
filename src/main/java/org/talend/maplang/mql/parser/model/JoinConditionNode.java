package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * ON clause of a JOIN: the condition a pair of items must meet.
 */
public class JoinConditionNode extends AbstractELHolderNode {

    public JoinConditionNode(ELNode elNode) {
        super(elNode);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        // Has its own visitor method, unlike HAVING and LIMIT, which use visitWithElNode.
        visitor.visitJoinConditionNode(this);
    }
}
