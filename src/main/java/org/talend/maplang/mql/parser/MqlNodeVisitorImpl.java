/*
 * Walks an MQL model tree depth-first, either calling accept on child nodes or calling the
 * matching visit method directly, and hands the expression nodes it meets to visitElNode, which
 * subclasses supply. The walk starts at the script's query and goes through parameterized WITH,
 * WITH, SET and SELECT nodes. From each SELECT it goes into FROM, joins, unnests, grouping,
 * offset, limit, assignments and ORDER BY. A flag fixed at construction decides whether expression
 * children are also walked; when it is on, query nodes and paths with predicates among those
 * children are sent back through accept, so nested queries are walked too. Subclasses override
 * visit methods to change or prune the walk.
 */
package org.talend.maplang.mql.parser;

import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.AbstractConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinConditionNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.RecursionNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithELNode;
import org.talend.maplang.mql.parser.model.WithNode;

/**
 * MQL Language Node Visitor implementation.
 *
 */
public abstract class MqlNodeVisitorImpl implements MqlNodeVisitor {

    /**
     * When true, visitElNodeInternal also walks each expression node's children; with false, the
     * no-argument default, the walk stops at the expression node itself.
     */
    private boolean visitElNodeHierarchy;

    public MqlNodeVisitorImpl() {
        this(false);
    }

    public MqlNodeVisitorImpl(boolean visitChildNodes) {
        this.visitElNodeHierarchy = visitChildNodes;
    }

    @Override
    public void visitScriptNode(ScriptNode scriptNode) {

        if (scriptNode.hasQueryNode()) {
            scriptNode.getQueryNode().accept(this);
        }
    }

    @Override
    public void visitQueryNode(QueryNode queryNode) {
        // Subclasses that collect state see this order: parameterized WITH nodes, then WITH, SET
        // and SELECT nodes, each list in its stored order.
        if (queryNode.hasParameterizedWithNodes()) {
            queryNode.getParameterizedWithNodes().forEach(parameterizedWithNode -> parameterizedWithNode.accept(this));
        }

        if (queryNode.hasWithNodes()) {
            queryNode.getWithNodes().forEach(withNode -> withNode.accept(this));
        }

        if (queryNode.hasSetNodes()) {
            queryNode.getSetNodes().forEach(setNode -> setNode.accept(this));
        }

        if (queryNode.hasSelectNodes()) {
            queryNode.getSelectNodes().forEach(selectNode -> selectNode.accept(this));
        }
    }

    @Override
    public void visitMultiConditionAssignContentNode(MultiConditionAssignContentNode multiConditionAssignContentNode) {
        // Each conditional branch is visited in order, then the fallback assignment content, which
        // is visited directly rather than through accept.
        if (multiConditionAssignContentNode.hasConditionalAssignContentNodes()) {
            multiConditionAssignContentNode.getConditionalAssignContentNodes()
                    .forEach(conditionalAssignContentNode -> conditionalAssignContentNode.accept(this));
        }

        if (multiConditionAssignContentNode.hasAssignContentNode()) {
            visitAssignContentNode(multiConditionAssignContentNode.getAssignContentNode());
        }
    }
    
    @Override
    public void visitConditionalAssignContentNode(ConditionalAssignContentNode conditionalContentNode) {
        if (conditionalContentNode.hasConditionNode()) {
            // The condition expression is visited before the branch's content; a branch without a
            // condition only has its content walked.
            visitElNodeInternal(conditionalContentNode.getConditionNode());
        }

        // The node itself is passed as assignment content, so its array, expression, block,
        // subquery or nested multi-condition parts are walked by visitAssignContentNode.
        visitAssignContentNode(conditionalContentNode);
    }

    /**
     * Shared entry for WITH, parameterized WITH, SELECT, array item and assignment nodes; a null
     * multi-condition content means there is nothing to walk.
     */
    protected void visitConditionalAssignHolder(AbstractConditionalAssignHolder conditionalAssignHolder) {
        MultiConditionAssignContentNode multiConditionAssignContentNode = conditionalAssignHolder
                .getMultiConditionAssignContentNode();
        if (multiConditionAssignContentNode != null) {
            visitMultiConditionAssignContentNode(multiConditionAssignContentNode);
        }
    }

    @Override
    public void visitWithNode(WithNode withNode) {
        visitConditionalAssignHolder(withNode);
    }

    @Override
    public void visitFromNode(FromNode fromNode) {
        // The FROM source, its SET and LET variables, WHERE, unnest and recursion are walked
        // first, then the join, then the group-by.
        visitNestedIterationNode(fromNode);

        if (fromNode.hasJoinNode()) {
            visitJoinNode(fromNode.getJoinNode());
        }

        if (fromNode.hasGroupByNode()) {
            visitGroupByNode(fromNode.getGroupByNode());
        }
    }

