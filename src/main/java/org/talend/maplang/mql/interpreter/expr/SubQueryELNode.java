/*
 * Subquery node of type EXTERNAL that holds the MainFunction evaluating it and its result schema,
 * both set after construction. A copy keeps the image and a copy of the function, not the schema.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;

public class SubQueryELNode extends BaseQueryELNode implements ELNodeWithMqlSchema {

    private MqlSchema mqlSchema;
    private MainFunction function;

    public SubQueryELNode(String image) {
        super(ELNodeType.EXTERNAL, image);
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

    /**
     * Returns null, not a string, while no function has been set.
     */
    @Override
    public String toString() {
        return function != null ? function.toString() : null;
    }

    @Override
    protected ELNode selfCopy() {
        SubQueryELNode copy = new SubQueryELNode(getImage());
        if (function != null) {
            copy.setFunction(function.copy());
        }
        return copy;
    }

}
