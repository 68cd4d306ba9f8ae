/*
 * One GROUP BY key: its expression plus an optional alias with the source range of that alias. The
 * parser sets these fields after construction. getHighestEndLocation picks the position where the
 * key ends in the source. Equality and the hash code compare the expression and the alias but not
 * the alias range.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * One key of a GROUP BY clause, with its optional alias.
 */
public class GroupByKeyNode extends AbstractMqlNode implements WithELNode, WithAlias {

    private ELNode elNode;

    private String alias;

    /**
     * Can stay null even when an alias is set; getHighestEndLocation then falls back to the
     * expression.
     */
    private Range aliasRange;

    public GroupByKeyNode() {
        super();
    }

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Range getAliasRange() {
        return aliasRange;
    }

    @Override
    public boolean hasAlias() {
        return alias != null;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public void setAliasRange(Range range) {
        this.aliasRange = range;
    }

    /**
     * @return the end of the alias, or else of the key expression
     */
    public Location getHighestEndLocation() {
        // With alias "k" and a known alias range, the end of "k" is returned. Without an alias, or
        // with an alias that has no range, the end of the full range of the key expression is
        // used, so elNode must be set.
        if (hasAlias() && aliasRange != null) {
            return aliasRange.getEndLocation();
        }
        return elNode.getFullRange().getEndLocation();
    }

    @Override
    public int hashCode() {
        // Leaves the alias range out so that it agrees with equals; keys at different positions
        // can be equal.
        return Objects.hash(elNode, alias);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GroupByKeyNode other = (GroupByKeyNode) obj;
        return Objects.equals(elNode, other.elNode) && Objects.equals(alias, other.alias);
    }

    @Override
    public String toString() {
        return "GroupByKeyNode [" + elNode + (alias != null ? ", alias=" + alias : "") + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitGroupByKeyNode(this);
    }
}
