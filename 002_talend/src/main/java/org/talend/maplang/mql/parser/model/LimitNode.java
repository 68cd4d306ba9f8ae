package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * LIMIT clause of a select: the greatest number of items produced.
 */
public class LimitNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    public LimitNode() {
        super();
    }

    public LimitNode(ELNode elNode) {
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
        return Objects.equals(elNode, ((LimitNode) obj).elNode);
    }

    @Override
    public String toString() {
        return "LimitNode [" + elNode + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitWithElNode(this);
    }
}
