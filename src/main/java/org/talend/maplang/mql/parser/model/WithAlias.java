package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;

/**
 * Query node whose value may be named by an alias (<code>AS name</code>).
 */
public interface WithAlias {

    String getAlias();

    Range getAliasRange();

    /**
     * Check this before using getAlias or getAliasRange.
     */
    boolean hasAlias();

    void setAlias(String alias);

    void setAliasRange(Range range);
}
