package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * UNNEST over several sources: each item is replaced by every combination of the items of the
 * sources, the first read from the item, the next ones from the item of the source before.
 */
public class MultiUnnestFunction extends AbstractIterFunction implements MqlStreamFunction {

    public MultiUnnestFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        IterParam iterParam = getIterParam();
        // Each input datum is the parent of its own combinations. Results are concatenated in
        // input order, and an item whose sources give no items produces nothing.
        Stream<MqlDatum> items = input.stream().flatMap(datum -> MultiFromFunction.iterateAll(this, iterParam,
                evalSource(iterParam, datum), datum, new ArrayList<>(), new ArrayList<>()));
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitMultiUnnest(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("multiUnnest", buf, getIterParam());
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        MultiUnnestFunction copy = new MultiUnnestFunction(copy(getIterParam()));
        // The stream id is not set by the constructor, so it has to be carried over here.
        copy.setStreamId(getStreamId());
        return copy;
    }
}
