/*
 * Builds a MavroArray from MQL datums for the datum framework. The array is created once from the
 * Avro schema derived from the builder's MQL schema; addItem, addAllItems and setItem then change
 * it in place, and build wraps it with the same MQL schema. Single items are converted through
 * adaptFromMql against the item schema and are skipped when missing. addAllItems copies the
 * elements of an existing MavroArray as they are, without adapting them.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.stream.IntStream;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.mavro.MavroArray;

public class MavroArrayBuilder extends MavroBuilderBase implements MqlDatumBuilder.ArrayMapDatumBuilder {
    private final MavroArray<Object> avroArray;

    public MavroArrayBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
        super(mqlSchema, context);
        this.avroArray = new MavroArray<>(getSchema());
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item) {
        // A missing datum is dropped rather than stored, so the array gets no entry for it.
        if (!MissingDatum.isMissingDatum(item)) {
            Object adaptedValue = adaptFromMql(getMqlSchema().getItemSchema(), item);
            avroArray.add(adaptedValue);
        }
        return this;
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item, String itemElementPath) {
        if (!MissingDatum.isMissingDatum(item)) {
            Object adaptedValue = adaptFromMql(getMqlSchema().getItemSchema(), item);
            // The element path is passed through to the array together with the value.
            avroArray.add(adaptedValue, itemElementPath);
        }
        return this;
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items) {
        // Only a MavroArray source is accepted; any other value, including a plain list, throws
        // MqlDatumException.
        if (items.getValue() instanceof MavroArray) {
            MavroArray<?> avroSourceArray = (MavroArray<?>) items.getValue();
            avroArray.addAll(avroSourceArray);
        } else {
            throw new MqlDatumException(Messages.get("MavroMqlDatum.invalidArrayAddItems"));
        }
        return this;
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items, String itemsElementPath) {
        if (items.getValue() instanceof MavroArray) {
            MavroArray<?> avroSourceArray = (MavroArray<?>) items.getValue();
            avroArray.addAll(avroSourceArray, itemsElementPath);
        } else {
            throw new MqlDatumException(Messages.get("MavroMqlDatum.invalidArrayAddItems"));
        }
        return this;
    }

    @Override
    public MqlDatum build() {
        return new SingleMqlDatum(getContext(), avroArray, getMqlSchema());
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
        int size = avroArray.size();
        // Example: with size 2 and index 4, padding values are appended at positions 2 and 3 and
        // the item is then inserted at 4, giving size 5. With size 3 and index 1, element 1 is
        // removed and the item is inserted in its place. With index equal to size, the item is
        // simply appended. A missing item at an existing index removes that element and shifts
        // later ones down.
        if (index > size) {
            // Insert nulls
            IntStream.range(size, index).forEach(idx -> avroArray.add(adaptFromMql(null, item.getMqlSchema())));
        } else if (index < size) {
            avroArray.remove(index);
        }
        if (!MissingDatum.isMissingDatum(item)) {
            Object adaptedValue = adaptFromMql(getMqlSchema().getItemSchema(), item);
            avroArray.add(index, adaptedValue);
        }
        return this;
    }
}
