package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * SET of a query or of a block, computed on the input. At query level what follows the SET is its
 * child, computed after it on the input; in a block, the input is given back.
 */
public class SetSingleFunction extends AbstractSetFunction implements MqlSingleFunction {

    /**
     * The variable, the path and the expression are passed to the base class, which does the SET.
     */
    public SetSingleFunction(String variable, HPathNodeWithPredicates hpathNodeWithPredicates, ELNode exprNode) {
        super(variable, hpathNodeWithPredicates, exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        // The SET is done before the child runs, so the child sees the variable. Without a child,
        // the same input datum is given back rather than a new one.
        checkCanceled();
        set(input);
        return hasChildren() ? getChildAsSingleFunction().apply(input) : input;
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The path and the expression are copied. The variable name is a string and is shared.
        return new SetSingleFunction(getVariable(), copyHpathNodeWithPredicates(), copy(getExprNode()));
    }
}
