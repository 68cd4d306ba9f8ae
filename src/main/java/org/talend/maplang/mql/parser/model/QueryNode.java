/*
 * Represents a query holding an ordered list of select clauses and a root flag. Parameterized-with
 * nodes are accepted only on a root query. All select clauses must share the same map-entry kind,
 * which the first one added fixes. Equality and hashing extend the inherited fields with the root
 * flag and the select list.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

public class QueryNode extends AbstractQueryNode {
    private boolean root;
    private List<SelectNode> selectNodes = new ArrayList<>();

    public QueryNode() {
        // Queries are non-root unless constructed with true.
        this(false);
    }

    public QueryNode(boolean root) {
        super();
        this.root = root;
    }

    public boolean isRoot() {
        return root;
    }

    @Override
    public void addParameterizedWithNode(ParameterizedWithNode paramWithNode) {
        // Throws before delegating, so a non-root query never stores a parameterized-with node.
        if (!root) {
            throw new MqlModelException(Messages.getMessage("MqlNode.parameterizedWithOnlyInRootQuery"));
        }
        super.addParameterizedWithNode(paramWithNode);
    }

    public void addSelectNode(SelectNode selectNode) {
        // The first select node decides the kind. For example, if it is a map entry, adding a
        // plain select throws, and the error carries the first node's range rather than the new
        // one's.
        if (!selectNodes.isEmpty()) {
            SelectNode firstSelectNode = selectNodes.get(0);
            if (selectNode.isMapEntry() != firstSelectNode.isMapEntry()) {
                throw new MqlModelException(Messages.getMessage("MqlNode.cannotMixSelectAndSelectEntryClauses"),
                        firstSelectNode.getRange());
            }
        }
        selectNodes.add(selectNode);
    }

    public boolean hasSelectNodes() {
        return !selectNodes.isEmpty();
    }

    public boolean hasMultipleSelectNodes() {
        return selectNodes.size() > 1;
    }

    public List<SelectNode> getSelectNodes() {
        return Collections.unmodifiableList(selectNodes);
    }

    /**
     * Return the first select node, for single select nodes queries.
     */
    public SelectNode getFirstSelectNode() {
        // Throws IndexOutOfBoundsException when there are no select nodes; check hasSelectNodes
        // first.
        return selectNodes.get(0);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(root, selectNodes);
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
        QueryNode other = (QueryNode) obj;
        return root == other.root && Objects.equals(selectNodes, other.selectNodes);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("QueryNode [");
        // The with nodes come from the inherited withNodes and are omitted when empty. With no
        // select nodes the output ends in "selectNodes=[]".
        if (withNodes.size() > 0) {
            buf.append("withNodes=" + withNodes + ", ");
        }
        if (selectNodes.size() == 1) {
            buf.append("selectNode=" + selectNodes.get(0) + "]");
        } else {
            buf.append("selectNodes=" + selectNodes + "]");
        }
        return buf.toString();
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitQueryNode(this);
    }
}
