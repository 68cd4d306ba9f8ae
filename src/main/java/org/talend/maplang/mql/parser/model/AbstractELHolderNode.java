/*
 * Base of query nodes carrying one expression fixed at construction. Equality and hash depend only
 * on that expression and the concrete class, not on range or annotations.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A query node that holds one expression; nodes of the same class with equal expressions are equal.
 */
public abstract class AbstractELHolderNode extends AbstractMqlNode implements WithELNode {

    private ELNode elNode;

    protected AbstractELHolderNode(ELNode elNode) {
        this.elNode = elNode;
    }

    @Override
    public ELNode getELNode() {
        return elNode;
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
        // Comparing classes keeps, for example, a LIMIT node from equaling another kind of node
        // that holds the same expression.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(elNode, ((AbstractELHolderNode) obj).elNode);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + elNode + "]";
    }
}
