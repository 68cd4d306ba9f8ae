/*
 * Gathers the clauses of one select around the selected content held by its superclass. FROM,
 * OFFSET and LIMIT are optional and null until set; ORDER BY keys go in a list appended with
 * addOrderByNode; a flag marks a map-entry select. Equality and hash cover all of these plus the
 * superclass state, and the key list compares in order. The text form prints only the clauses that
 * are present and labels the content by the flag.
 */
package org.talend.maplang.mql.parser.model;

import java.util.LinkedList;
import java.util.Objects;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * One select of a query: the optional FROM part, its ORDER BY keys, OFFSET and LIMIT, and the
 * selected content. A map entry select (<code>SELECT ENTRY</code>) gives key/value entries.
 */
public class SelectNode extends AbstractConditionalAssignHolder {

    private FromNode fromNode;

    /**
     * Kept in the order added; equality compares keys position by position.
     */
    private final LinkedList<OrderByNode> orderByNodes = new LinkedList<>();

    private OffsetNode offsetNode;

    private LimitNode limitNode;

    /**
     * False by default; when true the content is printed after "entry=" rather than "content=".
     */
    private boolean mapEntry;

    public boolean hasFromNode() {
        return fromNode != null;
    }

    public FromNode getFromNode() {
        return fromNode;
    }

    public void setFromNode(FromNode fromNode) {
        this.fromNode = fromNode;
    }

    public boolean hasOrderByNode() {
        return !orderByNodes.isEmpty();
    }

    /**
     * The keys in source order; the live list.
     */
    public LinkedList<OrderByNode> getOrderByNodes() {
        return orderByNodes;
    }

    public int getOrderByNodesSize() {
        return orderByNodes.size();
    }

    public void addOrderByNode(OrderByNode orderByNode) {
        orderByNodes.add(orderByNode);
    }

    public boolean hasOffsetNode() {
        return offsetNode != null;
    }

    public OffsetNode getOffsetNode() {
        return offsetNode;
    }

    public void setOffsetNode(OffsetNode offsetNode) {
        this.offsetNode = offsetNode;
    }

    public boolean hasLimitNode() {
        return limitNode != null;
    }

    public LimitNode getLimitNode() {
        return limitNode;
    }

    public void setLimitNode(LimitNode limitNode) {
        this.limitNode = limitNode;
    }

    public boolean isMapEntry() {
        return mapEntry;
    }

    public void setMapEntry(boolean mapEntry) {
        this.mapEntry = mapEntry;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(fromNode, orderByNodes, offsetNode, limitNode, mapEntry);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast relies on super.equals returning false for objects of another type.
        SelectNode other = (SelectNode) obj;
        return mapEntry == other.mapEntry && Objects.equals(fromNode, other.fromNode)
                && orderByNodes.equals(other.orderByNodes) && Objects.equals(offsetNode, other.offsetNode)
                && Objects.equals(limitNode, other.limitNode);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("SelectNode [");
        if (fromNode != null) {
            buf.append(fromNode).append(", ");
        }
        if (!orderByNodes.isEmpty()) {
            buf.append("orderByNodes=").append(orderByNodes).append(", ");
        }
        if (offsetNode != null) {
            buf.append(offsetNode).append(", ");
        }
        if (limitNode != null) {
            buf.append(limitNode).append(", ");
        }
        // Example: with only a limit L set and mapEntry false, the text is "SelectNode [L,
        // content=C]", where C is the superclass text.
        buf.append(mapEntry ? "entry=" : "content=").append(super.toString());
        return buf.append("]").toString();
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitSelectNode(this);
    }
}
