/*
 * Builds a MavroMap from MQL datums. Single items arrive as key/value MavroRecord entries: the key
 * is adapted to a String and the value to the map's value schema. addAllItems instead walks an
 * existing MavroMap and adapts each entry in the same way. Entries whose adapted value is missing
 * are skipped, and build wraps the map with the builder's MQL schema.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;

public class MavroMapBuilder extends MavroBuilderBase implements MqlDatumBuilder.ArrayMapDatumBuilder {

    private final MavroMap mavroMap;

    /**
     * Derived once from the map's MQL schema; every value added is adapted against it.
     */
    private MqlSchema valueMqlSchema;

    public MavroMapBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
        super(mqlSchema, context);
        mavroMap = new MavroMap(getSchema());
        valueMqlSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item) {
        // Delegates with a null element path.
        return addItem(item, null);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item, String entryElementPath) {
        if (!MissingDatum.isMissingDatum(item)) {
            addMapEntry(item.getValue(), entryElementPath);
        }
        return this;
    }

    protected void addMapEntry(Object mapEntry, String entryElementPath) {
        // Each entry must be a record with "key" and "value" fields. Anything else throws
        // IllegalArgumentException, with no message.
        if (!(mapEntry instanceof MavroRecord)) {
            throw new IllegalArgumentException();
        }
        MavroRecord mapEntryRecord = (MavroRecord) mapEntry;
        Object key = mapEntryRecord.get("key");
        // The cast relies on the adapter returning a String for the string schema.
        String adaptedKey = (String) adaptFromMql(key, MqlSchemaConstants.STRING_SCHEMA);
        Object value = mapEntryRecord.get("value");
        Object adaptedValue = adaptFromMql(value, valueMqlSchema);
        // When the value is missing, the whole entry is left out, key included.
        if (!MissingDatum.isMissingValue(adaptedValue)) {
            mavroMap.put(adaptedKey, adaptedValue, entryElementPath);
        }
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items) {
        return addAllItems(items, null);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items, String entryElementPath) {
        // Only a MavroMap source is accepted; any other value throws MqlDatumException.
        if (!(items.getValue() instanceof MavroMap)) {
            throw new MqlDatumException(Messages.get("MavroMqlDatum.invalidMapAddItems"));
        }
        // This local shadows the field: it is the source map, while this.mavroMap is the target
        // being built.
        MavroMap mavroMap = (MavroMap) items.getValue();
        // Need to loop and adapt values as the map can contain nested values.
        for (Map.Entry<CharSequence, Object> entry : mavroMap.entrySet()) {
            // Adapt the key to a String
            String adaptedKey = (String) adaptFromMql(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA);
            // Adapt map value
            Object adaptedValue = getContext().getDatumConfig().getDatumAdapter().adaptFromMql(entry.getValue(), valueMqlSchema);
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                this.mavroMap.put(adaptedKey, adaptedValue, entryElementPath);
            }
        }
        return this;
    }

    @Override
    public MqlDatum build() {
        return new SingleMqlDatum(getContext(), mavroMap, getMqlSchema());
    }
}
