/*
 * Turns each item of a stream into the items reached through its recursive path, each followed by
 * its descendants, and hands the flattened stream to the child stream function. The per-item
 * expansion comes from the inherited iterateRecursively.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * UNNEST ... RECURSIVE: replaces each item by the items of its source, each followed by its
 * descendants.
 */
public class UnnestRecursiveFunction extends AbstractRecursiveIterFunction implements MqlStreamFunction {

    public UnnestRecursiveFunction(IterParam iterParam, String recursivePath) {
        super(iterParam, recursivePath);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        // flatMap keeps the expansion lazy, so an item's descendants are produced only when the
        // child function pulls them.
        return getChildAsStreamFunction()
                .apply(newMqlStreamDatum(input.stream().flatMap(this::iterateRecursively), input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnnestRecursive(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        printRecursive("unnestRecursive", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        UnnestRecursiveFunction copy = new UnnestRecursiveFunction(copy(getIterParam()), getRecursivePath());
        // The constructor sets only the iteration parameter and the path;
        // finalizeRecursiveIterFunctionCopy sets the rest of the recursive state.
        finalizeRecursiveIterFunctionCopy(copy);
        return copy;
    }
}
