package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;

/**
 * Select where only some outputs aggregate: the select content is computed on each item and the
 * results make the array; the functions that can also work on one value (e.g. max of several
 * arguments) run as standard calls there, the pure aggregations are reported when the functions are
 * set up.
 */
public class PartialAggregationCollectFunction extends AbstractCollectFunction {

    public PartialAggregationCollectFunction() {
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        // There is no grouping here: each item gives one result in the collected array.
        return mapAndCollect(input);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitPartialAggregation(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("partialAggregation", buf, isMapEntries() ? "entries" : "");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The constructor takes no settings, so finalizeCollectFunctionCopy has to carry over the
        // collect state.
        PartialAggregationCollectFunction copy = new PartialAggregationCollectFunction();
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
