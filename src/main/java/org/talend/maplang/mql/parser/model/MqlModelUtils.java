package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Helpers on the expressions of a query model.
 */
public final class MqlModelUtils {

    private MqlModelUtils() {
    }

    /**
     * @return true when the node stands inside an if or a switch expression (in its condition, a
     *         branch or a case), so that it is not always evaluated
     */
    public static boolean isInsideCondition(ELNode node) {
        // Starts at the parent, so an IF or SWITCH node is not inside a condition unless another
        // one encloses it; a null node throws a NullPointerException.
        for (ELNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getType() == ELNodeType.IF_THEN_ELSE || parent.getType() == ELNodeType.SWITCH) {
                return true;
            }
        }
        return false;
    }
}
