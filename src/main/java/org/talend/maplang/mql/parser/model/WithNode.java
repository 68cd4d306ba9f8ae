/*
 * Binds a variable name, set after construction, to the conditional content of its superclass, and
 * adds that name to equality, hash and text.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * WITH clause of a query: a variable bound to a content, computed once.
 */
public class WithNode extends AbstractConditionalAssignHolder {

    private String variable;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(variable);
    }

    @Override
    public boolean equals(Object obj) {
        // Short-circuit order matters: the cast runs only after super.equals has accepted obj.
        return super.equals(obj) && Objects.equals(variable, ((WithNode) obj).variable);
    }

    @Override
    public String toString() {
        // Example: variable v prints "WithNode [v = ...]", with the content text after the equals
        // sign.
        return "WithNode [" + variable + " = " + super.toString() + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitWithNode(this);
    }
}
