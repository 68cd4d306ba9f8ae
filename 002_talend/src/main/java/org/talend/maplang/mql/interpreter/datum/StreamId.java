package org.talend.maplang.mql.interpreter.datum;

import java.util.Objects;

/**
 * Identifies an iteration level of a script: the index of the iteration among those of its parent
 * level, and the parent level.
 */
public class StreamId {

    private final int index;

    private final StreamId parent;

    public StreamId(int index) {
        this(index, null);
    }

    public StreamId(int index, StreamId parent) {
        this.index = index;
        this.parent = parent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamId)) {
            return false;
        }
        StreamId other = (StreamId) obj;
        return index == other.index && Objects.equals(parent, other.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, parent);
    }

    /**
     * @return the indexes from the outermost level, e.g. "0.1"
     */
    @Override
    public String toString() {
        return parent != null ? parent + "." + index : String.valueOf(index);
    }
}
