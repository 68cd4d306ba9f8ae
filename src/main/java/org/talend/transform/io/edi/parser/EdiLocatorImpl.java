/*
 * Holds a settable position in EDI text: line, column and character offset kept as longs, with the
 * SAX int getters clamped to the int range. Nothing here advances the position; callers set each
 * value, and asString joins them, prefixed by the system id when there is one.
 */
package org.talend.transform.io.edi.parser;

/**
 * A location in EDI text; lines and columns count from 1.
 */
public class EdiLocatorImpl implements EdiLocator {

    private String _publicId;

    private String _systemId;

    private long _line;

    private long _column;

    private long _offset;

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public void setPublicId(String publicId) {
        _publicId = publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    /**
     * The line, or Integer.MAX_VALUE when it does not fit an int.
     */
    @Override
    public int getLineNumber() {
        return (int) Math.min(_line, Integer.MAX_VALUE);
    }

    @Override
    public int getColumnNumber() {
        // Clamped like the line, so a column above Integer.MAX_VALUE reads as Integer.MAX_VALUE
        // instead of wrapping to a negative int.
        return (int) Math.min(_column, Integer.MAX_VALUE);
    }

    @Override
    public long getLongLine() {
        return _line;
    }

    @Override
    public long getLongColumn() {
        return _column;
    }

    @Override
    public void setLongLine(long line) {
        _line = line;
    }

    @Override
    public void setLongColumn(long column) {
        _column = column;
    }

    @Override
    public long getOffset() {
        return _offset;
    }

    @Override
    public void setOffset(long offset) {
        _offset = offset;
    }

    @Override
    public String asString() {
        return (_systemId == null ? "" : _systemId + ", ") + "line " + _line + ", column " + _column + ", offset "
                + _offset;
    }

    @Override
    public String toString() {
        // Delegates so that string concatenation and logging show the same text as asString.
        return asString();
    }
}
