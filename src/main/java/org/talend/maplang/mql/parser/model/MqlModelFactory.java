/*
 * Abstracts the creation of every node of the query model so the parser does not depend on
 * concrete classes. Clause nodes that wrap an expression, and the index variable, receive their
 * defining value at creation. The other nodes are created empty, and the caller fills them through
 * setters. DefaultMqlModelFactory returns the plain classes of this package, and another
 * implementation can return subclasses in their place.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * Creates the nodes of the query model, so that a host can use its own node classes.
 */
public interface MqlModelFactory {

    ScriptNode createScriptNode(DslContent dslContent);

    /**
     * root is true for the outermost query of a script and false for nested ones.
     */
    QueryNode createQueryNode(boolean root);

    SelectNode createSelectNode();

    FromNode createFromNode();

    UnnestNode createUnnestNode();

    JoinNode createJoinNode();

    IterParam createIterParam();

    /**
     * The name of the INDEX variable; an optional start value is attached later as the node's ROOT
     * expression.
     */
    IndexVariableNode createIndexVariableNode(String indexVariable);

    RecursionNode createRecursionNode();

    WhereNode createWhereNode(ELNode elNode);

    JoinConditionNode createJoinConditionNode(ELNode elNode);

    GroupByNode createGroupByNode();

    GroupByKeyNode createGroupByKeyNode();

    HavingNode createHavingNode(ELNode elNode);

    /**
     * reversed is true for a descending ORDER BY key.
     */
    OrderByNode createOrderByNode(ELNode elNode, boolean reversed);

    OffsetNode createOffsetNode(ELNode elNode);

    LimitNode createLimitNode(ELNode elNode);

    LetNode createLetNode();

    SetNode createSetNode();

    WithNode createWithNode();

    ParameterizedWithNode createParameterizedWithNode();

    MultiConditionAssignContentNode createMultiConditionAssignContentNode();

    ConditionalAssignContentNode createConditionalAssignContentNode();

    AssignContentNode createAssignContentNode();

    ExpressionNode createExpressionNode(ELNode elNode);

    BlockNode createBlockNode();

    AssignNode createAssignNode();

    AssignAllNode createAssignAllNode();

    ArrayNode createArrayNode();

    ArrayItemNode createArrayItemNode();

    MqlAnnotationNode createAnnotationNode();

    MqlAnnotationParamNode createAnnotationParamNode();
}
