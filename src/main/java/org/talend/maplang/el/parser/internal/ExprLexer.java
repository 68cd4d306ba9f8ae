package org.talend.maplang.el.parser.internal;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

import org.talend.maplang.el.parser.internal.ExprToken.Kind;

/**
 * Hand-written lexer of the expression language; it reads one token at a time. A language that
 * embeds expressions extends it with its own keywords ({@link #isKeyword(String)}) and symbols
 * ({@link #getSymbols()}), and may make its own tokens ({@link #createToken}).
 * <p>
 * Tokens (whitespace between them is free, there are no comments):
 * <ul>
 * <li>word: a letter or '_', then letters, digits or '_'. A keyword (matched whatever its case) or
 * else an IDENTIFIER.</li>
 * <li>VARIABLE: '$' directly followed by a word.</li>
 * <li>ESCAPED_NAME: a name between back quotes, a back quote inside is doubled: <code>`a b`</code>,
 * <code>`it``s`</code>.</li>
 * <li>STRING: text between single quotes; a backslash takes the next character as it is:
 * <code>'it\'s'</code>.</li>
 * <li>NUMBER: digits, an optional fraction and exponent, an optional suffix L (long), F (float), D
 * (double) or B (decimal): <code>12</code>, <code>12L</code>, <code>1.5</code>, <code>1e3</code>,
 * <code>1.5B</code>.</li>
 * <li>BYTES: "0x" and pairs of hexadecimal digits: <code>0x0A1B</code>.</li>
 * <li>SYMBOL: the longest of {@link #getSymbols()}.</li>
 * </ul>
 */
