/*
 * Holds one content of a query in five optional slots: expression, block, array, sub-query and
 * multi-condition content, each with its own has, get and set methods. The setters do not clear
 * the other slots, so keeping exactly one set is up to the caller. Through QueryContext the
 * sub-query slot is also reached as the query node, so code working on any query context reads and
 * writes it. Equality compares all five slots, and printing shows the first slot that is set.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.mql.parser.MqlNodeVisitor;
import org.talend.maplang.mql.parser.model.internal.QueryContext;

/**
 * A content: exactly one of an expression, a block <code>{ ... }</code>, an array
 * <code>[ ... ]</code>, a sub-query or a conditional content.
 */
public class AssignContentNode extends AbstractMqlNode implements QueryContext {

    private ExpressionNode expressionNode;

    private BlockNode blockNode;

    private ArrayNode arrayNode;

    private QueryNode subQueryNode;

    private MultiConditionAssignContentNode multiCondAssignContentNode;

    public boolean hasExpressionNode() {
        return expressionNode != null;
    }

    public ExpressionNode getExpressionNode() {
        return expressionNode;
    }

    public void setExpressionNode(ExpressionNode expressionNode) {
        this.expressionNode = expressionNode;
    }

    public boolean hasBlockNode() {
        return blockNode != null;
    }

    public BlockNode getBlockNode() {
        return blockNode;
    }

    public void setBlockNode(BlockNode blockNode) {
        this.blockNode = blockNode;
    }

    public boolean hasArrayNode() {
        return arrayNode != null;
    }

    public ArrayNode getArrayNode() {
        return arrayNode;
    }

    public void setArrayNode(ArrayNode arrayNode) {
        this.arrayNode = arrayNode;
    }

    public boolean hasSubQueryNode() {
        return subQueryNode != null;
    }

    public QueryNode getSubQueryNode() {
        return subQueryNode;
    }

    public void setSubQueryNode(QueryNode subQueryNode) {
        this.subQueryNode = subQueryNode;
    }

    /**
     * QueryContext's query node is the sub-query slot, so this is the same as setSubQueryNode.
     */
    @Override
    public void setQueryNode(QueryNode queryNode) {
        setSubQueryNode(queryNode);
    }

    @Override
    public boolean hasQueryNode() {
        return hasSubQueryNode();
    }

    @Override
    public QueryNode getQueryNode() {
        return getSubQueryNode();
    }

    public boolean hasMultiConditionAssignContentNode() {
        return multiCondAssignContentNode != null;
    }

    public MultiConditionAssignContentNode getMultiCondAssignContentNode() {
        return multiCondAssignContentNode;
    }

    public void setMultiCondAssignContentNode(MultiConditionAssignContentNode multiCondAssignContentNode) {
        this.multiCondAssignContentNode = multiCondAssignContentNode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(expressionNode, blockNode, arrayNode, subQueryNode, multiCondAssignContentNode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AssignContentNode other = (AssignContentNode) obj;
        // Range and annotations are left out, so two contents parsed at different places compare
        // equal when their slots do.
        return Objects.equals(expressionNode, other.expressionNode) && Objects.equals(blockNode, other.blockNode)
                && Objects.equals(arrayNode, other.arrayNode) && Objects.equals(subQueryNode, other.subQueryNode)
                && Objects.equals(multiCondAssignContentNode, other.multiCondAssignContentNode);
    }

    /**
     * @return the content alone
     */
    protected Object getContent() {
        // Slots are tried in a fixed order: expression, block, array, sub-query, then
        // multi-condition. If several were set, only the first found is returned, and null when
        // none is.
        return expressionNode != null ? expressionNode
                : blockNode != null ? blockNode
                        : arrayNode != null ? arrayNode : subQueryNode != null ? subQueryNode : multiCondAssignContentNode;
    }

    @Override
    public String toString() {
        // Shows the single content, or "null" when nothing is set.
        return String.valueOf(getContent());
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        // Only dispatches; the visitor reaches the set slot itself.
        visitor.visitAssignContentNode(this);
    }
}
