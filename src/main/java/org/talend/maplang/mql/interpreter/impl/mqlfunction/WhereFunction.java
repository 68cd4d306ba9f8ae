/*
 * Filters a stream of data with a boolean expression evaluated on each datum, then hands the kept
 * items, as a new stream datum, to the child stream function. The filter is lazy, so the condition
 * runs only as the child consumes items. Cancellation is checked before the stream is set up and
 * again for each item.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

/**
 * WHERE: keeps the items for which the condition is true.
 */
public class WhereFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private ELNode whereExprNode;

    public WhereFunction(ELNode whereExprNode) {
        this.whereExprNode = whereExprNode;
    }

    public ELNode getWhereExprNode() {
        return whereExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        Stream<MqlDatum> items = input.stream().filter(datum -> {
            // The filter runs later, while the child consumes the stream, so the check at the
            // start of apply does not cover these evaluations.
            checkCanceled();
            // Each datum gets its own evaluation context, so the condition is evaluated against
            // the current item.
            return getContext().evalExprAsBoolean(whereExprNode, new ExprEvalContext(datum));
        });
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitWhere(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("where", buf, whereExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new WhereFunction(copy(whereExprNode));
    }
}