    /**
     * Order is iteration sources, SET variables, LET variables, then WHERE; a null iteration
     * parameter is tolerated by visitIterParam.
     */
    protected void visitIterationNode(IterationNode iterationNode) {
        visitIterParam(iterationNode.getIterParam());

        if (iterationNode.hasSetNodes()) {
            iterationNode.getSetNodes().forEach(setNode -> visitVariableNode(setNode));
        }

        if (iterationNode.hasLetNodes()) {
            iterationNode.getLetNodes().forEach(letNode -> visitVariableNode(letNode));
        }

        if (iterationNode.hasWhereNode()) {
            visitWhereNode(iterationNode.getWhereNode());
        }

    }

    @Override
    public void visitWhereNode(WhereNode whereNode) {
        visitWithElNode(whereNode);
    }

    @Override
    public void visitJoinNode(JoinNode joinNode) {
        // The joined source with its own variables and WHERE is walked before the join condition.
        visitIterationNode(joinNode);
        visitJoinConditionNode(joinNode.getJoinConditionNode());
    }

    @Override
    public void visitJoinConditionNode(JoinConditionNode joinConditionNode) {
        visitWithElNode(joinConditionNode);
    }

    @Override
    public void visitUnnestNode(UnnestNode unnestNode) {
        visitNestedIterationNode(unnestNode);
    }

    protected void visitNestedIterationNode(NestedIterationNode nestedIterationNode) {
        visitIterationNode(nestedIterationNode);

        // An unnest is itself a nested iteration node, so a chain of unnests is walked recursively
        // through visitUnnestNode.
        if (nestedIterationNode.hasUnnestNode()) {
            visitUnnestNode(nestedIterationNode.getUnnestNode());
        }

        if (nestedIterationNode.hasRecursionNode()) {
            visitRecursionNode(nestedIterationNode.getRecursionNode());
        }
    }

    @Override
    public void visitRecursionNode(RecursionNode recursionNode) {
        // No sub-nodes to visit for the while being
    }

    @Override
    public void visitGroupByNode(GroupByNode groupByNode) {

        // Keys are iterated without a presence check, so getGroupByKeys must return a list,
        // possibly empty; LET variables then come before SET variables, the reverse of
        // visitIterationNode, and the HAVING expression comes last.
        List<GroupByKeyNode> groupByKeys = groupByNode.getGroupByKeys();
        for (GroupByKeyNode groupByKey : groupByKeys) {
            visitGroupByKeyNode(groupByKey);
        }

        if (groupByNode.hasLetNodes()) {
            groupByNode.getLetNodes().forEach(letNode -> visitVariableNode(letNode));
        }

        if (groupByNode.hasSetNodes()) {
            groupByNode.getSetNodes().forEach(setNode -> visitVariableNode(setNode));
        }

        if (groupByNode.hasHavingNode()) {
            visitWithElNode(groupByNode.getHavingNode());
        }
    }

    @Override
    public void visitGroupByKeyNode(GroupByKeyNode groupByKey) {
        // The key's expression goes straight to visitElNodeInternal, which dereferences it, so
        // every key must carry a non-null expression.
        visitElNodeInternal(groupByKey.getELNode());
    }
    
    @Override
    public void visitIterParam(IterParam iterParam) {

        if (iterParam == null) {
            return;
        }

        visitElNodeInternal(iterParam.getSourceNode());

        // Multi-source iterations form a chain linked by next; the first source is visited above
        // and the loop visits each following one, so three sources give one visit before the loop
        // and two inside it.
        if (iterParam.isMultiIter()) {
            IterParam iter = iterParam;
            while (iter.hasNext()) {
                iter = iter.next();
                visitElNodeInternal(iter.getSourceNode());
            }
        }

    }

    @Override
    public void visitParameterizedWithNode(ParameterizedWithNode parameterizedWithNode) {

        // Parameter expressions are visited by index, from 0 to getNbrOfParameters minus one,
        // before the WITH body.
        for (int index = 0; index < parameterizedWithNode.getNbrOfParameters(); index++) {
            visitElNodeInternal(parameterizedWithNode.getParameterNode(index));
        }

        visitConditionalAssignHolder(parameterizedWithNode);
    }

