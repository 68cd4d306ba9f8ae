package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Reader that passes the CSV text through and notes where each line starts, so that a character
 * position (as given by the parser for each record) can be turned into a line and a column.
 * Positions must be asked for in increasing order: the starts of lines already passed are dropped.
 */
public class CsvBufferedReader extends Reader {

    private final Reader _reader;

    /** Start positions of the lines not yet passed; _lineStarts[_head] is the current line. */
    private long[] _lineStarts = new long[64];

    private int _size = 1;

    private int _head;

    private int _headLineNumber = 1;

    /** Number of characters read so far. */
    private long _position;

    private boolean _lastWasCR;

    public CsvBufferedReader(Reader reader) {
        _reader = reader;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // At end of stream count is -1, so the loop is skipped and -1 is returned.
        int count = _reader.read(cbuf, off, len);
        for (int i = off; i < off + count; i++) {
            char c = cbuf[i];
            _position++;
            if (c == '\n') {
                if (_lastWasCR) {
                    // CR LF: the line starts after the LF, not after the CR
                    _lineStarts[_size - 1] = _position;
                } else {
                    addLineStart(_position);
                }
            } else if (c == '\r') {
                addLineStart(_position);
            }
            // Kept across calls, so a CR that ends one buffer and an LF that starts the next still
            // make a single break.
            _lastWasCR = c == '\r';
        }
        return count;
    }

    private void addLineStart(long position) {
        if (_size == _lineStarts.length) {
            // Starts before _head are dropped first, and the array doubles only if it is still
            // full.
            if (_head > 0) {
                System.arraycopy(_lineStarts, _head, _lineStarts, 0, _size - _head);
                _size -= _head;
                _head = 0;
            }
            if (_size == _lineStarts.length) {
                _lineStarts = Arrays.copyOf(_lineStarts, _size * 2);
            }
        }
        _lineStarts[_size++] = position;
    }

    private void moveTo(long position) {
        // Only moves forward, so a position earlier than one already asked for gets a later line.
        while (_head + 1 < _size && _lineStarts[_head + 1] <= position) {
            _head++;
            _headLineNumber++;
        }
    }

    /**
     * @return the 1-based line of the given character position
     */
    public int getLineNumber(long position) {
        moveTo(position);
        return _headLineNumber;
    }

    /**
     * @return the 1-based column of the given character position
     */
    public int getColumnNumber(long position) {
        moveTo(position);
        return (int) (position - _lineStarts[_head]) + 1;
    }

    /**
     * Forgets the line starts kept so far.
     */
    public void clear() {
        _lineStarts = new long[64];
        _size = 1;
        _head = 0;
        _headLineNumber = 1;
        _position = 0;
        _lastWasCR = false;
    }

    @Override
    public void close() throws IOException {
        _reader.close();
    }
}
