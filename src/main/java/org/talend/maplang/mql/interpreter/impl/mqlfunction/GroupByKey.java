package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * One key of a GROUP BY: its expression and optional alias. When the expression is a plain path
 * (e.g. r.dept) or a variable (e.g. $d), the key value can also be read through that path or
 * variable in the grouped scope.
 */
public class GroupByKey {

    private final ELNode groupByExprNode;

    private final String groupByAlias;

    private final String groupByPath;

    private final String groupByVariable;

    public GroupByKey(ELNode groupByExprNode, String groupByAlias) {
        this.groupByExprNode = groupByExprNode;
        this.groupByAlias = groupByAlias;
        ELNode node = groupByExprNode;
        // Unwraps a ROOT with a single child so that a plain path or variable, e.g. r.dept, is
        // recognized.
        if (node != null && node.getType() == ELNodeType.ROOT && node.hasSingleChild()) {
            node = node.getChild(0);
        }
        String path = null;
        String variable = null;
        // Path and variable are exclusive; both stay null for other expressions or a null node.
        if (node != null && node.getType() == ELNodeType.HPATH) {
            path = node.getImage();
        } else if (node != null && node.getType() == ELNodeType.VARIABLE) {
            variable = node.getImage();
        }
        this.groupByPath = path;
        this.groupByVariable = variable;
    }

    /**
     * Copies the key with a copy of its expression.
     */
    public GroupByKey(GroupByKey groupByKey) {
        // Path and variable are recomputed from the copied expression.
        this(groupByKey.groupByExprNode != null ? groupByKey.groupByExprNode.copy() : null,
                groupByKey.groupByAlias);
    }

    public ELNode getGroupByExprNode() {
        return groupByExprNode;
    }

    public String getGroupByAlias() {
        return groupByAlias;
    }

    public String getGroupByPath() {
        return groupByPath;
    }

    public String getGroupByVariable() {
        return groupByVariable;
    }
}
