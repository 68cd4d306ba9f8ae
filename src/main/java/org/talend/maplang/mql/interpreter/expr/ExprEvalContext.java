package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;

/**
 * What an expression is evaluated on: the datum its paths are read from.
 */
public class ExprEvalContext {

    private final MqlDatum datum;

    /**
     * The datum may be null, and hasDatum tells whether there is one to read paths from.
     */
    public ExprEvalContext(MqlDatum datum) {
        this.datum = datum;
    }

    public boolean hasDatum() {
        return datum != null;
    }

    public MqlDatum getDatum() {
        return datum;
    }

    /**
     * @return how paths are searched: in the datum, then in the datums it was made from
     */
    public MqlDatum.PathSearchPolicy getPathSearchPolicy() {
        // Always SELF_THEN_PARENTS in this class.
        return MqlDatum.PathSearchPolicy.SELF_THEN_PARENTS;
    }

    /**
     * @return the iteration level the expression is evaluated in; this context names none (null)
     */
    public StreamId getStreamInfo() {
        return null;
    }
}
