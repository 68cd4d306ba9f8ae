/*
 * Keeps the items of an array content in the order they were added, along with how they are
 * merged, which is NONE unless set. Items are added one at a time and read back by index or as a
 * read-only list. Equality compares the merge type and the items in order, ignoring range and
 * annotations.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * Array content <code>[ ... ]</code>. With a merge type other than NONE, the items are arrays
 * whose items are put together: <code>[... a, b]</code> (UNION_ALL), <code>[@... a, b]</code>
 * (UNION_ALL_ENTRY, of map entries).
 */
public class ArrayNode extends AbstractMqlNode {

    public enum MergeType {
        NONE,
        UNION_ALL,
        UNION_ALL_ENTRY
    }

    private MergeType mergeType = MergeType.NONE;

    private final List<ArrayItemNode> itemNodes = new ArrayList<>();

    public MergeType getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = mergeType;
    }

    public int getSize() {
        return itemNodes.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getSize() - 1.
     */
    public ArrayItemNode getItemNode(int index) {
        return itemNodes.get(index);
    }

    public boolean hasItemNodes() {
        return !itemNodes.isEmpty();
    }

    public List<ArrayItemNode> getItemNodes() {
        return Collections.unmodifiableList(itemNodes);
    }

    public void addItemNode(ArrayItemNode itemNode) {
        itemNodes.add(itemNode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mergeType, itemNodes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ArrayNode other = (ArrayNode) obj;
        // Item order matters: the same items in another order are not equal.
        return mergeType == other.mergeType && itemNodes.equals(other.itemNodes);
    }

    @Override
    public String toString() {
        // The merge type is printed only when it is not NONE, e.g. "ArrayNode UNION_ALL [...]"
        // versus "ArrayNode [...]".
        return "ArrayNode " + (mergeType != MergeType.NONE ? mergeType + " " : "") + itemNodes;
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitArrayNode(this);
    }
}
