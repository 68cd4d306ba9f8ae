/*
 * Models a composite element of a segment: an EdiElement plus its simple-element components in the
 * order they were added. EdiSchemaToModel adds them, in the package, while it builds the model.
 */
package org.talend.transform.io.edi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A composite element: its components in schema order.
 */
public class EdiCompositeElement extends EdiElement {

    private final List<EdiSimpleElement> _components = new ArrayList<>();

    public EdiCompositeElement(String name, int qualifierIndex, int positionWithinParent, EdiSegment parent,
            int sequenceNo, int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, sequenceNo, maxOccurs);
    }

    public List<EdiSimpleElement> getComponents() {
        // Callers get a read-only view; components can be added only through addComponent.
        return Collections.unmodifiableList(_components);
    }

    void addComponent(EdiSimpleElement component) {
        _components.add(component);
    }
}
