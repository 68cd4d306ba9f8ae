/*
 * Function-call node in the parsed tree that carries the resolved MainFunction, its result schema
 * and a record schema describing its parameters. The parameters are the node's children, and
 * getParameterNodes collects them in child order. Setters fill these fields after construction,
 * and the has-methods report whether the function and parameters schema have been set. Copying
 * keeps the image and a copy of the function, but neither schema.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.ParameterizedWithCallNode;

public class MqlParameterizedWithCallNode extends ParameterizedWithCallNode implements ELNodeWithMqlSchema {

    private MqlSchema mqlSchema;
    private MainFunction function;
    private RecordMqlSchema parametersSchema;

    public MqlParameterizedWithCallNode(String functionName) {
        super(functionName);
    }

    public boolean hasFunction() {
        return function != null;
    }

    public MainFunction getFunction() {
        return function;
    }

    public void setFunction(MainFunction function) {
        this.function = function;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    @Override
    public void setMqlSchema(MqlSchema mqlSchema) {
        this.mqlSchema = mqlSchema;
    }

    public boolean hasParameterNodes() {
        return hasChildren();
    }

    /**
     * Builds a new array on every call, empty when there are no children, so changing it does not
     * alter the node's children.
     */
    public ELNode[] getParameterNodes() {
        ELNode[] paramNodes = new ELNode[getNbrOfChildren()];
        for (int i = 0; i < paramNodes.length; i++) {
            paramNodes[i] = getChild(i);
        }
        return paramNodes;
    }

    public RecordMqlSchema getParametersSchema() {
        return parametersSchema;
    }

    public boolean hasParametersSchema() {
        return parametersSchema != null;
    }

    public void setParametersSchema(RecordMqlSchema parametersSchema) {
        this.parametersSchema = parametersSchema;
    }

    /**
     * The function is copied through its own copy method rather than shared; both schemas start
     * null on the copy.
     */
    @Override
    protected ELNode selfCopy() {
        MqlParameterizedWithCallNode copy = new MqlParameterizedWithCallNode(getImage());
        if (function != null) {
            copy.setFunction(function.copy());
        }
        return copy;
    }

}
