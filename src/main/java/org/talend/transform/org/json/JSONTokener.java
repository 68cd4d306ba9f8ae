package org.talend.transform.org.json;

import java.io.Reader;

import org.json.JSONException;

/**
 * org.json's tokener that counts the line, the column and the offset of the characters it reads,
 * and reports syntax errors as {@link JSONTokenerException} with that line and column. Lines start
 * at 1; the column is the number of characters read on the current line, so it points at the last
 * character read.
 */
public class JSONTokener extends org.json.JSONTokener {

    private long _line = 1;

    private long _column;

    private long _offset;

    /**
     * Set after a '\r', so the '\n' of a "\r\n" pair does not count a second line.
     */
    private boolean _afterCarriageReturn;

    // The counts before the last character read, put back by back().
    private long _previousLine = 1;

    private long _previousColumn;

    private long _previousOffset;

    private boolean _previousAfterCarriageReturn;

    public JSONTokener(Reader reader) {
        super(reader);
    }

    @Override
    public char next() throws JSONException {
        // After a back(), the parent returns the same character again; the counts were restored,
        // so it is counted once.
        char c = super.next();
        // 0 is returned at the end of the input, where nothing is consumed.
        if (c != 0) {
            _previousLine = _line;
            _previousColumn = _column;
            _previousOffset = _offset;
            _previousAfterCarriageReturn = _afterCarriageReturn;
            _offset++;
            if (c == '\r' || (c == '\n' && !_afterCarriageReturn)) {
                _line++;
                _column = 0;
            } else if (c != '\n') {
                _column++;
            }
            _afterCarriageReturn = c == '\r';
        }
        return c;
    }

    @Override
    public void back() throws JSONException {
        // The parent is called first, so a refused back() throws before any count is restored.
        // Only one step of counts is kept.
        super.back();
        _line = _previousLine;
        _column = _previousColumn;
        _offset = _previousOffset;
        _afterCarriageReturn = _previousAfterCarriageReturn;
    }

    @Override
    public JSONException syntaxError(String message) {
        return new JSONTokenerException(message, _line, _column, null);
    }

    @Override
    public JSONException syntaxError(String message, Throwable causedBy) {
        return new JSONTokenerException(message, _line, _column, causedBy);
    }

    public long getLine() {
        return _line;
    }

    public long getColumn() {
        return _column;
    }

    /**
     * The number of characters read so far.
     */
    public long getOffset() {
        return _offset;
    }
}
