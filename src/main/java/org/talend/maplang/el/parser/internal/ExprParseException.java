package org.talend.maplang.el.parser.internal;

import java.util.List;

/**
 * Syntax error of an expression: the token where parsing stopped and what was expected there.
 */
public class ExprParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: the token is left out of serialization, so an exception read back from a stream
     * has a null token but keeps its message and expected list.
     */
    private final transient ExprToken _token;

    private final List<String> _expected;

    public ExprParseException(String message, ExprToken token, List<String> expected) {
        super(message);
        _token = token;
        _expected = expected;
    }

    public ExprToken getToken() {
        return _token;
    }

    /**
     * @return the descriptions of what could stand at the token
     */
    public List<String> getExpected() {
        return _expected;
    }
}
