/*
 * Keeps the items of a block in a mutable list, in the order they are added. Callers read the list
 * through an unmodifiable view and add to it only through addMqlNode. Equality and the hash code
 * depend on that list alone, so the range and annotations are never compared. A visitor reaches
 * the block through visitBlockNode.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * Block content <code>{ ... }</code>, which makes a record: its items are assignments, LET and SET
 * declarations and the assign-all item, in source order.
 */
public class BlockNode extends AbstractMqlNode {

    /**
     * Starts empty, so hasMqlNodes is false until the first addMqlNode.
     */
    private final List<MqlNode> mqlNodes = new ArrayList<>();

    public boolean hasMqlNodes() {
        return !mqlNodes.isEmpty();
    }

    public List<MqlNode> getMqlNodes() {
        // The view follows later additions, but writing through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(mqlNodes);
    }

    /**
     * No null or duplicate check, so the same node added twice appears twice and changes equality.
     */
    public void addMqlNode(MqlNode mqlNode) {
        mqlNodes.add(mqlNode);
    }

    @Override
    public int hashCode() {
        return mqlNodes.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Item order matters: blocks holding a, b and b, a are not equal.
        return mqlNodes.equals(((BlockNode) obj).mqlNodes);
    }

    @Override
    public String toString() {
        return "BlockNode " + mqlNodes;
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitBlockNode(this);
    }
}
