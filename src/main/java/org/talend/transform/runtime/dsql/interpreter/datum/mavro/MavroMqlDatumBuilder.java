/*
 * Factory the datum framework uses to create Mavro datums and builders. Single values are adapted
 * through the context's adapter and become a MissingDatum when the result is missing. Record
 * requests go to MavroRecordBuilder, and combined array-or-map requests are routed by whether the
 * schema is a map.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class MavroMqlDatumBuilder implements MqlDatumBuilder {
    public MavroMqlDatumBuilder() {
        // Nothing to do
    }

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context) {
        Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(value, mqlSchema);
        // Example: if the adapter reports the converted value as missing, the caller gets a
        // MissingDatum rather than a datum holding that missing value.
        return MissingDatum.isMissingValue(adaptedValue) ? new MissingDatum() : new SingleMqlDatum(context, adaptedValue, mqlSchema);
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new MavroRecordBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        // A null schema falls through to the array builder.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new MavroMapBuilder(mqlSchema, context);
        } else {
            return new MavroArrayBuilder(mqlSchema, context);
        }
    }

    @Override
    public ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        // The explicit array and map factories skip the map check and always return the builder
        // they name.
        return new MavroArrayBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new MavroMapBuilder(mqlSchema, context);
    }

}
