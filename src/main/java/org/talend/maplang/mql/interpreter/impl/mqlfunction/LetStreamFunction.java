/*
 * Evaluates a LET for each item of an iteration. The value is stored into the item itself, and the
 * same item is then passed on to the child stream function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;

/**
 * LET of an iteration: computed on each item and kept in it, before the items go on to the child.
 */
public class LetStreamFunction extends AbstractLetFunction implements MqlStreamFunction {

    public LetStreamFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        // The map is lazy. The LET runs only when the child pulls an item, and each item is
        // checked for cancellation before its variable is set.
        Stream<MqlDatum> items = input.stream().map(datum -> {
            checkCanceled();
            let(datum);
            return datum;
        });
        // No hasChildren check is made here, unlike the single-datum LET, so this function expects
        // a stream child to exist.
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new LetStreamFunction(getVariable(), copy(getExprNode()));
    }
}
