/*
 * Implements the left outer join. An item that has matches gets those matches. An item with none
 * is emitted once, joined with a MissingDatum in place of the missing side.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * LEFT [OUTER] JOIN: an item that matches no joined item is kept once, joined with a missing item.
 */
public class LeftOuterJoinFunction extends AbstractJoinFunction {

    public LeftOuterJoinFunction(IterParam iterParam, ELNode joinConditionExpr) {
        super(iterParam, joinConditionExpr);
    }

    @Override
    protected Stream<MqlDatum> join(MqlDatum datum, Stream<MqlDatum> matches) {
        // A Stream can only be consumed once, and whether it is empty is known only after reading
        // it. The matches for this one item are therefore collected into memory first.
        List<MqlDatum> matchList = matches.collect(Collectors.toList());
        if (matchList.isEmpty()) {
            // The item is paired here with a new MissingDatum. For an item with no matches, this
            // single joined datum is the only output.
            return Stream.of(newJoinDatum(datum, new MissingDatum()));
        }
        // A new stream is made from the list because the original stream of matches has already
        // been consumed.
        return matchList.stream();
    }

    @Override
    protected void print(StringBuilder buf) {
        printJoin("leftOuterJoin", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        LeftOuterJoinFunction copy = new LeftOuterJoinFunction(copy(getIterParam()), copy(getJoinConditionExpr()));
        finalizeJoinFunctionCopy(copy);
        return copy;
    }
}
