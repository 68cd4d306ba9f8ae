package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * INDEX clause of an iteration: the variable holding the position of the current item. The
 * expression node is a ROOT node whose only child, when there is one, is the start value.
 */
public class IndexVariableNode extends AbstractMqlNode implements WithELNode {

    private String indexVariable;

    private ELNode elNode;

    public IndexVariableNode(String indexVariable) {
        this.indexVariable = indexVariable;
    }

    public String getIndexVariable() {
        return indexVariable;
    }

    public void setIndexVariable(String indexVariable) {
        this.indexVariable = indexVariable;
    }

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }

    public boolean hasStartValue() {
        // Example: INDEX i has a ROOT node without child, so no start value; INDEX i = 1 has the
        // child 1.
        return elNode != null && elNode.hasChildren();
    }

    @Override
    public int hashCode() {
        // The node counts only with a start value, as in equals, so equal objects get equal
        // hashes.
        return Objects.hash(indexVariable, hasStartValue() ? elNode : null);
    }

    /**
     * A ROOT node without child and no node are the same: no start value.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IndexVariableNode other = (IndexVariableNode) obj;
        // With a start value, the whole ROOT node is compared, not only its child.
        return Objects.equals(indexVariable, other.indexVariable) && hasStartValue() == other.hasStartValue()
                && (!hasStartValue() || elNode.equals(other.elNode));
    }

    @Override
    public String toString() {
        return "IndexVariableNode [" + indexVariable + (hasStartValue() ? " = " + elNode : "") + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitWithElNode(this);
    }
}
