package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * An item of the iterated source with the item joined with it (missing for a LEFT OUTER JOIN item
 * that matched nothing). Paths are read in the joined item first, as the schemas of a join are, then
 * in the iterated item; the value is the one of the iterated item.
 */
public class JoinMqlDatum implements JoinDatum, StoreDatum {

    private final MqlDatum datum;

    private final MqlDatum joinedDatum;

    private final String joinAlias;

    private Map<String, Object> variables;

    /**
     * @param datum the item of the iterated source
     * @param joinedDatum the joined item, without parent
     * @param joinAlias the alias of the joined items, or null
     */
    public JoinMqlDatum(MqlDatum datum, MqlDatum joinedDatum, String joinAlias) {
        this.datum = datum;
        this.joinedDatum = joinedDatum;
        this.joinAlias = joinAlias;
    }

    @Override
    public Object getValue() {
        return datum.getValue();
    }

    @Override
    public boolean hasMqlSchema() {
        return datum.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return datum.getMqlSchema();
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
        if (path.startsWith("$")) {
            if (variables != null && variables.containsKey(path)) {
                return variables.get(path);
            }
            return datum.get(path, pathSearchPolicy, streamId);
        }
        if (joinAlias != null && MqlUtils.pathStartsWith(path, joinAlias)) {
            return joinedDatum.get(path, pathSearchPolicy, streamId);
        }
        if (MissingDatum.isMissingDatum(joinedDatum)) {
            return datum.get(path, pathSearchPolicy, streamId);
        }
        try {
            return joinedDatum.get(path, pathSearchPolicy, streamId);
        } catch (MqlUnknownPathException e) {
            return datum.get(path, pathSearchPolicy, streamId);
        }
    }
}
