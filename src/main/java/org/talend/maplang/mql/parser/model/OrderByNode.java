/*
 * Immutable sort key: an expression and a direction flag, both fixed at construction and both used
 * for equality and hash.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * One key of an ORDER BY clause; reversed for a descending order.
 */
public class OrderByNode extends AbstractMqlNode implements WithELNode {

    private final ELNode elNode;

    /**
     * True for a descending key, false for ascending.
     */
    private final boolean reversed;

    public OrderByNode(ELNode elNode, boolean reversed) {
        this.elNode = elNode;
        this.reversed = reversed;
    }

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    public boolean isReversed() {
        return reversed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(elNode, reversed);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        OrderByNode other = (OrderByNode) obj;
        // Direction counts: the same expression ascending and descending gives unequal keys.
        return reversed == other.reversed && Objects.equals(elNode, other.elNode);
    }

    @Override
    public String toString() {
        // Example: an expression printing as x with reversed true gives "OrderByNode [x desc]".
        return "OrderByNode [" + elNode + (reversed ? " desc" : " asc") + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitOrderByNode(this);
    }
}
