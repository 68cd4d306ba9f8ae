package org.talend.transform.runtime.dsql;

import org.talend.maplang.el.parser.DslEscapeUtils;

/**
 * Names of the DSQL scripts.
 */
public class DSQLNamingUtils {

    private DSQLNamingUtils() {
    }

    /**
     * @return the name a script gives to an element: the name itself when it is a plain DSQL name,
     *         else the name between back quotes
     */
    public static String toDSQLName(String name) {
        // Escaping is delegated to the expression language, so names come out in the form its
        // parser reads.
        return DslEscapeUtils.escapeFieldName(name);
    }
}
