package org.talend.maplang.mql.interpreter.datum;

/**
 * Identifies an iteration level of a script: the index of the iteration among those of its parent
 * level, and the parent level.
 */
public class StreamId {

    private final int index;

    /**
     * Null at the outermost level, which ends the chain of parents.
     */
    private final StreamId parent;

    public StreamId(int index) {
        this(index, null);
    }

    public StreamId(int index, StreamId parent) {
        this.index = index;
        this.parent = parent;
    }

    /**
     * @return the indexes from the outermost level, e.g. "0.1"
     */
    @Override
    public String toString() {
        // Recurses through the parents, so index 2 under 1 under 0 gives "0.1.2".
        return parent != null ? parent + "." + index : String.valueOf(index);
    }
}
