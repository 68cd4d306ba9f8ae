package org.talend.maplang.mql.parser;

/**
 * Constants of the query language parser ({@link MapLangParser}).
 */
public interface MapLangConstants {

    /**
     * Types of the tokens of a script: the kinds of the expression tokens, and QUERY_KEYWORD for a
     * word the parser read as a query keyword (FROM, SELECT...), which is otherwise a name.
     */
    enum TokenType {
        EOF,
        KEYWORD,
        /**
         * This is set on an IDENTIFIER token once the parser has consumed it as a query keyword;
         * the same word elsewhere stays a name.
         */
        QUERY_KEYWORD,
        IDENTIFIER,
        ESCAPED_NAME,
        VARIABLE,
        NUMBER,
        STRING,
        BYTES,
        SYMBOL,
        INVALID
    }
}
