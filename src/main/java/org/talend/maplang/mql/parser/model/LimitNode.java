package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * LIMIT clause of a select: the greatest number of items produced.
 */
public class LimitNode extends AbstractELHolderNode {

    /**
     * The exporter prints this expression after the LIMIT keyword, after any OFFSET.
     */
    public LimitNode(ELNode elNode) {
        super(elNode);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitWithElNode(this);
    }
}
