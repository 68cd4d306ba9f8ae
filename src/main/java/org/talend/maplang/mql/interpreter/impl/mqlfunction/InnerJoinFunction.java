/*
 * Implements the inner join. The item currently being joined is paired with its matches, and
 * nothing is added for an item that has none. Only the join step, the printed name and the copy
 * are defined here.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * [INNER] JOIN: an item that matches no joined item is dropped.
 */
public class InnerJoinFunction extends AbstractJoinFunction {

    public InnerJoinFunction(IterParam iterParam, ELNode joinConditionExpr) {
        super(iterParam, joinConditionExpr);
    }

    @Override
    protected Stream<MqlDatum> join(MqlDatum datum, Stream<MqlDatum> matches) {
        // The stream of matches is returned exactly as it arrives. An empty stream therefore makes
        // this item produce no output at all.
        return matches;
    }

    @Override
    protected void print(StringBuilder buf) {
        printJoin("innerJoin", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        InnerJoinFunction copy = new InnerJoinFunction(copy(getIterParam()), copy(getJoinConditionExpr()));
        finalizeJoinFunctionCopy(copy);
        return copy;
    }
}
