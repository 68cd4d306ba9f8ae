package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;

/**
 * A function applied to a stream of datums (the items of an iteration).
 */
public interface MqlStreamFunction {

    /**
     * Takes the whole stream and yields one result datum.
     */
    MqlDatum apply(MqlStreamDatum input);
}
