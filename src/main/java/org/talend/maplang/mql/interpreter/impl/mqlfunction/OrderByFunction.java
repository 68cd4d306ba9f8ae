package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

/**
 * One key of ORDER BY: sorts the items on the value of the expression (descending when reversed).
 * The sort is stable, so the keys of an ORDER BY are chained from the last one to the first.
 */
public class OrderByFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private ELNode orderByExpr;

    private boolean reversed;

    public OrderByFunction(ELNode orderByExpr, boolean reversed) {
        this.orderByExpr = orderByExpr;
        this.reversed = reversed;
    }

    public ELNode getOrderByExpr() {
        return orderByExpr;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        // Stream.sorted is stable for ordered streams, and the chaining of ORDER BY keys depends
        // on that. No sorting happens until the child consumes the stream.
        Stream<MqlDatum> items = input.stream().sorted((datum1, datum2) -> {
            // Checked at every comparison so that a long sort can still be cancelled.
            checkCanceled();
            return compare(orderByExpr, datum1, datum2, reversed);
        });
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitOrderBy(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("orderBy", buf, orderByExpr, reversed ? "desc" : "asc");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new OrderByFunction(copy(orderByExpr), reversed);
    }
}
