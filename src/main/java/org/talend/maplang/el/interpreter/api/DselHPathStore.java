package org.talend.maplang.el.interpreter.api;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathStore;

/**
 * Path store backed by a map: a path is a plain key, and an unknown path gives null.
 */
public class DselHPathStore implements HPathStore {

    private final Map<String, Object> _values = new HashMap<>();

    /** Content saved by mark(); empty until then. */
    private Map<String, Object> _marked = new HashMap<>();

    @Override
    public Object put(String path, Object value) {
        // Null values are allowed, so contains() can be true while get() returns null.
        return _values.put(path, value);
    }

    @Override
    public Object get(String path) {
        return _values.get(path);
    }

    @Override
    public boolean contains(String path) {
        return _values.containsKey(path);
    }

    @Override
    public Object remove(String path) {
        return _values.remove(path);
    }

    @Override
    public void clear() {
        _values.clear();
    }

    @Override
    public void mark() {
        // A shallow copy: later puts and removes do not change the mark, but the stored objects
        // are shared.
        _marked = new HashMap<>(_values);
    }

    /**
     * Without an earlier mark(), the store becomes empty.
     */
    @Override
    public void reset() {
        _values.clear();
        _values.putAll(_marked);
    }
}
