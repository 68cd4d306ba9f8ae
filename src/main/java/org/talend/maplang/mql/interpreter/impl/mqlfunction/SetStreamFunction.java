/*
 * Evaluates a SET for each item of an iteration, in stream order. The SET is applied to the item,
 * and the same item is then handed on to the child stream function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * SET of an iteration: computed on each item, in order, before the item goes on to the child.
 */
public class SetStreamFunction extends AbstractSetFunction implements MqlStreamFunction {

    public SetStreamFunction(String variable, HPathNodeWithPredicates hpathNodeWithPredicates, ELNode exprNode) {
        super(variable, hpathNodeWithPredicates, exprNode);
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        // The map is lazy, so each SET runs only when the child pulls that item. Cancellation is
        // checked for each item.
        Stream<MqlDatum> items = input.stream().map(datum -> {
            checkCanceled();
            set(datum);
            // The same datum is returned after set is called on it, so the child receives the item
            // with the SET already applied.
            return datum;
        });
        // No hasChildren check is made here, so a stream child is expected to be present.
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new SetStreamFunction(getVariable(), copyHpathNodeWithPredicates(), copy(getExprNode()));
    }
}
