/*
 * Mutable holder for the settings of a RECURSIVE clause, filled through setters. It keeps a path,
 * a flag telling whether ON gave that path, and two optional variable names that are null when
 * absent. Equality and hash use all four fields, and the text form leaves out the variables that
 * are not set.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * RECURSIVE clause of an iteration: the path followed from an item to its children (the source
 * path itself unless ON gives another one), and the optional variables holding the depth and the
 * parent item.
 */
public class RecursionNode extends AbstractMqlNode {

    /**
     * The path followed to the children; null until setSourceHPath is called.
     */
    private String sourceHPath;

    /**
     * False by default, so the path counts as the source path unless setRecursiveOn(true) is
     * called.
     */
    private boolean recursiveOn;

    /**
     * Null means no depth variable; hasDepthVariable tests exactly that.
     */
    private String depthVariable;

    /**
     * Null means no parent variable; hasParentVariable tests exactly that.
     */
    private String parentVariable;

    public String getSourceHPath() {
        return sourceHPath;
    }

    public void setSourceHPath(String sourceHPath) {
        this.sourceHPath = sourceHPath;
    }

    /**
     * @return true when the path was given by ON
     */
    public boolean isRecursiveOn() {
        return recursiveOn;
    }

    public void setRecursiveOn(boolean recursiveOn) {
        this.recursiveOn = recursiveOn;
    }

    public boolean hasDepthVariable() {
        return depthVariable != null;
    }

    public String getDepthVariable() {
        return depthVariable;
    }

    public void setDepthVariable(String depthVariable) {
        this.depthVariable = depthVariable;
    }

    public boolean hasParentVariable() {
        return parentVariable != null;
    }

    public String getParentVariable() {
        return parentVariable;
    }

    public void setParentVariable(String parentVariable) {
        this.parentVariable = parentVariable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceHPath, recursiveOn, depthVariable, parentVariable);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RecursionNode other = (RecursionNode) obj;
        return recursiveOn == other.recursiveOn && Objects.equals(sourceHPath, other.sourceHPath)
                && Objects.equals(depthVariable, other.depthVariable)
                && Objects.equals(parentVariable, other.parentVariable);
    }

    @Override
    public String toString() {
        // Example: path a/b, on false, depth d and no parent gives "RecursionNode [path=a/b,
        // on=false, depth=d]".
        return "RecursionNode [path=" + sourceHPath + ", on=" + recursiveOn
                + (depthVariable != null ? ", depth=" + depthVariable : "")
                + (parentVariable != null ? ", parent=" + parentVariable : "") + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitRecursionNode(this);
    }
}
