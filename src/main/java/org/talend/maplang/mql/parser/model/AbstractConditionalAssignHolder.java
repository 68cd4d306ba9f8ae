/*
 * Base of nodes whose content is one multi-condition node, with the conditional-content accessors
 * forwarding to it. Before the content is set, each accessor answers as for no content: false, an
 * empty list or null. Equality compares both the content and the annotations, while the hash uses
 * only the content, so equal nodes still hash alike.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holder of a content (select, WITH, assignment, array item): its content is a multi-condition
 * node, whose conditional branches are empty for an unconditional content.
 */
public abstract class AbstractConditionalAssignHolder extends AbstractMqlNode implements ConditionalAssignHolder {

    private MultiConditionAssignContentNode multiConditionAssignContentNode;

    public MultiConditionAssignContentNode getMultiConditionAssignContentNode() {
        return multiConditionAssignContentNode;
    }

    public void setMultiConditionAssignContentNode(MultiConditionAssignContentNode multiConditionAssignContentNode) {
        this.multiConditionAssignContentNode = multiConditionAssignContentNode;
    }

    @Override
    public boolean hasConditionalAssignContentNodes() {
        return multiConditionAssignContentNode != null
                && multiConditionAssignContentNode.hasConditionalAssignContentNodes();
    }

    @Override
    public List<ConditionalAssignContentNode> getConditionalAssignContentNodes() {
        // Returns an immutable empty list instead of null, so callers can iterate without a null
        // check.
        return multiConditionAssignContentNode != null
                ? multiConditionAssignContentNode.getConditionalAssignContentNodes()
                : Collections.emptyList();
    }

    @Override
    public boolean hasAssignContentNode() {
        return multiConditionAssignContentNode != null && multiConditionAssignContentNode.hasAssignContentNode();
    }

    @Override
    public AssignContentNode getAssignContentNode() {
        return multiConditionAssignContentNode != null ? multiConditionAssignContentNode.getAssignContentNode()
                : null;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(multiConditionAssignContentNode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AbstractConditionalAssignHolder other = (AbstractConditionalAssignHolder) obj;
        // Annotations take part in equality but not in the hash; equal nodes still share a hash
        // because their contents are equal. AssignNode builds its own equality on this check.
        return Objects.equals(multiConditionAssignContentNode, other.multiConditionAssignContentNode)
                && getAnnotations().equals(other.getAnnotations());
    }

    @Override
    public String toString() {
        // Prints "null" rather than failing when no content has been set.
        return String.valueOf(multiConditionAssignContentNode);
    }
}
