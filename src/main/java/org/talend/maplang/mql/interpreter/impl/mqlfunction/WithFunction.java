package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * WITH $variable = content: the first child (the content) is computed on the input and kept in
 * the input datum as the variable; the last child, what follows the WITH in the query, is then
 * computed on the input.
 */
public class WithFunction extends AbstractMqlFunction implements MqlSingleFunction {

    private String variable;

    public WithFunction(String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // The first child is the content. Only its value is kept, not the datum it returns.
        MqlDatum value = asSingleFunction(getFirstChild()).apply(input);
        // The value is stored in the input datum itself, before the last child runs on that same
        // input. This order is what lets the continuation read the variable.
        asStoreDatum(input).storeValue(variable, value.getValue());
        return asSingleFunction(getLastChild()).apply(input);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitWith(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        func("with", buf);
        buf.append(variable);
        // The variable is printed first, so every child, including the first, is preceded by a
        // comma.
        for (int i = 0; i < getChildrenSize(); i++) {
            comma(buf);
            getChild(i).print(buf);
        }
        close(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new WithFunction(variable);
    }
}
