package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * WHERE clause of an iteration: the condition an item must meet.
 */
public class WhereNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    public WhereNode() {
        super();
    }

    public WhereNode(ELNode elNode) {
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
        return Objects.equals(elNode, ((WhereNode) obj).elNode);
    }

    @Override
    public String toString() {
        return "WhereNode [" + elNode + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitWhereNode(this);
    }
}
