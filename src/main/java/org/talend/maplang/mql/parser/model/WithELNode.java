package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Query node that holds one expression.
 */
public interface WithELNode {

    /**
     * The one expression held; for an ORDER BY key, the sort expression.
     */
    ELNode getELNode();
}
