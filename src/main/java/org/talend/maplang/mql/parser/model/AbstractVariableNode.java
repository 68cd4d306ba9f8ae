/*
 * Base of LET and SET declarations. The keyword comes from the subclass constructor, while the
 * variable name and value expression are set afterwards, so both may be null until the parser
 * fills them. Equality and hash cover the keyword, the variable and the expression, but not the
 * range or annotations.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Variable declaration (LET or SET): the variable and the expression of its value.
 */
public abstract class AbstractVariableNode extends AbstractMqlNode implements WithELNode {

    /** the declaring keyword, LET or SET */
    private final String kind;

    private String variable;

    private ELNode elNode;

    protected AbstractVariableNode(String kind) {
        this.kind = kind;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    @Override
    public ELNode getELNode() {
        return elNode;
    }

    public void setELNode(ELNode elNode) {
        this.elNode = elNode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, variable, elNode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AbstractVariableNode other = (AbstractVariableNode) obj;
        return Objects.equals(kind, other.kind) && Objects.equals(variable, other.variable)
                && Objects.equals(elNode, other.elNode);
    }

    @Override
    public String toString() {
        // Unset fields print as null, e.g. "SET null = null" for a declaration whose setters were
        // never called.
        return kind + " " + variable + " = " + elNode;
    }
}
