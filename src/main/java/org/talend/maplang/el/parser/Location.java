/*
 * Immutable line-and-column position that Range pairs into spans; equality, hashing and ordering
 * all use both numbers.
 */
package org.talend.maplang.el.parser;

/**
 * A position in a DSL text: 1-based line and column.
 */
public class Location implements Comparable<Location> {

    private final int _line;

    private final int _column;

    public Location(int line, int column) {
        _line = line;
        _column = column;
    }

    public int getLine() {
        return _line;
    }

    public int getColumn() {
        return _column;
    }

    /**
     * Orders by line, then by column.
     */
    @Override
    public int compareTo(Location other) {
        int result = Integer.compare(_line, other._line);
        return result != 0 ? result : Integer.compare(_column, other._column);
    }

    @Override
    public int hashCode() {
        // Example: 2:5 hashes to 31*2+5 = 67, and 1:36 also gives 67; equals tells such collisions
        // apart.
        return 31 * _line + _column;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Location other = (Location) obj;
        return _line == other._line && _column == other._column;
    }

    @Override
    public String toString() {
        return _line + ":" + _column;
    }
}
