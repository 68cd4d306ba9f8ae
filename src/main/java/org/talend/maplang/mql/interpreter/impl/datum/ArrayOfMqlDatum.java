package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * An item of an iteration over several sources (FROM a AS x, b AS y): one item datum per source,
 * each made from the one before. Paths are read from the last one, which reads through the others.
 * The value is the record mixing the items, one field per alias, as the schemas of such an iteration
 * are.
 */
public class ArrayOfMqlDatum implements ArrayOfDatumProvider, StoreDatum {

    private final MqlInterpreterContext context;

    private final List<String> aliases;

    private final List<MqlDatum> datums;

    private Map<String, Object> variables;

    private MqlDatum mixedDatum;

    /**
     * @param aliases the alias of the items of each source (null when the source has none)
     * @param datums the item of each source
     */
    public ArrayOfMqlDatum(MqlInterpreterContext context, List<String> aliases, List<MqlDatum> datums) {
        this.context = context;
        this.aliases = aliases;
        this.datums = datums;
    }

    List<String> getAliases() {
        return aliases;
    }

    List<MqlDatum> getDatums() {
        return datums;
    }

    /**
     * Built on first use and then cached, so later changes to the held lists are not reflected in
     * the value or schema.
     */
    private MqlDatum getMixedDatum() {
        if (mixedDatum == null) {
            mixedDatum = buildMixedRecord(context, aliases, datums);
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
        // The map is created on the first store. Variables belong to this item only.
        if (variables == null) {
            variables = new HashMap<>();
        }
        variables.put(variable, value);
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamId streamId) {
        // Stored variables are looked up first. UNKNOWN, not null, means "not a variable", so a
        // null result is a real value.
        Object variableValue = SingleMqlDatum.getVariablePath(context, variables, path);
        // Other paths go to the last item, so datums must not be empty: an empty list throws
        // IndexOutOfBoundsException.
        return variableValue != SingleMqlDatum.UNKNOWN ? variableValue
                : datums.get(datums.size() - 1).get(path, pathSearchPolicy, streamId);
    }

    /**
     * Builds the record of several items: a field per alias holding the item, the fields of the item
     * for an item without alias; missing items are left out.
     */
    static MqlDatum buildMixedRecord(MqlInterpreterContext context, List<String> aliases, List<MqlDatum> datums) {
        RecordMqlSchema mixedSchema = new RecordMqlSchema(context);
        List<String> names = new ArrayList<>();
        List<MqlDatum> values = new ArrayList<>();
        for (int i = 0; i < datums.size(); i++) {
            MqlDatum datum = datums.get(i);
            if (MissingDatum.isMissingDatum(datum)) {
                continue;
            }
            // An item without a schema of its own gets one inferred from its value.
            MqlSchema schema = datum.hasMqlSchema() ? datum.getMqlSchema()
                    : context.getMqlSchemaForValue(datum.getValue());
            String alias = aliases.get(i);
            if (alias != null) {
                // An aliased item always becomes an optional field, whatever its own schema says.
                mixedSchema.addField(alias, null, schema, true);
                names.add(alias);
                values.add(datum);
            } else if (MqlSchemaUtils.isRecord(MqlSchemaUtils.unref(schema, true))) {
                for (MqlSchemaField field : ((RecordMqlSchema) MqlSchemaUtils.unref(schema, true)).getFields()) {
                    mixedSchema.addField(field.getName(), field.getOriginalName(), field.getSchema(), field.isOptional());
                    names.add(field.getName());
                    // Each field value is read from the item by name and wrapped with the field's
                    // schema.
                    values.add(new SingleMqlDatum(context,
                            datum.get(field.getName(), PathSearchPolicy.SELF_THEN_PARENTS, null), field.getSchema()));
                }
            }
        }
        // The builder is made from the finished schema, so it is filled only after the loop above.
        MqlDatumBuilder.RecordDatumBuilder builder = context.getDatumConfig().getMqlDatumBuilder()
                .getRecordDatumBuilder(mixedSchema, context);
        // names and values are parallel lists, one entry per field added to mixedSchema.
        for (int i = 0; i < names.size(); i++) {
            builder.addField(names.get(i), values.get(i), mixedSchema.getField(names.get(i)));
        }
        return builder.build();
    }
}
