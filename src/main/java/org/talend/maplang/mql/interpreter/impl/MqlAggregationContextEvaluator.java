/*
 * Classifies how a select aggregates by walking its assignments down to the leaves and counting
 * them. getAggregationContext creates a fresh LeafCounter for each call and starts from the select
 * as a ConditionalAssignHolder. The walk goes through conditional and default contents, blocks,
 * arrays and multi-condition contents. Each expression leaf is classified by MqlFunctionUtils, and
 * each sub-query leaf is counted as not aggregated. The counter is the only mutable state and is
 * never kept between calls, so one evaluator can serve several selects.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionUtils;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.SelectNode;

/**
 * Tells how a select aggregates, from the expressions giving its output values (the leaves of what
 * it selects): none calls an aggregation function: NONE; all do: FULL; some do: PARTIAL. A sub-query
 * is a leaf that does not aggregate (it aggregates its own items). The context has a default result
 * when one of the aggregation functions called gives one.
 */
public class MqlAggregationContextEvaluator {

    private final MqlInterpreterContext interpreterContext;

    public MqlAggregationContextEvaluator(MqlInterpreterContext interpreterContext) {
        this.interpreterContext = interpreterContext;
    }

    /**
     * Worked example: leaves sum(x), count(y) and name give leaves=3 and aggregatedLeaves=2, so
     * PARTIAL; with only sum(x) and count(y) the two counts are equal, so FULL.
     */
    public AggregationContext getAggregationContext(SelectNode selectNode) {
        LeafCounter counter = new LeafCounter();
        visitConditionalAssignHolder(selectNode, counter);
        // A select whose only leaves are sub-queries, or that has no leaves at all, lands here and
        // gets NONE.
        if (counter.aggregatedLeaves == 0) {
            return AggregationContext.NONE;
        }
        AggregationContext.Type type = counter.aggregatedLeaves == counter.leaves ? AggregationContext.Type.FULL
                : AggregationContext.Type.PARTIAL;
        // withDefaultResult is true when at least one aggregated leaf reported a default result.
        return new AggregationContext(type, counter.withDefaultResult);
    }

    private void visitConditionalAssignHolder(ConditionalAssignHolder holder, LeafCounter counter) {
        // Conditional branches are counted before the default content, and every branch counts, so
        // one output value with three branches adds three leaves.
        if (holder.hasConditionalAssignContentNodes()) {
            for (ConditionalAssignContentNode conditionalNode : holder.getConditionalAssignContentNodes()) {
                visitAssignContentNode(conditionalNode, counter);
            }
        }
        if (holder.hasAssignContentNode()) {
            visitAssignContentNode(holder.getAssignContentNode(), counter);
        }
    }

    /**
     * Exactly one kind of content is taken, in the order tested; a content with none of these
     * kinds adds no leaf.
     */
    private void visitAssignContentNode(AssignContentNode contentNode, LeafCounter counter) {
        if (contentNode.hasBlockNode()) {
            visitBlockNode(contentNode.getBlockNode(), counter);
        } else if (contentNode.hasArrayNode()) {
            ArrayNode arrayNode = contentNode.getArrayNode();
            for (int i = 0; i < arrayNode.getSize(); i++) {
                ArrayItemNode itemNode = arrayNode.getItemNode(i);
                visitConditionalAssignHolder(itemNode, counter);
            }
        } else if (contentNode.hasSubQueryNode()) {
            // A sub-query counts as a leaf but never as aggregated, which turns an otherwise FULL
            // select into PARTIAL.
            counter.leaves++;
        } else if (contentNode.hasMultiConditionAssignContentNode()) {
            MultiConditionAssignContentNode multiNode = contentNode.getMultiCondAssignContentNode();
            if (multiNode.hasConditionalAssignContentNodes()) {
                for (ConditionalAssignContentNode conditionalNode : multiNode.getConditionalAssignContentNodes()) {
                    visitAssignContentNode(conditionalNode, counter);
                }
            }
            if (multiNode.hasAssignContentNode()) {
                visitAssignContentNode(multiNode.getAssignContentNode(), counter);
            }
        } else if (contentNode.hasExpressionNode()) {
            visitExpression(contentNode.getExpressionNode().getELNode(), counter);
        }
    }

    private void visitBlockNode(BlockNode blockNode, LeafCounter counter) {
        if (!blockNode.hasMqlNodes()) {
            return;
        }
        for (MqlNode mqlNode : blockNode.getMqlNodes()) {
            // Only assignments inside a block are visited; other node kinds in the block add no
            // leaf.
            if (mqlNode instanceof AssignNode) {
                visitConditionalAssignHolder((AssignNode) mqlNode, counter);
            }
        }
    }

    private void visitExpression(ELNode exprNode, LeafCounter counter) {
        counter.leaves++;
        AggregationContext aggregationContext = MqlFunctionUtils.getAggregationContext(interpreterContext, exprNode);
        // A leaf whose own context is neither FULL nor PARTIAL still raised the leaf count above
        // and only lowers the select toward PARTIAL.
        if (aggregationContext.isFullOrPartial()) {
            counter.aggregatedLeaves++;
            counter.withDefaultResult |= aggregationContext.isWithDefaultResult();
        }
    }

    /**
     * Running totals for one walk; aggregatedLeaves never exceeds leaves, because each increment
     * of it follows an increment of leaves.
     */
    private static class LeafCounter {

        private int leaves;

        private int aggregatedLeaves;

        private boolean withDefaultResult;
    }
}
