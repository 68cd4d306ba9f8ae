/*
 * Adds a condition to the content inherited from AssignContentNode to make one IF branch. The
 * condition joins the inherited fields in equality and the hash code. toString shows the condition
 * beside the content, and visitors dispatch through visitConditionalAssignContentNode.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * One branch of a conditional content: its condition and its content.
 */
public class ConditionalAssignContentNode extends AssignContentNode {

    /**
     * Null until setConditionNode is called; hasConditionNode reports whether it has been set.
     */
    private ELNode conditionNode;

    public boolean hasConditionNode() {
        return conditionNode != null;
    }

    public ELNode getConditionNode() {
        return conditionNode;
    }

    public void setConditionNode(ELNode conditionNode) {
        this.conditionNode = conditionNode;
    }

    @Override
    public int hashCode() {
        // Mixes the condition into the inherited hash, so branches with equal content but
        // different conditions usually hash apart; a null condition adds 0.
        return 31 * super.hashCode() + Objects.hashCode(conditionNode);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(conditionNode, ((ConditionalAssignContentNode) obj).conditionNode);
    }

    @Override
    public String toString() {
        // Prints "IF (null)" when no condition has been set.
        return "IF (" + conditionNode + ") " + getContent();
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitConditionalAssignContentNode(this);
    }
}