public class ExprLexer {

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "if", "else", "switch", "case", "default",
            "true", "false", "null");

    private static final String[] SYMBOLS = { "==", "!=", "<=", ">=", "<", ">", "=", "+", "-", "*", "/", "%", "(",
            ")", "[", "]", "{", "}", ",", ";", ":", ".", "@" };

    private final String _text;

    private int _offset;

    private int _line = 1;

    private int _column = 1;

    /** line and column of the last character read */
    private int _lastLine = 1;

    private int _lastColumn;

    private ExprToken _lastToken;

    private String[] _symbols;

    public ExprLexer(String text) {
        _text = text;
    }

    /**
     * @return true for a keyword of the expression language, whatever its case
     */
    public static boolean isExprKeyword(String word) {
        // The ROOT locale keeps case folding independent of the default locale, so "IF" is always
        // read as "if".
        return KEYWORDS.contains(word.toLowerCase(Locale.ROOT));
    }

    public static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    public static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    protected boolean isKeyword(String word) {
        return isExprKeyword(word);
    }

    protected String[] getSymbols() {
        return SYMBOLS;
    }

    protected ExprToken createToken(Kind kind, String image, int beginOffset, int endOffset, int beginLine,
            int beginColumn, int endLine, int endColumn) {
        return new ExprToken(kind, image, beginOffset, endOffset, beginLine, beginColumn, endLine, endColumn);
    }

    /**
     * @return the next token; at the end of the text, an EOF token placed just after the last
     *         character
     */
    public ExprToken nextToken() {
        while (_offset < _text.length() && Character.isWhitespace(_text.charAt(_offset))) {
            advance();
        }
        int beginOffset = _offset;
        int beginLine = _line;
        int beginColumn = _column;
        Kind kind;
        if (_offset >= _text.length()) {
            kind = Kind.EOF;
        } else {
            char c = _text.charAt(_offset);
            if (c == '\'') {
                kind = scanString() ? Kind.STRING : Kind.INVALID;
            } else if (c == '`') {
                kind = scanEscapedName() ? Kind.ESCAPED_NAME : Kind.INVALID;
            } else if (c == '$' && _offset + 1 < _text.length() && isIdentifierStart(_text.charAt(_offset + 1))) {
                advance();
                scanWord();
                kind = Kind.VARIABLE;
            } else if (Character.isDigit(c)) {
                kind = scanNumber();
            } else if (isIdentifierStart(c)) {
                kind = isKeyword(scanWord()) ? Kind.KEYWORD : Kind.IDENTIFIER;
            } else {
                kind = scanSymbol() ? Kind.SYMBOL : Kind.INVALID;
            }
        }
        ExprToken token;
        if (kind == Kind.EOF) {
            // EOF has an empty image and a zero-length span after any trailing whitespace.
            // Repeated calls return further EOF tokens.
            token = createToken(kind, "", beginOffset, beginOffset, beginLine, beginColumn, beginLine, beginColumn);
        } else {
            token = createToken(kind, _text.substring(beginOffset, _offset), beginOffset, _offset, beginLine,
                    beginColumn, _lastLine, _lastColumn);
        }
        // Each token links to the one before it, so the first token's previous token is null.
        token.setPreviousToken(_lastToken);
        _lastToken = token;
        return token;
    }

    /**
     * The position of the consumed character is kept so that a token ends on its own last
     * character. For "ab" at column 1, the end column is 2, not 3.
     */
    private void advance() {
        char c = _text.charAt(_offset++);
        _lastLine = _line;
        _lastColumn = _column;
        if (c == '\n') {
            _line++;
            _column = 1;
        } else {
            _column++;
        }
    }

    private boolean at(int offset, String chars) {
        return offset < _text.length() && chars.indexOf(_text.charAt(offset)) >= 0;
    }

    private boolean isDigitAt(int offset) {
        return offset < _text.length() && Character.isDigit(_text.charAt(offset));
    }

    private String scanWord() {
        int begin = _offset;
        while (_offset < _text.length() && isIdentifierPart(_text.charAt(_offset))) {
            advance();
        }
        return _text.substring(begin, _offset);
    }

    private boolean scanString() {
        advance();
        while (_offset < _text.length()) {
            char c = _text.charAt(_offset);
            advance();
            // A backslash escapes the next character, including a quote. A backslash at the very
            // end of the text escapes nothing.
            if (c == '\\' && _offset < _text.length()) {
                advance();
            } else if (c == '\'') {
                return true;
            }
        }
        // An unterminated string runs to the end of the text and becomes one INVALID token.
        return false;
    }

    private boolean scanEscapedName() {
        advance();
        while (_offset < _text.length()) {
            char c = _text.charAt(_offset);
            advance();
            if (c == '`') {
                // A doubled back quote stays in the image as two characters and does not end the
                // name.
                if (!at(_offset, "`")) {
                    return true;
                }
                advance();
            }
        }
        return false;
    }

    private Kind scanNumber() {
        if (_text.charAt(_offset) == '0' && at(_offset + 1, "xX")) {
            advance();
            advance();
            int digits = 0;
            while (_offset < _text.length() && Character.digit(_text.charAt(_offset), 16) >= 0) {
                advance();
                digits++;
            }
            // Hex digits must come in whole pairs: "0x0A1" (3 digits) and a bare "0x" are INVALID.
            return digits > 0 && digits % 2 == 0 ? Kind.BYTES : Kind.INVALID;
        }
        boolean integer = true;
        while (isDigitAt(_offset)) {
            advance();
        }
        // A dot counts as a fraction only if a digit follows, so in "1.foo" the dot is left for
        // the next token.
        if (at(_offset, ".") && isDigitAt(_offset + 1)) {
            integer = false;
            advance();
            while (isDigitAt(_offset)) {
                advance();
            }
        }
        // The exponent is taken only if digits follow, optionally after a sign. "1e" gives NUMBER
        // "1" and then the word "e". The two advances consume the 'e' and the sign or first digit.
        if (at(_offset, "eE") && (isDigitAt(_offset + 1) || at(_offset + 1, "+-") && isDigitAt(_offset + 2))) {
            integer = false;
            advance();
            advance();
            while (isDigitAt(_offset)) {
                advance();
            }
        }
        // L is accepted only on an integer, so "1.5L" gives NUMBER "1.5" and then the word "L".
        if (at(_offset, "fFdDbB") || integer && at(_offset, "lL")) {
            advance();
        }
        return Kind.NUMBER;
    }

    private boolean scanSymbol() {
        if (_symbols == null) {
            // Symbols are sorted longest first so the first match is the longest one: "<=" is
            // matched before "<". The array is cloned so the one from getSymbols() is not
            // reordered, and sorted once per lexer.
            _symbols = getSymbols().clone();
            Arrays.sort(_symbols, Comparator.comparingInt(String::length).reversed());
        }
        for (String symbol : _symbols) {
            if (_text.startsWith(symbol, _offset)) {
                for (int i = 0; i < symbol.length(); i++) {
                    advance();
                }
                return true;
            }
        }
        // With no symbol matched, exactly one character is consumed, so the INVALID token is never
        // empty and the next call moves on.
        advance();
        return false;
    }
}
