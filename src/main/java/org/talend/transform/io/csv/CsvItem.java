package org.talend.transform.io.csv;

/**
 * A CSV record, known by the character position where it starts, or a field of the current
 * record, known by its index.
 */
public class CsvItem {

    private final boolean _record;

    private final long _charPosition;

    private final int _fieldIndex;

    /**
     * Field index is -1 for a record and character position is -1 for a field, so each getter is
     * meaningful for one kind only.
     */
    public CsvItem(long charPosition) {
        _record = true;
        _charPosition = charPosition;
        _fieldIndex = -1;
    }

    public CsvItem(int fieldIndex) {
        _record = false;
        _charPosition = -1;
        _fieldIndex = fieldIndex;
    }

    public boolean isRecord() {
        return _record;
    }

    public long getCharPosition() {
        return _charPosition;
    }

    public int getFieldIndex() {
        return _fieldIndex;
    }
}
