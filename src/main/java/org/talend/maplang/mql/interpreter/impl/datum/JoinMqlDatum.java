package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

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
 * in the iterated item. The value is the record mixing both items, one field per alias, as the
 * schemas of a join are.
 */
public class JoinMqlDatum implements JoinDatum, StoreDatum {

    private final MqlInterpreterContext context;

    private final MqlDatum datum;

    private final String alias;

    private final MqlDatum joinedDatum;

    private final String joinAlias;

    private Map<String, Object> variables;

    private MqlDatum mixedDatum;

    /**
     * @param datum the item of the iterated source
     * @param alias the alias of the items of the iterated source, or null
     * @param joinedDatum the joined item, without parent
     * @param joinAlias the alias of the joined items, or null
     */
    public JoinMqlDatum(MqlInterpreterContext context, MqlDatum datum, String alias, MqlDatum joinedDatum,
            String joinAlias) {
        this.context = context;
        this.datum = datum;
        this.alias = alias;
        this.joinedDatum = joinedDatum;
        this.joinAlias = joinAlias;
    }

    private MqlDatum getMixedDatum() {
        if (mixedDatum == null) {
            List<String> aliases = new ArrayList<>();
            List<MqlDatum> datums = new ArrayList<>();
            if (datum instanceof ArrayOfMqlDatum) {
                aliases.addAll(((ArrayOfMqlDatum) datum).getAliases());
                datums.addAll(((ArrayOfMqlDatum) datum).getDatums());
            } else {
                aliases.add(alias);
                datums.add(datum);
            }
            aliases.add(joinAlias);
            datums.add(joinedDatum);
            mixedDatum = ArrayOfMqlDatum.buildMixedRecord(context, aliases, datums);
        }
        return mixedDatum;
    }

    @Override
    public Object getValue() {
        return getMixedDatum().getValue();
    }

    @Override
    public boolean hasMqlSchema() {
        return getMixedDatum().hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return getMixedDatum().getMqlSchema();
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
            Object variableValue = SingleMqlDatum.getVariablePath(context, variables, path);
            return variableValue != SingleMqlDatum.UNKNOWN ? variableValue : datum.get(path, pathSearchPolicy, streamId);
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
