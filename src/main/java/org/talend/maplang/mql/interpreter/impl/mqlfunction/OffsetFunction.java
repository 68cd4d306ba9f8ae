/*
 * Skips a leading count of input items and passes the rest on to the child stream function. The
 * count comes from evaluating an expression once against the input stream datum. A null result
 * skips nothing.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

/**
 * OFFSET: skips the first items. A value that is absent, not a number or negative skips nothing
 * (the last two are reported).
 */
public class OffsetFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * The expression that gives the number of items to skip. It is evaluated on each apply call.
     */
    private ELNode offsetExprNode;

    public OffsetFunction(ELNode offsetExprNode) {
        this.offsetExprNode = offsetExprNode;
    }

    public ELNode getOffsetExprNode() {
        return offsetExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        Stream<MqlDatum> items = input.stream();
        // A null value means there is no usable offset, and the stream is passed through whole.
        Long offsetValue = MqlFunctionUtils.getOffsetValue(getContext(), offsetExprNode, input);
        if (offsetValue != null) {
            // Stream.skip is lazy, but skipped items are still pulled from upstream. When chained
            // with LIMIT, the order of the two nodes decides the result. Over 5 items, offset 2
            // followed by limit 2 gives items 3 and 4.
            items = items.skip(offsetValue);
        }
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitOffset(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("offset", buf, offsetExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The expression is the only state, so copying it gives a complete copy.
        return new OffsetFunction(copy(offsetExprNode));
    }
}
