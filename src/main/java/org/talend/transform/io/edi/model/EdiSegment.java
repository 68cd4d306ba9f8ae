package org.talend.transform.io.edi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A segment: its tag and its elements in schema order.
 */
public class EdiSegment extends EdiModel {

    private final String _tag;

    private final List<EdiElement> _elements = new ArrayList<>();

    public EdiSegment(String name, String tag, int qualifierIndex, int positionWithinParent, EdiLoop parent,
            int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, maxOccurs);
        // Shorter than three chars, or empty, when the field name starts with fewer letters or
        // digits.
        _tag = tag;
    }

    /**
     * The segment identifier written in the data, e.g. "BEG".
     */
    public String getTag() {
        return _tag;
    }

    public List<EdiElement> getElements() {
        return Collections.unmodifiableList(_elements);
    }

    /**
     * Package-private, and elements are added in schema order by the builder.
     */
    void addElement(EdiElement element) {
        _elements.add(element);
    }
}
