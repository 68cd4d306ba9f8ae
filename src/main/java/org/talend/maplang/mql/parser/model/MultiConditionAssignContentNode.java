/*
 * Holds an ordered list of conditional branches plus an optional default content. Branches are
 * appended with addConditionalAssignContentNode and the default is set with setAssignContentNode.
 * Readers get the branches as a read-only view, so branch order is fixed by the order of the add
 * calls. Equality and hash cover both the branch list, order included, and the default. A node
 * without branches prints as its default content alone.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * Content chosen by conditions: <code>IF (c1) content1 ELSE IF (c2) content2 ELSE content3</code>.
 * The first branch whose condition holds gives the content, else the default content. An
 * unconditional content is a node with the default content only.
 */
public class MultiConditionAssignContentNode extends AbstractMqlNode {

    /**
     * Branches in the order they were added; the field is final and private, and outside code only
     * sees it read-only.
     */
    private final List<ConditionalAssignContentNode> conditionalAssignContentNodes = new ArrayList<>();

    /**
     * Default content; null when there is no ELSE part.
     */
    private AssignContentNode assignContentNode;

    public boolean hasConditionalAssignContentNodes() {
        return !conditionalAssignContentNodes.isEmpty();
    }

    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        // A view over the live list: later adds show through it, while calls that try to change it
        // throw UnsupportedOperationException.
        return Collections.unmodifiableList(conditionalAssignContentNodes);
    }

    public void addConditionalAssignContentNode(ConditionalAssignContentNode conditionalAssignContentNode) {
        conditionalAssignContentNodes.add(conditionalAssignContentNode);
    }

    /**
     * @return true when there is a default content
     */
    public boolean hasAssignContentNode() {
        return assignContentNode != null;
    }

    public AssignContentNode getAssignContentNode() {
        return assignContentNode;
    }

    public void setAssignContentNode(AssignContentNode assignContentNode) {
        this.assignContentNode = assignContentNode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(conditionalAssignContentNodes, assignContentNode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MultiConditionAssignContentNode other = (MultiConditionAssignContentNode) obj;
        // List equality is order-sensitive, so the same branches in another order give unequal
        // nodes.
        return conditionalAssignContentNodes.equals(other.conditionalAssignContentNodes)
                && Objects.equals(assignContentNode, other.assignContentNode);
    }

    @Override
    public String toString() {
        if (conditionalAssignContentNodes.isEmpty()) {
            // With no branch the node prints as its default content, or as "null" when that is
            // absent too.
            return String.valueOf(assignContentNode);
        }
        StringBuilder buf = new StringBuilder("MultiConditionAssignContentNode [");
        buf.append(conditionalAssignContentNodes);
        if (assignContentNode != null) {
            buf.append(", else=").append(assignContentNode);
        }
        return buf.append("]").toString();
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitMultiConditionAssignContentNode(this);
    }
}
