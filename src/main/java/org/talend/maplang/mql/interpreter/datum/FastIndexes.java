package org.talend.maplang.mql.interpreter.datum;

import java.util.Arrays;

/**
 * The positions (record field, array item or choice alternative indexes) of the steps of a path,
 * recorded while the path is first read, so that the same path can then be read by position.
 */
public class FastIndexes {

    private int[] indexes = new int[4];

    private int size;

    private boolean stopped;

    public void appendIndex(int index) {
        // The array starts with 4 positions and doubles when full, so the fifth append copies it
        // into 8.
        if (size == indexes.length) {
            indexes = Arrays.copyOf(indexes, size * 2);
        }
        indexes[size++] = index;
    }

    /**
     * @param step the step of the path, from 0
     * @return the position recorded for the step
     */
    public int getIndex(int step) {
        // Only recorded steps can be read, so a step equal to the size throws.
        if (step < 0 || step >= size) {
            throw new IndexOutOfBoundsException(step);
        }
        return indexes[step];
    }

    public int getSize() {
        return size;
    }

    /**
     * Marks the recorded positions as not reusable (e.g. the path went through a choice alternative
     * that lacks the field).
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
