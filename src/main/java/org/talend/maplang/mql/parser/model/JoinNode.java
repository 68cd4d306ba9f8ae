/*
 * Represents a join clause: an iteration node plus a required join condition and a left-outer
 * flag. getHighestEndLocation picks the end of whichever trailing part of the clause is present.
 * Equality and hashing add the two join fields to the inherited ones. Visitors are dispatched to
 * visitJoinNode.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

public class JoinNode extends IterationNode {
    private JoinConditionNode joinConditionNode;
    private boolean leftOuter = false;

    public JoinConditionNode getJoinConditionNode() {
        return joinConditionNode;
    }

    public void setJoinConditionNode(JoinConditionNode joinConditionNode) {
        // Must be set before getHighestEndLocation reaches its fallback, which dereferences the
        // condition.
        this.joinConditionNode = MqlNode.requireNonNull(joinConditionNode, "joinConditionNode");
    }

    public boolean isLeftOuter() {
        return leftOuter;
    }

    public void setLeftOuter(boolean leftOuter) {
        this.leftOuter = leftOuter;
    }

    /**
     * A where clause wins outright. Otherwise, when set nodes exist, their end replaces the let
     * end even if the let end is later: lets ending at offset 8 and sets ending at 6 give 6. When
     * no end is found, the join condition's end is used.
     */
    public Location getHighestEndLocation() {
        if (hasWhereNode()) {
            return getWhereNode().getELNode().getFullRange().getEndLocation();
        } else {
            Location endLoc = null;
            if (hasLetNodes()) {
                endLoc = getLetHighestEndLocation(getLetNodes());
            }
            if (hasSetNodes()) {
                endLoc = getSetHighestEndLocation(getSetNodes());
            }
            if (endLoc != null)
                return endLoc;
            else {
                return getJoinConditionNode().getELNode().getFullRange().getEndLocation();
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((joinConditionNode == null) ? 0 : joinConditionNode.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (leftOuter ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        JoinNode other = (JoinNode) obj;
        if (joinConditionNode == null) {
            if (other.joinConditionNode != null)
                return false;
        } else if (!joinConditionNode.equals(other.joinConditionNode))
            return false;
        if (leftOuter != other.leftOuter)
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("JoinNode [leftOuter=" + leftOuter + ", ");
        buf.append(super.toString());
        buf.append(", joinConditionNode=" + joinConditionNode + "]");
        return buf.toString();
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitJoinNode(this);
    }

}
