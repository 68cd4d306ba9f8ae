package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * An item of an iteration over several sources (FROM a AS x, b AS y): one item datum per source,
 * each made from the one before. Paths are read from the last one, which reads through the others;
 * the value is the one of the item of the first source.
 */
public class ArrayOfMqlDatum implements ArrayOfDatumProvider, StoreDatum {

    private final List<MqlDatum> datums;

    private Map<String, Object> variables;

    public ArrayOfMqlDatum(List<MqlDatum> datums) {
        this.datums = datums;
    }

    @Override
    public Object getValue() {
        return datums.get(0).getValue();
    }

    @Override
    public boolean hasMqlSchema() {
        return datums.get(0).hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return datums.get(0).getMqlSchema();
    }

    @Override
    public void storeValue(String variable, Object value) {
        if (variables == null) {
            variables = new HashMap<>();
        }
        variables.put(variable, value);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamId streamId) {
        if (variables != null && variables.containsKey(path)) {
            return variables.get(path);
        }
        return datums.get(datums.size() - 1).get(path, pathSearchPolicy, streamId);
    }
}
