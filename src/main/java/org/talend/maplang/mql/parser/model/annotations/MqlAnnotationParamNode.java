/*
 * Mutable pair of a parameter name and its expression, both null until set, and both used for
 * equality and hash.
 */
package org.talend.maplang.mql.parser.model.annotations;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * One parameter of an annotation: <code>name = expression</code>.
 */
public class MqlAnnotationParamNode {

    private String name;

    private ELNode elNode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }

    @Override
    public int hashCode() {
        // The hash follows the current fields, so changing either while the node sits in a
        // hash-based collection leaves it stored under the old hash.
        return Objects.hash(name, elNode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MqlAnnotationParamNode other = (MqlAnnotationParamNode) obj;
        return Objects.equals(name, other.name) && Objects.equals(elNode, other.elNode);
    }

    @Override
    public String toString() {
        // Example: name enabled with an expression printing true gives "enabled = true"; unset
        // fields print as null.
        return name + " = " + elNode;
    }
}
