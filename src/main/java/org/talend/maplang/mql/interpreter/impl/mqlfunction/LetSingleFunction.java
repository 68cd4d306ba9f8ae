package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * LET of a block: kept in the input datum of the block. With a child, the child is then computed
 * on the input; without one, the input is given back.
 */
public class LetSingleFunction extends AbstractLetFunction implements MqlSingleFunction {

    public LetSingleFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // The variable is stored in the input before the child runs, so the child reads it from
        // that same datum.
        let(input);
        return hasChildren() ? getChildAsSingleFunction().apply(input) : input;
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new LetSingleFunction(getVariable(), copy(getExprNode()));
    }
}
