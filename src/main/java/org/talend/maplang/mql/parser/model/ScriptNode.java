/*
 * Ties the parsed text, given at construction and fixed, to a query attached later by
 * setQueryNode, with a flag for the select-all script. The flag and the query are set separately.
 * The text form shows "selectAll" when the flag is on, whatever the query.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * A parsed script: its text and its query; a script without query is empty, or the identity
 * script <code>SELECT *</code> (select all).
 */
public class ScriptNode extends AbstractMqlNode {

    private final DslContent dslContent;

    private QueryNode queryNode;

    private boolean selectAll;

    public ScriptNode(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    public DslContent getDslContent() {
        return dslContent;
    }

    public boolean hasQueryNode() {
        return queryNode != null;
    }

    public QueryNode getQueryNode() {
        return queryNode;
    }

    public void setQueryNode(QueryNode queryNode) {
        this.queryNode = queryNode;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    @Override
    public String toString() {
        // The flag wins: with selectAll true the query is not printed, and with neither set the
        // output is "ScriptNode [null]".
        return "ScriptNode [" + (selectAll ? "selectAll" : String.valueOf(queryNode)) + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitScriptNode(this);
    }
}
