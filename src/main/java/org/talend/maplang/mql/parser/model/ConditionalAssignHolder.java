package org.talend.maplang.mql.parser.model;

import java.util.List;

/**
 * Holder of a content that may be conditional: the conditional branches in order, then the
 * content used when no condition holds (or the only content).
 */
public interface ConditionalAssignHolder {

    boolean hasConditionalAssignContentNodes();

    List<ConditionalAssignContentNode> getConditionalAssignContentNodes();

    /**
     * The default content; the exporter prints it last, after ELSE when branches come before it.
     */
    boolean hasAssignContentNode();

    AssignContentNode getAssignContentNode();
}
