package org.talend.maplang.hpath;

/**
 * Store of the values read and written by expressions, keyed by path (e.g. "root.a" or "$x").
 */
public interface HPathStore {

    /**
     * @return the value previously stored at this path, or null
     */
    Object put(String path, Object value);

    Object get(String path) throws HPathStoreException;

    boolean contains(String path);

    /**
     * @return the removed value, or null
     */
    Object remove(String path);

    void clear();

    /**
     * Remembers the current content, so that {@link #reset()} can go back to it.
     */
    void mark();

    /**
     * Goes back to the content remembered by the last {@link #mark()}.
     */
    void reset();
}
