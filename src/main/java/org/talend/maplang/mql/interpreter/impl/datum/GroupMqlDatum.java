package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.GroupDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A group of GROUP BY ... GROUP AS name: the items of the group are the array read by the name, the
 * key values and the variables of the group are read by their names, other paths by the datum the
 * groups were made from.
 */
public class GroupMqlDatum implements GroupDatum, StoreDatum {

    private final MqlInterpreterContext context;

    private final MqlDatum parent;

    private final GroupKey groupKey;

    private final List<MqlDatum> items;

    private final String groupAs;

    private Map<String, Object> variables;

    private MqlDatum groupArray;

    public GroupMqlDatum(MqlInterpreterContext context, MqlDatum parent, GroupKey groupKey, List<MqlDatum> items,
            String groupAs) {
        this.context = context;
        this.parent = parent;
        this.groupKey = groupKey;
        this.items = items;
        this.groupAs = groupAs;
    }

    /**
     * @return the datum of the array of the item values, built once
     */
    private MqlDatum getGroupArray() {
        if (groupArray == null) {
            ArrayMqlSchema arraySchema = new ArrayMqlSchema();
            MqlSchema itemSchema = !items.isEmpty() && items.get(0).hasMqlSchema() ? items.get(0).getMqlSchema()
                    : MqlSchemaConstants.getUnknownSchema();
            arraySchema.setItemSchema(itemSchema);
            MqlDatumBuilder.ArrayMapDatumBuilder builder = context.getDatumConfig().getMqlDatumBuilder()
                    .getArrayDatumBuilder(arraySchema, context);
            for (MqlDatum item : items) {
                builder.addItem(item);
            }
            groupArray = builder.build();
        }
        return groupArray;
    }

    @Override
    public Object getValue() {
        return getGroupArray().getValue();
    }

    @Override
    public boolean hasMqlSchema() {
        return getGroupArray().hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return getGroupArray().getMqlSchema();
    }

    @Override
    public MqlStreamDatum groupStream() {
        return new MqlStreamDatumImpl(this, items.stream().map(item -> new GroupByItemDatum(context, groupKey, item)));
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
        Object variableValue = SingleMqlDatum.getVariablePath(context, variables, path);
        if (variableValue != SingleMqlDatum.UNKNOWN) {
            return variableValue;
        }
        if (groupAs != null && MqlUtils.isFirstSegmentOf(groupAs, path)) {
            String relativePath = path.substring(groupAs.length());
            if (relativePath.startsWith(".")) {
                relativePath = relativePath.substring(1);
            }
            MqlDatum array = getGroupArray();
            return relativePath.isEmpty() ? array.getValue()
                    : new SingleMqlDatum(context, array.getValue(), array.getMqlSchema()).get(relativePath,
                            pathSearchPolicy, streamId);
        }
        if (groupKey.matches(path)) {
            return groupKey.get(path, pathSearchPolicy, context);
        }
        if (parent != null) {
            return parent.get(path, pathSearchPolicy, streamId);
        }
        if (path.startsWith("$")) {
            return null;
        }
        throw new MqlUnknownPathException(Messages.getMessage("MqlSchema.invalidInputPath", path));
    }
}
