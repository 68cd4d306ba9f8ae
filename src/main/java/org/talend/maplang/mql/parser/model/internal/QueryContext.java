package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.mql.parser.model.QueryNode;

/**
 * Element that holds a sub-query: the parser attaches the query it parsed for it.
 */
public interface QueryContext {

    void setQueryNode(QueryNode queryNode);

    /**
     * Lets callers test whether the parser attached a sub-query before reading it.
     */
    boolean hasQueryNode();

    QueryNode getQueryNode();
}
