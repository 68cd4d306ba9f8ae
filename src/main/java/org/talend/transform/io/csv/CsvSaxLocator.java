package org.talend.transform.io.csv;

import org.xml.sax.Locator;

/**
 * Locator of the CSV reader: a record is placed by its character position, and its fields by
 * counting the characters of the values and delimiters before them.
 */
public class CsvSaxLocator implements Locator {

    private final CsvBufferedReader _reader;

    private final int _delimiterLength;

    private int _lineNumber;

    private int _columnNumber;

    public CsvSaxLocator(CsvConfiguration config, CsvBufferedReader reader) {
        _reader = reader;
        _delimiterLength = CsvFormatUtil.getDelimiter(config).length();
    }

    public void start(CsvItem item) {
        if (item.isRecord()) {
            // Line and column of the record come from its character position in the buffered
            // reader, so every record resets both.
            _lineNumber = _reader.getLineNumber(item.getCharPosition());
            _columnNumber = _reader.getColumnNumber(item.getCharPosition());
        } else if (item.getFieldIndex() > 0) {
            _columnNumber += _delimiterLength;
        }
    }

    public void characters(String value) {
        int lastBreak = Math.max(value.lastIndexOf('\n'), value.lastIndexOf('\r'));
        if (lastBreak < 0) {
            _columnNumber += value.length();
            return;
        }
        // a quoted value spread on several lines
        for (int i = 0; i <= lastBreak; i++) {
            char c = value.charAt(i);
            // A CR followed by LF counts as one line break, so a CR is counted only when no LF
            // comes next.
            if (c == '\n' || (c == '\r' && (i + 1 >= value.length() || value.charAt(i + 1) != '\n'))) {
                _lineNumber++;
            }
        }
        // The column becomes the count of characters after the last break plus one; e.g. "ab\ncd"
        // has lastBreak 2 and length 5, giving column 3.
        _columnNumber = value.length() - lastBreak;
    }

    public void end(CsvItem item) {
        // positions move forward on start and characters only
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public String getSystemId() {
        return null;
    }

    @Override
    public int getLineNumber() {
        return _lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return _columnNumber;
    }
}
