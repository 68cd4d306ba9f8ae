package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * OFFSET clause of a select: the number of leading items skipped.
 */
public class OffsetNode extends AbstractELHolderNode {

    /**
     * The expression gives the count of items to skip; its value is not checked here.
     */
    public OffsetNode(ELNode elNode) {
        super(elNode);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitOffsetNode(this);
    }
}
