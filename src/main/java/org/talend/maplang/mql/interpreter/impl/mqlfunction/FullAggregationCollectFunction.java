package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.Iterator;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * Select where all outputs aggregate (e.g. SELECT max(r.age) FROM rows AS r, or the content of
 * each group of a GROUP BY): the aggregation variables are reset, the select content is computed on
 * each item, each computation updating the aggregated values, and the last result is the result.
 * Without item, the content is computed once on the input, where the aggregated arguments are
 * missing: the aggregations give their default result (e.g. 0 for a count).
 */
public class FullAggregationCollectFunction extends AbstractCollectFunction {

    public FullAggregationCollectFunction() {
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        // Reset on each apply, so values aggregated by a previous run (e.g. a previous group) do
        // not carry over.
        getContext().getAggregationVariableManager().reset(this);
        MqlSingleFunction selectFunc = getChildAsSingleFunction();
        Iterator<MqlDatum> items = input.stream().iterator();
        if (!items.hasNext()) {
            // No item: the content is computed once on the stream datum itself.
            return selectFunc.apply(input);
        }
        MqlDatum result = null;
        while (items.hasNext()) {
            checkCanceled();
            // Each call updates the aggregated values. Only the last result is kept, since it saw
            // every item.
            result = selectFunc.apply(items.next());
        }
        return result;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFullAggregation(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("fullAggregation", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        FullAggregationCollectFunction copy = new FullAggregationCollectFunction();
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
