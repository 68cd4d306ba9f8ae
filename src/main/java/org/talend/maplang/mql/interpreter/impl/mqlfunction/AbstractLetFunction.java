package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;

/**
 * LET $variable = expression: the value is computed on a datum and kept in that datum, where the
 * datum and the datums made from it read it ($variable).
 */
public abstract class AbstractLetFunction extends AbstractMqlFunction {

    private String variable;

    private ELNode exprNode;

    protected AbstractLetFunction(String variable, ELNode exprNode) {
        this.variable = variable;
        this.exprNode = exprNode;
    }

    public String getVariable() {
        return variable;
    }

    public ELNode getExprNode() {
        return exprNode;
    }

    /**
     * The datum must be a StoreDatum, else asStoreDatum throws MqlDatumException. The evaluated
     * value goes to storeValue unchanged, null or missing included.
     */
    protected void let(MqlDatum datum) {
        Object value = getContext().evalExpr(exprNode, new ExprEvalContext(datum));
        asStoreDatum(datum).storeValue(variable, value);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitLet(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("let", buf, variable, exprNode);
    }
}
