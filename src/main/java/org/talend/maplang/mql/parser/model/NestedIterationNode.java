/*
 * Adds two optional sub-clauses to an iteration, an UNNEST and a recursion. Each is null until its
 * setter is called and is tested with its has method. Equality, hash and text extend those of
 * IterationNode with both sub-clauses.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

/**
 * Iteration that may be followed by an UNNEST of the items it gives, and may recurse into them.
 */
public abstract class NestedIterationNode extends IterationNode {

    private UnnestNode unnestNode;

    private RecursionNode recursionNode;

    public boolean hasUnnestNode() {
        return unnestNode != null;
    }

    public UnnestNode getUnnestNode() {
        return unnestNode;
    }

    public void setUnnestNode(UnnestNode unnestNode) {
        this.unnestNode = unnestNode;
    }

    public boolean hasRecursionNode() {
        return recursionNode != null;
    }

    public RecursionNode getRecursionNode() {
        return recursionNode;
    }

    public void setRecursionNode(RecursionNode recursionNode) {
        this.recursionNode = recursionNode;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(unnestNode, recursionNode);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast relies on super.equals returning false for any object that is not of this
        // node's type.
        NestedIterationNode other = (NestedIterationNode) obj;
        return Objects.equals(unnestNode, other.unnestNode) && Objects.equals(recursionNode, other.recursionNode);
    }

    @Override
    public String toString() {
        // Recursion prints before unnest, and each appears only when set.
        StringBuilder buf = new StringBuilder(super.toString());
        if (recursionNode != null) {
            buf.append(", recursionNode=").append(recursionNode);
        }
        if (unnestNode != null) {
            buf.append(", unnestNode=").append(unnestNode);
        }
        return buf.toString();
    }
}
