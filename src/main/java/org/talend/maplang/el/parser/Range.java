/*
 * Pair of begin and end locations, with no check that begin precedes end. Equals and hashCode
 * compare both ends by value through Location's own equality, so two ranges built separately over
 * the same positions are equal.
 */
package org.talend.maplang.el.parser;

import java.util.Objects;

/**
 * The span of a DSL element, from its begin location to its end location (both included).
 */
public class Range {

    private final Location _beginLocation;

    private final Location _endLocation;

    public Range(Location beginLocation, Location endLocation) {
        _beginLocation = beginLocation;
        _endLocation = endLocation;
    }

    public Location getBeginLocation() {
        return _beginLocation;
    }

    public Location getEndLocation() {
        return _endLocation;
    }

    /**
     * Locations are immutable, so the copy shares them.
     */
    public Range copy() {
        return new Range(_beginLocation, _endLocation);
    }

    @Override
    public int hashCode() {
        // Objects.hash and Objects.equals accept null locations, so a range with a missing end
        // still hashes and compares without failing.
        return Objects.hash(_beginLocation, _endLocation);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Range other = (Range) obj;
        return Objects.equals(_beginLocation, other._beginLocation) && Objects.equals(_endLocation, other._endLocation);
    }

    @Override
    public String toString() {
        // Prints like [1:4-1:9], using the line:column form of Location.
        return "[" + _beginLocation + "-" + _endLocation + "]";
    }
}
