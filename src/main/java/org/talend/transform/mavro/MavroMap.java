package org.talend.transform.mavro;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * Map datum over an Avro map schema, keeping the entries in insertion order. Each entry may carry
 * an element path.
 */
public class MavroMap extends LinkedHashMap<CharSequence, Object> implements MavroContainer {

    private static final long serialVersionUID = 1L;

    private final Schema _schema;

    // Element path of the entries that have one, by key
    private final Map<CharSequence, String> _elementPaths = new HashMap<>();

    private int _tags;

    public MavroMap(Schema schema) {
        _schema = schema;
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    public Schema getValueSchema() {
        return _schema.getValueType();
    }

    /**
     * The overridden put first drops any old path of the key, and only then is the new path
     * stored. Calling put with a null path therefore leaves the entry without a path.
     */
    public Object put(CharSequence key, Object value, String elementPath) {
        Object previous = put(key, value);
        if (elementPath != null) {
            _elementPaths.put(key, elementPath);
        }
        return previous;
    }

    @Override
    public Object put(CharSequence key, Object value) {
        _elementPaths.remove(key);
        // Putting an existing key keeps the entry's original position in the order.
        return super.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        _elementPaths.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        _elementPaths.clear();
        super.clear();
    }

    /**
     * The element path of the entry at the given position, null when it has none.
     */
    public String getEntryElementPath(int index) {
        // This shortcut returns null without walking the keys, whatever the index.
        if (_elementPaths.isEmpty()) {
            return null;
        }
        // The walk takes as many steps as the index. An index at or past the size throws
        // NoSuchElementException.
        Iterator<CharSequence> it = keySet().iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return _elementPaths.get(it.next());
    }

    @Override
    public int getTags() {
        return _tags;
    }

    @Override
    public void setTags(int tags) {
        _tags = tags;
    }
}
