package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * HAVING clause of a GROUP BY: the condition a group must meet.
 */
public class HavingNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    public HavingNode() {
        super();
    }

    public HavingNode(ELNode elNode) {
        this.elNode = elNode;
    }

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(elNode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(elNode, ((HavingNode) obj).elNode);
    }

    @Override
    public String toString() {
        return "HavingNode [" + elNode + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitWithElNode(this);
    }
}
