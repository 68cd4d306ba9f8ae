/*
 * Adds a method name and an ordered list of parameter nodes to the conditional content held by its
 * superclass. Parameters are filled by addParameterNode and read back by index. Equality and hash
 * cover the name and the parameter list, order included, on top of the superclass state.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * Parameterized WITH clause of the root query: a named content with parameters, called like a
 * function. Each parameter is a node whose image is the parameter name.
 */
public class ParameterizedWithNode extends AbstractConditionalAssignHolder {

    private String methodName;

    /**
     * Parameters in the order added; getParameterNode(i) returns the i-th one added.
     */
    private final List<ELNode> parameterNodes = new ArrayList<>();

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getNbrOfParameters() {
        return parameterNodes.size();
    }

    public ELNode getParameterNode(int index) {
        // Throws IndexOutOfBoundsException unless 0 <= index < getNbrOfParameters().
        return parameterNodes.get(index);
    }

    public void addParameterNode(ELNode parameterNode) {
        parameterNodes.add(parameterNode);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(methodName, parameterNodes);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        ParameterizedWithNode other = (ParameterizedWithNode) obj;
        return Objects.equals(methodName, other.methodName) && parameterNodes.equals(other.parameterNodes);
    }

    @Override
    public String toString() {
        // Example: name f with parameters a and b prints "ParameterizedWithNode [f[a, b] = ...]",
        // the text after the equals sign coming from the superclass.
        return "ParameterizedWithNode [" + methodName + parameterNodes + " = " + super.toString() + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitParameterizedWithNode(this);
    }
}
