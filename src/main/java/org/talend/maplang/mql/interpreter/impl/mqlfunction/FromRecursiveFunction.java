/*
 * Streams the source items with their descendants to the child stream function, using the stream
 * built by iterateRecursively. There is no aggregation default-result case here: an absent source
 * always gives a missing result.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * FROM ... RECURSIVE: streams the items of the source, each followed by its descendants.
 */
public class FromRecursiveFunction extends AbstractRecursiveIterFunction implements MqlSingleFunction {

    public FromRecursiveFunction(IterParam iterParam, String recursivePath) {
        super(iterParam, recursivePath);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // The evaluated source is used only for this absence test; the stream is built by
        // iterateRecursively from the input.
        if (isAbsent(evalSource(getIterParam(), input))) {
            return missingDatum();
        }
        return getChildAsStreamFunction().apply(newMqlStreamDatum(iterateRecursively(input), input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitFromRecursive(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        printRecursive("fromRecursive", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        FromRecursiveFunction copy = new FromRecursiveFunction(copy(getIterParam()), getRecursivePath());
        // The source and the recursive path go through the constructor; the rest of the copy is
        // left to finalizeRecursiveIterFunctionCopy.
        finalizeRecursiveIterFunctionCopy(copy);
        return copy;
    }
}
