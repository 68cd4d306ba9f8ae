package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * ON clause of a JOIN: the condition a pair of items must meet.
 */
public class JoinConditionNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    public JoinConditionNode() {
        super();
    }

    public JoinConditionNode(ELNode elNode) {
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
        return Objects.equals(elNode, ((JoinConditionNode) obj).elNode);
    }

    @Override
    public String toString() {
        return "JoinConditionNode [" + elNode + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitJoinConditionNode(this);
    }
}
