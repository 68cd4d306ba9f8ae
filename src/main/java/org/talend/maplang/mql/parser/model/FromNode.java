/*
 * A FROM clause node that extends nested iteration with an optional join and an optional group-by.
 * Its main logic finds where the clause ends in the source by asking the first present part in a
 * fixed order. Equality and hashing extend the parent's with these two parts.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

public class FromNode extends NestedIterationNode {

    private JoinNode joinNode;

    private GroupByNode groupByNode;

    public boolean hasJoinNode() {
        return joinNode != null;
    }

    public JoinNode getJoinNode() {
        return joinNode;
    }

    public void setJoinNode(JoinNode joinNode) {
        this.joinNode = joinNode;
    }

    public boolean hasGroupByNode() {
        return groupByNode != null;
    }

    public GroupByNode getGroupByNode() {
        return groupByNode;
    }

    public void setGroupByNode(GroupByNode groupByNode) {
        this.groupByNode = groupByNode;
    }

    /**
     * Checks parts in this fixed order and returns the end of the first one present: group-by,
     * join, unnest, where expression, let or set expressions, index variable, alias, and finally
     * the source path range.
     */
    public Location getHighestEndLocation() {
        if (hasGroupByNode()) {
            return getGroupByNode().getHighestEndLocation();
        }
        if (hasJoinNode()) {
            return getJoinNode().getHighestEndLocation();
        }
        if (hasUnnestNode()) {
            return getUnnestNode().getHighestEndLocation();
        }
        if (hasWhereNode()) {
            return getWhereNode().getELNode().getFullRange().getEndLocation();
        }
        Location endLoc = null;
        if (hasLetNodes()) {
            endLoc = getLetHighestEndLocation(getLetNodes());
        }
        // When SET nodes exist, their latest end replaces the let result instead of being compared
        // with it, so the set end is returned even when a let ends later.
        if (hasSetNodes()) {
            endLoc = getSetHighestEndLocation(getSetNodes());
        }
        if (endLoc != null) {
            return endLoc;
        }
        if (hasIndexVariableNode()) {
            return getIndexVariableNode().getRange().getEndLocation();
        }
        if (hasAlias()) {
            return getAliasRange().getEndLocation();
        }
        return getSourceHPathRange().getEndLocation();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the parent hash and mixes in group-by and then join with factor 31, with
        // null counting as 0, matching the fields that equals compares.
        int result = super.hashCode();
        result = prime * result + ((groupByNode == null) ? 0 : groupByNode.hashCode());
        result = prime * result + ((joinNode == null) ? 0 : joinNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The parent comparison runs before the class check; group-by and join are then compared
        // by value, with two nulls counting as equal.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FromNode other = (FromNode) obj;
        if (groupByNode == null) {
            if (other.groupByNode != null) {
                return false;
            }
        } else if (!groupByNode.equals(other.groupByNode)) {
            return false;
        }
        if (joinNode == null) {
            if (other.joinNode != null) {
                return false;
            }
        } else if (!joinNode.equals(other.joinNode)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FromNode [");
        buf.append(super.toString());
        if (joinNode != null) {
            buf.append(", joinNode=" + joinNode);
        }
        if (groupByNode != null) {
            buf.append(", groupByNode=" + groupByNode);
        }
        buf.append("]");
        return buf.toString();
    }

    @Override
    public void accept(MqlNodeVisitor mqlNodeVisitor) {
        mqlNodeVisitor.visitFromNode(this);
    }

}
