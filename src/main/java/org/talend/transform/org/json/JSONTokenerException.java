package org.talend.transform.org.json;

import org.json.JSONException;

/**
 * A syntax error of the JSON text, with the line and column of the last character read.
 */
public class JSONTokenerException extends JSONException {

    private static final long serialVersionUID = 1L;

    private final long _line;

    private final long _column;

    /**
     * The cause may be null.
     */
    public JSONTokenerException(String message, long line, long column, Throwable cause) {
        super(message, cause);
        _line = line;
        _column = column;
    }

    public long getLine() {
        return _line;
    }

    public long getColumn() {
        return _column;
    }
}
