/*
 * Turns each input item into the items of a source that is evaluated against that item. The
 * resulting flattened stream is passed to the child stream function. Each produced item is built
 * by iterate with the item it came from as its parent.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * UNNEST: replaces each item by the items of its source (read from the item), each one made from
 * the item it comes from.
 */
public class UnnestFunction extends AbstractIterFunction implements MqlStreamFunction {

    public UnnestFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        IterParam iterParam = getIterParam();
        // The source is evaluated again for each input item. flatMap joins each item's results in
        // input order. With sources of 2 and 3 items, the child receives 5 items.
        Stream<MqlDatum> items = input.stream()
                .flatMap(datum -> iterate(iterParam, evalSource(iterParam, datum), datum));
        // The new stream datum is built from the flattened items and the original input.
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnnest(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        printIter("unnest", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        UnnestFunction copy = new UnnestFunction(copy(getIterParam()));
        // The stream id is copied together with the copied iteration parameter, as
        // MultiFromFunction and MultiUnnestFunction also do.
        copy.setStreamId(getStreamId());
        return copy;
    }
}