    @Override
    public void visitSelectNode(SelectNode selectNode) {

        // Order is FROM, OFFSET, LIMIT, the selected assignments, then each ORDER BY node.
        if (selectNode.hasFromNode()) {
            selectNode.getFromNode().accept(this);
        }
        
        if (selectNode.hasOffsetNode()) {
            selectNode.getOffsetNode().accept(this);
        }
        
        if (selectNode.hasLimitNode()) {
            selectNode.getLimitNode().accept(this);
        }
        
        visitConditionalAssignHolder(selectNode);
        
        if (selectNode.hasOrderByNode()) {
            selectNode.getOrderByNodes().forEach(orderByNode -> orderByNode.accept(this));
        }
    }

    @Override
    public void visitOrderByNode(OrderByNode orderByNode) {
        visitWithElNode(orderByNode);
    }
    
    @Override
    public void visitOffsetNode(OffsetNode offsetNode) {
        visitWithElNode(offsetNode);
    }

    @Override
    public void visitAssignContentNode(AssignContentNode assignContentNode) {

        // Each part that is present is visited in this fixed order; nothing here assumes that only
        // one part is set.
        if (assignContentNode.hasArrayNode()) {
            assignContentNode.getArrayNode().accept(this);
        }

        if (assignContentNode.hasExpressionNode()) {
            assignContentNode.getExpressionNode().accept(this);
        }

        if (assignContentNode.hasBlockNode()) {
            assignContentNode.getBlockNode().accept(this);
        }

        if (assignContentNode.hasSubQueryNode()) {
            assignContentNode.getSubQueryNode().accept(this);
        }

        if (assignContentNode.hasMultiConditionAssignContentNode()) {
            visitMultiConditionAssignContentNode(assignContentNode.getMultiCondAssignContentNode());
        }
    }

    @Override
    public void visitExpressionNode(ExpressionNode expressionNode) {
        visitWithElNode(expressionNode);
    }

    @Override
    public void visitArrayNode(ArrayNode arrayNode) {

        if (arrayNode.hasItemNodes()) {
            arrayNode.getItemNodes().forEach(arrayItemNode -> arrayItemNode.accept(this));
        }
    }

    @Override
    public void visitArrayItemNode(ArrayItemNode arrayItemNode) {
        visitConditionalAssignHolder(arrayItemNode);
    }

    @Override
    public void visitBlockNode(BlockNode blockNode) {
        if (blockNode.hasMqlNodes()) {
            blockNode.getMqlNodes().forEach(blockMqlNode -> visitBlockMqlNode(blockMqlNode));
        }
    }

    @Override
    public void visitAssignNode(AssignNode assignNode) {
        visitConditionalAssignHolder(assignNode);
    }

    public void visitBlockMqlNode(MqlNode blockMqlNode) {
        // Only assignments and variable declarations are walked; any other node kind in a block is
        // skipped without error.
        if (blockMqlNode instanceof AssignNode) {
            visitAssignNode((AssignNode) blockMqlNode);
        } else if (blockMqlNode instanceof AbstractVariableNode) {
            visitVariableNode((AbstractVariableNode) blockMqlNode);
        }

    }

    @Override
    public void visitVariableNode(AbstractVariableNode variableNode) {
        visitWithElNode(variableNode);
    }

    @Override
    public void visitWithElNode(WithELNode withElNode) {
        // A node without an expression is skipped, which lets every caller of this method pass
        // nodes whose expression is optional.
        ELNode elNode = withElNode.getELNode();
        if (elNode != null) {
            visitElNodeInternal(elNode);
        }
    }

    public void visitElNodeInternal(ELNode elNode) {
        // The node is always reported to visitElNode first; its children follow only when the
        // hierarchy flag is on, so a shallow visitor sees just the top expression of each slot.
        visitElNode(elNode);

        if (elNode.hasChildren() && visitElNodeHierarchy) {
            visitElNodes(elNode.getChildren());
        }
    }

    public void visitElNodes(List<ELNode> children) {

        for (ELNode child : children) {
            // Query nodes and paths with predicates hold MQL structure, so they are dispatched
            // through accept; other children go to visitElNodeInternal, which checks the hierarchy
            // flag again before descending.
            if (child instanceof BaseQueryELNode) {
                ((BaseQueryELNode) child).accept(this);
            } else if (child instanceof HPathNodeWithPredicates) {
                ((HPathNodeWithPredicates) child).accept(this);
            } else {
                visitElNodeInternal(child);
            }
        }
    }

    @Override
    public void visitBaseQueryElNode(BaseQueryELNode queryElNode) {
        if (queryElNode.hasQueryNode()) {
            visitQueryNode(queryElNode.getQueryNode());
        }
    }

    @Override
    public void visitHPathNodeWithPredicates(HPathNodeWithPredicates hpathNodeWithPredicates) {
        // Only the path's children are visited; the path node itself is not reported to
        // visitElNode here.
        visitElNodes(hpathNodeWithPredicates.getChildren());

    }
}
