package org.talend.transform.io.edi.model;

/**
 * An element of a segment or a component of a composite element; it repeats when it may occur
 * more than once.
 */
public abstract class EdiElement extends EdiModel {

    private final int _sequenceNo;

    protected EdiElement(String name, int qualifierIndex, int positionWithinParent, EdiModel parent, int sequenceNo,
            int maxOccurs) {
        super(name, qualifierIndex, positionWithinParent, parent, maxOccurs);
        // Kept as given, -1 included. Order and duplicates among siblings are not checked here.
        _sequenceNo = sequenceNo;
    }

    /**
     * The talend.field.seqno of the element as given in the schema (X12 counts 1, 2, 3, EDIFACT
     * 10, 20, 30), -1 when it has none.
     */
    public int getSequenceNo() {
        return _sequenceNo;
    }
}
