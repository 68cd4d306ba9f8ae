package org.talend.maplang.mql.parser;

/**
 * Keywords of the query language, as they are written in messages.
 */
public final class MqlConstants {

    public static final String LET = "LET";

    public static final String SET = "SET";

    public static final String LIMIT = "LIMIT";

    public static final String OFFSET = "OFFSET";

    public static final String UNION_ALL = "UNION ALL";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private MqlConstants() {
    }
}
