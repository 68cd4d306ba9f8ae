package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.internal.ExprToken;

/**
 * A token of a script, with its type; each token knows the token read before it, so the tokens
 * read can be walked back from the last one.
 */
public class Token extends ExprToken {

    /**
     * Not final, because setQueryKeyword replaces the type derived from the kind.
     */
    private MapLangConstants.TokenType type;

    public Token(Kind kind, String image, int beginOffset, int endOffset, int beginLine, int beginColumn,
            int endLine, int endColumn) {
        super(kind, image, beginOffset, endOffset, beginLine, beginColumn, endLine, endColumn);
        // The kind name must match a TokenType constant, or valueOf throws
        // IllegalArgumentException.
        type = MapLangConstants.TokenType.valueOf(kind.name());
    }

    public MapLangConstants.TokenType getType() {
        return type;
    }

    /**
     * Marks a name read as a query keyword.
     */
    void setQueryKeyword() {
        // Only the type changes. The kind and the image stay as read.
        type = MapLangConstants.TokenType.QUERY_KEYWORD;
    }

    @Override
    public Token getPreviousToken() {
        return (Token) super.getPreviousToken();
    }

    @Override
    public String toString() {
        return type + " " + getImage();
    }
}
