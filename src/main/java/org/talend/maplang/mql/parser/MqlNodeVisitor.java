/*
 * Declares one callback per kind of query model node. A node's accept method calls the callback
 * for its own type with itself, as ArrayNode, ArrayItemNode, AssignContentNode and AssignNode do,
 * so an implementation receives each node already typed. Accept only dispatches. Whether children
 * are visited, and in which order, is left to the implementation, which walks down by calling
 * accept on the children it reaches. AssignAllNode's accept calls nothing at all.
 */
package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.model.ELNode;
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
import org.talend.maplang.mql.parser.model.JoinConditionNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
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
 * Visitor of the query model. The nodes that only hold an expression and have no method of their
 * own (LIMIT, HAVING, INDEX) go to {@link #visitWithElNode(WithELNode)}; LET and SET go to
 * {@link #visitVariableNode(AbstractVariableNode)}.
 */
public interface MqlNodeVisitor {

    void visitScriptNode(ScriptNode scriptNode);

    void visitQueryNode(QueryNode queryNode);

    void visitSelectNode(SelectNode selectNode);

    void visitFromNode(FromNode fromNode);

    void visitWhereNode(WhereNode whereNode);

    void visitJoinNode(JoinNode joinNode);

    void visitJoinConditionNode(JoinConditionNode joinConditionNode);

    void visitUnnestNode(UnnestNode unnestNode);

    void visitRecursionNode(RecursionNode recursionNode);

    void visitGroupByNode(GroupByNode groupByNode);

    void visitGroupByKeyNode(GroupByKeyNode groupByKey);

    void visitIterParam(IterParam iterParam);

    void visitWithNode(WithNode withNode);

    void visitParameterizedWithNode(ParameterizedWithNode parameterizedWithNode);

    void visitOrderByNode(OrderByNode orderByNode);

    void visitOffsetNode(OffsetNode offsetNode);

    /**
     * Receives a content node. Only one of its five slots is expected to be set, and the node's
     * has methods tell which, so an implementation checks them before descending.
     */
    void visitAssignContentNode(AssignContentNode assignContentNode);

    void visitConditionalAssignContentNode(ConditionalAssignContentNode conditionalContentNode);

    void visitMultiConditionAssignContentNode(MultiConditionAssignContentNode multiConditionAssignContentNode);

    void visitExpressionNode(ExpressionNode expressionNode);

    /**
     * Receives the array itself; its items reach visitArrayItemNode only when the implementation
     * calls accept on each of them.
     */
    void visitArrayNode(ArrayNode arrayNode);

    void visitArrayItemNode(ArrayItemNode arrayItemNode);

    void visitBlockNode(BlockNode blockNode);

    /**
     * Receives a block assignment, whose content sits in a multi-condition node rather than
     * directly in an AssignContentNode.
     */
    void visitAssignNode(AssignNode assignNode);

    void visitVariableNode(AbstractVariableNode variableNode);

    void visitWithElNode(WithELNode withElNode);

    void visitBaseQueryElNode(BaseQueryELNode queryElNode);

    void visitHPathNodeWithPredicates(HPathNodeWithPredicates hpathNodeWithPredicates);

    /**
     * Takes expression-language nodes, which belong to a separate model from the query nodes;
     * AggVariableNode is one such node type.
     */
    void visitElNode(ELNode elNode);
}
