package org.talend.maplang.mql.parser;

import java.util.List;

import org.talend.maplang.el.parser.ParserExceptionType;
import org.talend.maplang.el.parser.internal.ExprParseException;

/**
 * Syntax error of a script: the token where parsing stopped and what was expected there. A call of
 * an unknown function has the type UNKNOWN_FUNCTION and tells the number of its arguments.
 */
public class ParseException extends ExprParseException {

    private static final long serialVersionUID = 1L;

    private final ParserExceptionType type;

    /**
     * -1 from the three-argument constructor.
     */
    private final int unknownFuncArgCount;

    /**
     * A plain syntax error, with no type and an argument count of -1.
     */
    public ParseException(String message, Token token, List<String> expected) {
        this(message, token, expected, null, -1);
    }

    public ParseException(String message, Token token, List<String> expected, ParserExceptionType type,
            int unknownFuncArgCount) {
        super(message, token, expected);
        this.type = type;
        this.unknownFuncArgCount = unknownFuncArgCount;
    }

    /**
     * @return the type of the error, null for a plain syntax error
     */
    public ParserExceptionType getType() {
        return type;
    }

    public int getUnknownFuncArgCount() {
        return unknownFuncArgCount;
    }

    /**
     * The constructors accept only a Token, so the cast holds and callers get this package's type.
     */
    @Override
    public Token getToken() {
        return (Token) super.getToken();
    }
}
