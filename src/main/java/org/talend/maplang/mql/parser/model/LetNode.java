/*
 * Defines a let-clause variable: a variable node tagged with the LET constant, visited through the
 * shared visitVariableNode method.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

public class LetNode extends AbstractVariableNode {

    public LetNode() {
        super(MqlConstants.LET);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitVariableNode(this);
    }
}
