/*
 * Implements MqlModelFactory by calling the matching constructor once per request. Each call
 * returns a fresh node and keeps no state or cache, so a single factory instance can be shared.
 * Arguments pass unchanged to the constructors: the DSL content for the script node, the root flag
 * for queries, the index variable name, the expression of clause nodes (WHERE, ON, HAVING, ORDER
 * BY, OFFSET, LIMIT, content expressions), and the reversed flag of ORDER BY. Every other node is
 * built empty, and the parser fills it afterwards through its setters or add methods. The
 * annotation nodes come from the annotations subpackage but are created here like the rest. A host
 * that needs its own node classes overrides single methods and keeps these defaults for the
 * others.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * Creates the node classes of this package.
 */
public class DefaultMqlModelFactory implements MqlModelFactory {

    @Override
    public ScriptNode createScriptNode(DslContent dslContent) {
        return new ScriptNode(dslContent);
    }

    @Override
    public QueryNode createQueryNode(boolean root) {
        // The root flag goes into the node unchanged and marks the outermost query, as opposed to
        // a nested one.
        return new QueryNode(root);
    }

    @Override
    public SelectNode createSelectNode() {
        return new SelectNode();
    }

    @Override
    public FromNode createFromNode() {
        return new FromNode();
    }

    @Override
    public UnnestNode createUnnestNode() {
        return new UnnestNode();
    }

    @Override
    public JoinNode createJoinNode() {
        return new JoinNode();
    }

    @Override
    public IterParam createIterParam() {
        // The parameter is built empty. Its source, path, alias and next link are set afterwards,
        // and a multi-source iteration needs one call per source.
        return new IterParam();
    }

    @Override
    public IndexVariableNode createIndexVariableNode(String indexVariable) {
        // The start value is not taken here; it is set later as the node's expression.
        return new IndexVariableNode(indexVariable);
    }

    @Override
    public RecursionNode createRecursionNode() {
        return new RecursionNode();
    }

    @Override
    public WhereNode createWhereNode(ELNode elNode) {
        return new WhereNode(elNode);
    }

    @Override
    public JoinConditionNode createJoinConditionNode(ELNode elNode) {
        return new JoinConditionNode(elNode);
    }

    @Override
    public GroupByNode createGroupByNode() {
        return new GroupByNode();
    }

    @Override
    public GroupByKeyNode createGroupByKeyNode() {
        return new GroupByKeyNode();
    }

    @Override
    public HavingNode createHavingNode(ELNode elNode) {
        return new HavingNode(elNode);
    }

    @Override
    public OrderByNode createOrderByNode(ELNode elNode, boolean reversed) {
        // reversed is true for a descending key; the exporter prints such a key with DESC.
        return new OrderByNode(elNode, reversed);
    }

    @Override
    public OffsetNode createOffsetNode(ELNode elNode) {
        return new OffsetNode(elNode);
    }

    @Override
    public LimitNode createLimitNode(ELNode elNode) {
        return new LimitNode(elNode);
    }

    @Override
    public LetNode createLetNode() {
        return new LetNode();
    }

    @Override
    public SetNode createSetNode() {
        return new SetNode();
    }

    @Override
    public WithNode createWithNode() {
        return new WithNode();
    }

    @Override
    public ParameterizedWithNode createParameterizedWithNode() {
        return new ParameterizedWithNode();
    }

    @Override
    public MultiConditionAssignContentNode createMultiConditionAssignContentNode() {
        return new MultiConditionAssignContentNode();
    }

    @Override
    public ConditionalAssignContentNode createConditionalAssignContentNode() {
        return new ConditionalAssignContentNode();
    }

    @Override
    public AssignContentNode createAssignContentNode() {
        // The default content, used when no condition holds or when there is no IF at all.
        return new AssignContentNode();
    }

    @Override
    public ExpressionNode createExpressionNode(ELNode elNode) {
        return new ExpressionNode(elNode);
    }

    @Override
    public BlockNode createBlockNode() {
        return new BlockNode();
    }

    @Override
    public AssignNode createAssignNode() {
        return new AssignNode();
    }

    @Override
    public AssignAllNode createAssignAllNode() {
        return new AssignAllNode();
    }

    @Override
    public ArrayNode createArrayNode() {
        return new ArrayNode();
    }

    @Override
    public ArrayItemNode createArrayItemNode() {
        return new ArrayItemNode();
    }

    @Override
    public MqlAnnotationNode createAnnotationNode() {
        return new MqlAnnotationNode();
    }

    @Override
    public MqlAnnotationParamNode createAnnotationParamNode() {
        return new MqlAnnotationParamNode();
    }
}
