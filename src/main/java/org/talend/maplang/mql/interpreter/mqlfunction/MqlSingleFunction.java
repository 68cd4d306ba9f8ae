package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;

/**
 * A function applied to one datum.
 */
public interface MqlSingleFunction {

    /**
     * The main function that MqlFunctionBuilder returns has this shape.
     */
    MqlDatum apply(MqlDatum input);
}
