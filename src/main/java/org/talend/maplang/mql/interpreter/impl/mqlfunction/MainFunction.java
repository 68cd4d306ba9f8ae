package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * Root of a function tree: the whole script, a sub-query or the body of a parameterized WITH. It
 * applies its single child to the input datum.
 */
public class MainFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * Always set together with parameterizedWithName; printing uses the name only while this flag
     * is true.
     */
    private boolean parameterizedWith;

    private String parameterizedWithName;

    private boolean subQuery;

    public MainFunction() {
    }

    public void setParameterizedWith(boolean parameterizedWith, String parameterizedWithName) {
        this.parameterizedWith = parameterizedWith;
        this.parameterizedWithName = parameterizedWithName;
    }

    public boolean isParameterizedWith() {
        return parameterizedWith;
    }

    public String getParameterizedWithName() {
        return parameterizedWithName;
    }

    public void setSubQuery(boolean subQuery) {
        this.subQuery = subQuery;
    }

    public boolean isSubQuery() {
        return subQuery;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        return getChildAsSingleFunction().apply(input);
    }

    /**
     * Deep copy of the tree; the copy keeps the output schema of this function.
     */
    public MainFunction copy() {
        // doCopy builds a node holding only this node's flags, and finalizeCopy is then called on
        // that new node.
        MainFunction copy = (MainFunction) doCopy();
        finalizeCopy(copy);
        copy.setOutputMqlSchema(getOutputMqlSchema());
        return copy;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitRoot(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // A parameterized with prints under "main" with its name, even when the subQuery flag is
        // also set.
        if (parameterizedWith) {
            print("main", buf, parameterizedWithName);
        } else {
            print(subQuery ? "subQuery" : "main", buf);
        }
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        MainFunction copy = new MainFunction();
        copy.setParameterizedWith(parameterizedWith, parameterizedWithName);
        copy.setSubQuery(subQuery);
        return copy;
    }
}
