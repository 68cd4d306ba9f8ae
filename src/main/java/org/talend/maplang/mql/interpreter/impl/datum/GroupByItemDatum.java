/*
 * Wraps one item of a group so that path lookups go through three layers in order: variables
 * stored on this wrapper, then the group key, then the wrapped item. Value and schema come from
 * the item unchanged, and stored variables stay on the wrapper.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * An item of a group: its own variables, then the key values and variables of its group, then the
 * item itself.
 */
public class GroupByItemDatum implements StoreDatum {

    private final MqlInterpreterContext context;

    private final GroupKey groupKey;

    private final MqlDatum item;

    private Map<String, Object> variables;

    public GroupByItemDatum(MqlInterpreterContext context, GroupKey groupKey, MqlDatum item) {
        this.context = context;
        this.groupKey = groupKey;
        this.item = item;
    }

    @Override
    public Object getValue() {
        return item.getValue();
    }

    @Override
    public boolean hasMqlSchema() {
        return item.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return item.getMqlSchema();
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
        // Variables are looked up only for paths starting with '$' and matched by exact name, so a
        // stored variable shadows a key or item path with the same text; before the first
        // storeValue the map is null and this step is skipped.
        if (variables != null && path.startsWith("$")) {
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                if (path.equals(variable.getKey())) {
                    return variable.getValue();
                }
            }
        }
        // Paths the group key matches are answered by it and never reach the item.
        if (groupKey.matches(path)) {
            return groupKey.get(path, pathSearchPolicy, context);
        }
        // Anything else, including unknown '$' paths, is read from the item with the caller's
        // policy and stream.
        return item.get(path, pathSearchPolicy, streamId);
    }
}
