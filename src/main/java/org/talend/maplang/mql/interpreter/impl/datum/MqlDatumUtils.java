package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;

public final class MqlDatumUtils {

    private MqlDatumUtils() {
    }

    /**
     * @return true when the datum holds a value: it is neither missing nor an error
     */
    public static boolean isDefinedDatum(MqlDatum datum) {
        return datum != null && !MissingDatum.isMissingDatum(datum) && !ErrorDatum.isErrorValue(datum.getValue());
    }
}
