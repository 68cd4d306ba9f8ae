package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The datum of a missing value (an absent field, an array index beyond the end...), unlike null,
 * which is a value. Everything read from a missing datum is missing.
 */
public class MissingDatum implements MqlDatum {

    /**
     * The missing value marker.
     */
    public static final Object VALUE = new Object() {
        @Override
        public String toString() {
            return "<missing>";
        }
    };

    public static boolean isMissingValue(Object value) {
        return value == VALUE;
    }

    public static boolean isMissingDatum(MqlDatum datum) {
        return datum instanceof MissingDatum || (datum != null && isMissingValue(datum.getValue()));
    }

    @Override
    public Object getValue() {
        return VALUE;
    }

    @Override
    public boolean hasMqlSchema() {
        return false;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return null;
    }

    @Override
    public Object get(String path, PathSearchPolicy pathSearchPolicy, StreamId streamId) {
        return VALUE;
    }
}
