/*
 * A pass-through step that returns its input datum unchanged. It still checks for cancellation,
 * and it prints as "iso".
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * Identity (SELECT *): gives back the input datum.
 */
public class IsoFunction extends AbstractMqlFunction implements MqlSingleFunction {

    public IsoFunction() {
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        // The cancellation check runs even though no work is done, so a canceled run still stops
        // at this step.
        checkCanceled();
        return input;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitIso(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("iso", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The function holds no state, so a new instance is a complete copy.
        return new IsoFunction();
    }
}
