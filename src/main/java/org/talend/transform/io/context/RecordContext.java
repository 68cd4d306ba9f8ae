/*
 * Tracks progress through the fields of one Avro record schema. setFieldPos records each field
 * entered and raises its occurrence count, while lookupFieldFast and getStartableFields check
 * those counts against per-field maximums from the record schema cache to decide which fields may
 * still start. With strict ordering only fields at or after the current one are offered; in
 * out-of-order mode any field below its maximum is.
 */
package org.talend.transform.io.context;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;
import org.talend.transform.io.cache.RecordSchemaCache;
import org.talend.transform.io.cache.RecordsSchemaCache;

public class RecordContext extends StateContext {

    private final boolean _acceptsOutOfOrderFields;

    // -1 to start with, so when set, we can start from the beginning
    // of fields if strict ordering
    private int _fieldPos;

    /**
     * Only stored and returned here; it starts at 0, whereas UnionContext starts the same index at
     * -1.
     */
    private int _altIndex;

    // Keeps track of [occurrence count / max occurrence] for each field
    private final int[][] _counts;

    /**
     * Supplies name-to-field lookup and each field's maximum occurrence count for this schema.
     */
    private final RecordSchemaCache _recordCache;

    public RecordContext(Schema schema, SaxWriterState state, boolean acceptsOutOfOrderFields, boolean started,
            RecordsSchemaCache recordsCache) {
        super(schema, state, started);
        _acceptsOutOfOrderFields = acceptsOutOfOrderFields;
        _fieldPos = -1;
        _recordCache = recordsCache.getRecordCache(schema);
        // Indexed by Field.pos(); a maximum below zero is treated by atMaxOccurs as no limit.
        _counts = new int[schema.getFields().size()][2];
        for (Schema.Field f : schema.getFields()) {
            _counts[f.pos()][0] = 0;
            _counts[f.pos()][1] = _recordCache.getMaxOccurs(f);
        }
    }

    /**
     * Each call counts one more occurrence, so entering the same field twice counts two; an index
     * outside the field list makes the array access throw.
     */
    public void setFieldPos(int fieldPos) {
        _counts[fieldPos][0]++;
        _fieldPos = fieldPos;
    }

    public void setAlternativeIndex(int altIndex) {
        _altIndex = altIndex;
    }

    public int getAlternativeIndex() {
        return _altIndex;
    }

    /**
     * Null until setFieldPos is first called, because _fieldPos starts at -1.
     */
    public Schema.Field getCurrentField() {
        if (_fieldPos < 0) {
            return null;
        }
        return getSchema().getFields().get(_fieldPos);
    }

    /**
     * A qualFieldPos inside the field range wins over the name, and any other value such as -1
     * falls back to the cache lookup by name. Either way, a field already at its maximum count, or
     * a name the cache cannot resolve, yields null.
     */
    public Schema.Field lookupFieldFast(String saxName, int qualFieldPos) {
        Schema.Field field = null;
        if (qualFieldPos > -1 && qualFieldPos < getSchema().getFields().size()) {
            field = getSchema().getFields().get(qualFieldPos);
        } else {
            field = _recordCache.geField(saxName);
        }
        if (field != null && !atMaxOccurs(field)) {
            return field;
        }
        return null;
    }

    public List<Schema.Field> getStartableFields() {
        // Strict ordering starts at the current field, not the one after it, so that field can
        // occur again while below its maximum; e.g. with fields a, b, c and current b, the
        // candidates are b and c, minus any at their maximum.
        int start = _acceptsOutOfOrderFields ? 0 : _fieldPos == -1 ? 0 : _fieldPos;
        List<Schema.Field> startableFields = new ArrayList<>();
        List<Schema.Field> fields = getSchema().getFields();
        for (int i = start; i < fields.size(); i++) {
            Schema.Field f = fields.get(i);
            if (!atMaxOccurs(f)) {
                startableFields.add(f);
            }
        }
        return startableFields;
    }

    private boolean atMaxOccurs(Schema.Field f) {
        // Example: counts {2, 2} is at the maximum, {1, 2} is not, and {5, -1} never is because -1
        // means unbounded.
        if (_counts[f.pos()][1] > -1 && _counts[f.pos()][0] >= _counts[f.pos()][1]) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RecordContext [");
        builder.append(super.toString());
        builder.append(", ");
        builder.append("_acceptsOutOfOrderFields=");
        builder.append(_acceptsOutOfOrderFields);
        builder.append(", ");
        builder.append("_fieldPos=");
        builder.append(_fieldPos);
        builder.append(", ");
        builder.append("_altIndex=");
        builder.append(_altIndex);
        builder.append("]");
        return builder.toString();
    }
}
