package org.talend.maplang.el.parser.internal;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;

/**
 * A token of an expression text. Lines and columns are 1-based and the end is included; offsets
 * are 0-based and the end is excluded. Each token knows the token read before it.
 */
public class ExprToken {

    /**
     * Kinds of tokens. A KEYWORD or an IDENTIFIER is a word; a SYMBOL is an operator or a
     * punctuation; INVALID is a character or an unterminated text the lexer cannot read.
     */
    public enum Kind {
        EOF,
        KEYWORD,
        IDENTIFIER,
        ESCAPED_NAME,
        VARIABLE,
        NUMBER,
        STRING,
        BYTES,
        SYMBOL,
        INVALID
    }

    private final Kind _kind;

    private final String _image;

    private final int _beginOffset;

    private final int _endOffset;

    private final int _beginLine;

    private final int _beginColumn;

    private final int _endLine;

    private final int _endColumn;

    /**
     * Not final: it stays null until setPreviousToken is called, which only classes of this
     * package can do.
     */
    private ExprToken _previousToken;

    public ExprToken(Kind kind, String image, int beginOffset, int endOffset, int beginLine, int beginColumn,
            int endLine, int endColumn) {
        _kind = kind;
        _image = image;
        _beginOffset = beginOffset;
        _endOffset = endOffset;
        _beginLine = beginLine;
        _beginColumn = beginColumn;
        _endLine = endLine;
        _endColumn = endColumn;
    }

    public Kind getKind() {
        return _kind;
    }

    /**
     * The text of the token as written (empty for EOF).
     */
    public String getImage() {
        return _image;
    }

    public int getBeginOffset() {
        return _beginOffset;
    }

    public int getEndOffset() {
        return _endOffset;
    }

    public int getBeginLine() {
        return _beginLine;
    }

    public int getBeginColumn() {
        return _beginColumn;
    }

    public int getEndLine() {
        return _endLine;
    }

    public int getEndColumn() {
        return _endColumn;
    }

    public Range getRange() {
        return new Range(new Location(_beginLine, _beginColumn), new Location(_endLine, _endColumn));
    }

    public ExprToken getPreviousToken() {
        return _previousToken;
    }

    void setPreviousToken(ExprToken previousToken) {
        _previousToken = previousToken;
    }

    /**
     * @return true when this token is the given symbol
     */
    public boolean isSymbol(String symbol) {
        // The image is compared exactly, so symbols are case sensitive. A keyword or identifier
        // with the same text never counts as a symbol.
        return _kind == Kind.SYMBOL && _image.equals(symbol);
    }

    /**
     * @return true when this token is the given keyword (lower case), whatever its case
     */
    public boolean isKeyword(String keyword) {
        // The kind must be KEYWORD: an identifier spelled like a keyword does not match.
        return _kind == Kind.KEYWORD && _image.equalsIgnoreCase(keyword);
    }

    /**
     * @return true for a keyword or an identifier
     */
    public boolean isWord() {
        return _kind == Kind.KEYWORD || _kind == Kind.IDENTIFIER;
    }
}
