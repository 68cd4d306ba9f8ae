/*
 * Keeps a leading count of the input items and passes them on to the child stream function. The
 * count comes from evaluating an expression once against the input stream datum. A null result
 * leaves the stream untouched.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

/**
 * LIMIT: keeps the first items. A value that is absent, not a number or negative keeps them all
 * (the last two are reported).
 */
public class LimitFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * The expression that gives the limit. It is evaluated on each apply call, not once when the
     * function is built.
     */
    private ELNode limitExprNode;

    public LimitFunction(ELNode limitExprNode) {
        this.limitExprNode = limitExprNode;
    }

    public ELNode getLimitExprNode() {
        return limitExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        Stream<MqlDatum> items = input.stream();
        // A null value here means there is no usable limit, and every item is kept.
        Long limitValue = MqlFunctionUtils.getLimitValue(getContext(), limitExprNode, input);
        if (limitValue != null) {
            // Stream.limit is lazy and short-circuits. With a limit of 2 over 5 items, only the
            // first 2 reach the child, and later upstream items are not pulled.
            items = items.limit(limitValue);
        }
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitLimit(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("limit", buf, limitExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // Only the expression needs copying, because it is the function's only state.
        return new LimitFunction(copy(limitExprNode));
    }
}
