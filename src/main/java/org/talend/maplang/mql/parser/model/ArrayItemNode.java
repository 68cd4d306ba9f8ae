package org.talend.maplang.mql.parser.model;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * One item of an array content.
 */
public class ArrayItemNode extends AbstractConditionalAssignHolder {

    /**
     * Only the item itself is visited. Its content is left to the visitor.
     */
    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitArrayItemNode(this);
    }
}
