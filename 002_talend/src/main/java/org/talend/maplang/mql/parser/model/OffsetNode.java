package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * OFFSET clause of a select: the number of leading items skipped.
 */
public class OffsetNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    public OffsetNode() {
        super();
    }

    public OffsetNode(ELNode elNode) {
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
        return Objects.equals(elNode, ((OffsetNode) obj).elNode);
    }

    @Override
    public String toString() {
        return "OffsetNode [" + elNode + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitOffsetNode(this);
    }
}
