package org.talend.transform.io.edi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A loop: segments and nested loops in schema order. The main loop is the root of the model.
 */
public class EdiLoop extends EdiModel {

    /**
     * Holds only EdiSegment and EdiLoop children, in the order EdiSchemaToModel adds them.
     */
    private final List<EdiModel> _children = new ArrayList<>();

    public EdiLoop(String name, int qualifierIndex, int positionWithinParent, EdiLoop parent, int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, maxOccurs);
    }

    /**
     * The segments and loops of this loop, each an EdiSegment or an EdiLoop.
     */
    public List<EdiModel> getChildren() {
        return Collections.unmodifiableList(_children);
    }

    /**
     * Package-private, so that only the model builder adds children.
     */
    void addChild(EdiModel child) {
        _children.add(child);
    }
}
