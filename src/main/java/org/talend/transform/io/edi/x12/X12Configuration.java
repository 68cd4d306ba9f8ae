/*
 * Holds the X12 reading and writing settings together with the interchange delimiters, which the
 * same object carries through X12MutableDelimiters.
 */
package org.talend.transform.io.edi.x12;

import org.talend.transform.io.edi.EdiConfigurationBase;

/**
 * Configuration of X12 documents; it holds the delimiters too.
 */
public class X12Configuration extends EdiConfigurationBase<X12Configuration> implements X12MutableDelimiters {

    private boolean _trackSections;

    /**
     * Returning this lets the base class's chained setters hand back an X12Configuration.
     */
    @Override
    protected X12Configuration self() {
        return this;
    }

    public X12Configuration setTrackSections(boolean trackSections) {
        _trackSections = trackSections;
        return this;
    }
}
