package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;

/**
 * Select without aggregation: the select content (the child) is computed on each item, and the
 * results make the array (or map) of the iteration.
 */
public class MapAndCollectFunction extends AbstractCollectFunction {

    public MapAndCollectFunction() {
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        // The per-item work is done by the shared mapAndCollect; this class only adds its visitor
        // entry and print name.
        return mapAndCollect(input);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitMapAndCollect(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("mapAndCollect", buf, isMapEntries() ? "entries" : "");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        MapAndCollectFunction copy = new MapAndCollectFunction();
        // The collect-specific state is finished by finalizeCollectFunctionCopy, not by the
        // constructor.
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
