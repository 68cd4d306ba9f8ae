package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * FROM: streams the items of the source to the chain of stream functions that ends with a
 * collect. An absent source gives a missing result, unless the select aggregates with a default
 * result, which is then computed on no item.
 */
public class FromFunction extends AbstractIterFunction implements MqlSingleFunction {

    public FromFunction(IterParam iterParam) {
        super(iterParam);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        Object sourceValue = evalSource(getIterParam(), input);
        // An absent source with a default result is still iterated, yielding no item, so the
        // aggregation computes its default.
        if (isAbsent(sourceValue) && !isAggCtxWithDefaultResult()) {
            return missingDatum();
        }
        Stream<MqlDatum> items = iterate(getIterParam(), sourceValue, input);
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFrom(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        printIter("from", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        FromFunction copy = new FromFunction(copy(getIterParam()));
        // The stream id and default-result flag must follow the copy, or it would behave
        // differently on an absent source.
        copy.setStreamId(getStreamId());
        copy.setAggCtxWithDefaultResult(isAggCtxWithDefaultResult());
        return copy;
    }
}
