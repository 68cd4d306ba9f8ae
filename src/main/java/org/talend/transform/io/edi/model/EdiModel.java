package org.talend.transform.io.edi.model;

/**
 * A node of the EDI model built from a schema: a loop, a segment or an element.
 */
public abstract class EdiModel {

    private final String _name;

    private final int _qualifierIndex;

    private final int _positionWithinParent;

    private final EdiModel _parent;

    private final String _identifyingPath;

    private final int _maxOccurs;

    /**
     * @param name the original name of the field
     * @param qualifierIndex the homonym index of the field (1 for the second field of the same name), -1 when none
     * @param positionWithinParent the position of the field in its record, -1 for the main loop
     * @param parent the enclosing node, null for the main loop
     * @param maxOccurs -1 when unbounded
     */
    protected EdiModel(String name, int qualifierIndex, int positionWithinParent, EdiModel parent, int maxOccurs) {
        _name = name;
        _qualifierIndex = qualifierIndex;
        _positionWithinParent = positionWithinParent;
        // The path of the parent is read here, so a parent must be built before its children. A
        // qualifierIndex of 1 gives "[2]", while 0 and -1 add no index.
        _parent = parent;
        // The path is that of the parent plus the name, with a 1-based index for a homonym, e.g.
        // "/X12_850/N1[2]".
        _identifyingPath = (parent == null ? "" : parent.getIdentifyingPath()) + "/" + name
                + (qualifierIndex > 0 ? "[" + (qualifierIndex + 1) + "]" : "");
        _maxOccurs = maxOccurs;
    }

    public String getName() {
        return _name;
    }

    public int getQualifierIndex() {
        return _qualifierIndex;
    }

    public int getPositionWithinParent() {
        return _positionWithinParent;
    }

    public EdiModel getParent() {
        return _parent;
    }

    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    public int getMaxOccurs() {
        return _maxOccurs;
    }
}
