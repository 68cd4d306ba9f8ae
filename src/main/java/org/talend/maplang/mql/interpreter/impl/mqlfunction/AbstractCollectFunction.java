package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Collector;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

/**
 * Base of the functions that end an iteration: they consume the stream of items and build the
 * result, an array (or a map for SELECT ENTRY).
 */
public abstract class AbstractCollectFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * False by default, which selects the array builder rather than the map builder in
     * getArrayCollector.
     */
    private boolean mapEntries;

    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
    }

    public boolean isMapEntries() {
        return mapEntries;
    }

    /**
     * Collects datums into an array builder, or a map builder when the items are map entries;
     * missing datums are skipped.
     */
    protected Collector<MqlDatum, ?, MqlDatumBuilder.ArrayMapDatumBuilder> getArrayCollector(
            ArrayMqlSchema arrayMqlSchema, boolean mapEntries) {
        return Collector.of(() -> mapEntries
                ? getMqlDatumBuilder().getMapDatumBuilder(arrayMqlSchema, getContext())
                : getMqlDatumBuilder().getArrayMapDatumBuilder(arrayMqlSchema, getContext()),
                (builder, datum) -> {
                    if (!isMissingDatum(datum)) {
                        builder.addItem(datum);
                    }
                }, (builder1, builder2) -> {
                    // The combiner only runs for parallel streams. It folds the built result of
                    // the second builder into the first.
                    builder1.addAllItems(builder2.build());
                    return builder1;
                });
    }

    /**
     * Applies the child select to each item and collects the results.
     */
    protected MqlDatum mapAndCollect(MqlStreamDatum input) {
        checkCanceled();
        MqlSingleFunction selectFunc = getChildAsSingleFunction();
        Stream<MqlDatum> results = input.stream().map(datum -> {
            // Checked per item as well as once up front, so a long stream can be cancelled part
            // way through.
            checkCanceled();
            return selectFunc.apply(datum);
        });
        return results.collect(getArrayCollector(getOutputArrayMqlSchema(), isMapEntries())).build();
    }

    protected void finalizeCollectFunctionCopy(AbstractCollectFunction copy) {
        // Only mapEntries is copied here, so subclasses must copy their own state.
        copy.setMapEntries(mapEntries);
    }
}
