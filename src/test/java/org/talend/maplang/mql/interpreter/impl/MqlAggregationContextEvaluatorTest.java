/*
 * Classifies SELECT clauses parsed by the context's MQL parser by their aggregation context. The
 * context is NONE when no output value calls an aggregation, FULL when every output value does,
 * and PARTIAL when plain values and aggregations are mixed.
 */
package org.talend.maplang.mql.interpreter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.function.builtin.MaxQLFunc;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

class MqlAggregationContextEvaluatorTest {

    @Test
    void selectAggregatesWhenItsOutputValuesCallAggregations() {
        MavroMqlInterpreterContext context = new MavroMqlInterpreterContext(
                ExprInterpreterImpl.initContext(new ExprLangContext()));
        // max is registered as MaxQLFunc in the context's function map before the evaluator is
        // built, so these selects can use it as an aggregation.
        context.getExprLangContext().getFunctions().put("max", new MaxQLFunc());
        MqlAggregationContextEvaluator evaluator = new MqlAggregationContextEvaluator(context);

        assertEquals(AggregationContext.Type.NONE, evaluator.getAggregationContext(
                select(context, "FROM rows AS r SELECT { n = r.name, a = [r.age] }")).getType());
        // Aggregations inside an array and inside an arithmetic expression still make the whole
        // select FULL.
        assertEquals(AggregationContext.Type.FULL, evaluator.getAggregationContext(
                select(context, "FROM rows AS r SELECT { m = max(r.age), a = [max(r.age) + 1] }")).getType());
        assertEquals(AggregationContext.Type.PARTIAL, evaluator.getAggregationContext(
                select(context, "FROM rows AS r SELECT { n = r.name, m = max(r.age) }")).getType());
    }

    private static SelectNode select(MavroMqlInterpreterContext context, String script) {
        // Only the first SELECT of the parsed query is classified.
        return context.getParser().parse(script).getQueryNode().getFirstSelectNode();
    }
}
