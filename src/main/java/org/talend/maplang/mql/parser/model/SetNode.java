/*
 * Represents a set-clause variable whose target is stored both as a variable name and as a path
 * with predicates. The two setters keep these in step.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

public class SetNode extends AbstractVariableNode {
    HPathNodeWithPredicates hpathNodeWithPredicates;

    public SetNode() {
        super(MqlConstants.SET);
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitVariableNode(this);
    }

    public HPathNodeWithPredicates getHpathNodeWithPredicates() {
        return hpathNodeWithPredicates;
    }

    /**
     * Takes the variable name from the path's single node. A VARIABLE node's image is used as is;
     * otherwise the text before the first "[" is used, so "items[2]" gives "items". An image
     * without "[" makes substring throw.
     */
    public void setHpathNodeWithPredicates(HPathNodeWithPredicates hpathNodeWithPredicates) {
        this.hpathNodeWithPredicates = hpathNodeWithPredicates;
        ELNode singleHPathNode = hpathNodeWithPredicates.getSingleHPathNode();
        String hpathNodeImage = singleHPathNode.getImage();
        if (ELNodeType.VARIABLE.equals(singleHPathNode.getType())) {
            // Calls super so that the override below does not rebuild the path and drop the
            // predicates just stored.
            super.setVariable(hpathNodeImage);
        } else {
            super.setVariable(hpathNodeImage.substring(0, hpathNodeImage.indexOf("[")));
        }
    }

    @Override
    public void setVariable(String variable) {
        // Replaces any existing path with a fresh one-node HPATH path, discarding earlier
        // predicates.
        ELNode pathNode = new ELNode(ELNodeType.HPATH, variable);
        hpathNodeWithPredicates = new HPathNodeWithPredicates(variable);
        hpathNodeWithPredicates.addPathNode(pathNode);
        super.setVariable(variable);
    }
}
