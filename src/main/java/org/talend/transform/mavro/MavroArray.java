package org.talend.transform.mavro;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.avro.Schema;

/**
 * Array datum over an Avro array schema. Each item may carry an element path, kept aligned with
 * the items when they are inserted or removed.
 */
public class MavroArray<T> extends AbstractList<T> implements MavroContainer {

    private final Schema _schema;

    /**
     * Item i and path i always refer to the same position once paths exist; every insert or
     * removal below is mirrored on both lists.
     */
    private final List<T> _items;

    // Element path of each item, null until a first path is given
    private List<String> _elementPaths;

    private int _tags;

    public MavroArray(Schema schema) {
        _schema = schema;
        _items = new ArrayList<>();
    }

    /**
     * The items are copied; no element paths are set, even if the source array had some.
     */
    public MavroArray(Schema schema, Collection<? extends T> items) {
        _schema = schema;
        _items = new ArrayList<>(items);
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    public Schema getItemSchema() {
        return _schema.getElementType();
    }

    @Override
    public T get(int index) {
        return _items.get(index);
    }

    @Override
    public int size() {
        return _items.size();
    }

    /**
     * Only the item is replaced; the path stored at that position stays as it is.
     */
    @Override
    public T set(int index, T item) {
        return _items.set(index, item);
    }

    @Override
    public void add(int index, T item) {
        // Items added through the List API get a null path, so later paths stay aligned.
        _items.add(index, item);
        if (_elementPaths != null) {
            _elementPaths.add(index, null);
        }
    }

    @Override
    public T remove(int index) {
        T removed = _items.remove(index);
        if (_elementPaths != null) {
            _elementPaths.remove(index);
        }
        return removed;
    }

    @Override
    public void clear() {
        // Paths are dropped with the items, so a later path list is rebuilt from the new size.
        _items.clear();
        _elementPaths = null;
    }

    /**
     * add(item) goes through add(int, T), which already appended a null path if the list existed.
     * The path then overwrites that last slot. On the first non-null path, the list is created
     * full of nulls at the new size. Example: 3 items without paths, then add(x, "p") gives [null,
     * null, null, "p"].
     */
    public boolean add(T item, String elementPath) {
        add(item);
        if (elementPath != null) {
            if (_elementPaths == null) {
                _elementPaths = new ArrayList<>(Collections.nCopies(_items.size(), null));
            }
            _elementPaths.set(_items.size() - 1, elementPath);
        }
        return true;
    }

    /**
     * Appends the items of the array, each with the given element path.
     */
    @SuppressWarnings("unchecked")
    public boolean addAll(MavroArray<?> items, String elementPath) {
        // Any earlier paths of the source items are not copied; every appended item gets the given
        // path.
        for (Object item : items) {
            add((T) item, elementPath);
        }
        return !items.isEmpty();
    }

    /**
     * The element path of the item, null when it has none.
     */
    public String getItemElementPath(int index) {
        return _elementPaths == null ? null : _elementPaths.get(index);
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
