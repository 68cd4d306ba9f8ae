package org.talend.maplang.mql.parser.model;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * The <code>*</code> item of a block: all the fields of the current item are copied.
 */
public class AssignAllNode extends AbstractMqlNode {

    /**
     * All instances compare equal, so each takes the same hash, that of the class.
     */
    @Override
    public int hashCode() {
        return AssignAllNode.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any node of exactly the same class, whatever its range or annotations.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public String toString() {
        return "*";
    }

    /**
     * The node holds nothing to visit.
     */
    @Override
    public void accept(MqlNodeVisitor visitor) {
        // no content
    }
}
