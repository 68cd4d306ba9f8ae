package org.talend.maplang.el.parser.model;

import org.talend.maplang.el.parser.DslContent;

/**
 * Visitor that walks the whole tree: every visit method folds {@link #mergeValues(Object, Object)}
 * over the values of the node's children, starting from {@link #getDefaultValue()}, so a leaf
 * gives the default value. Subclasses override the visit methods of the nodes they look for and
 * call the super method to go on into the children.
 */
public class BaseExprModelVisitor<T> implements ExprModelVisitor<T> {

    /**
     * Which parts of the conditional expressions (if and switch) are visited.
     */
    public enum ConditionalExprVisitPolicy {
        /** conditions and branches */
        ALL,
        /** the conditions only: the if conditions, the switch value and the case values */
        CONDITIONS_ONLY
    }

    private final ConditionalExprVisitPolicy _conditionalExprVisitPolicy;

    /**
     * Set through setDslContent, not the constructor; it is null until then.
     */
    private DslContent _dslContent;

    /**
     * Visits conditions and branches.
     */
    public BaseExprModelVisitor() {
        this(ConditionalExprVisitPolicy.ALL);
    }

    public BaseExprModelVisitor(ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
        _conditionalExprVisitPolicy = conditionalExprVisitPolicy;
    }

    @Override
    public void setDslContent(DslContent dslContent) {
        _dslContent = dslContent;
    }

    protected DslContent getDslContent() {
        return _dslContent;
    }

    /**
     * The value of a node without children; null here.
     */
    protected T getDefaultValue() {
        return null;
    }

    /**
     * Combines the value gathered so far with the value of the next child; here the last non-null
     * value wins.
     */
    protected T mergeValues(T value1, T value2) {
        // Example: children giving "a", null and "b" merge to "b"; children that all give null
        // leave the default, null.
        return value2 != null ? value2 : value1;
    }

    /**
     * The live children list is iterated, so adding children to a node while it is visited can
     * throw ConcurrentModificationException.
     */
    protected T visitChildren(ELNode node) {
        T result = getDefaultValue();
        for (ELNode child : node.getChildren()) {
            result = mergeValues(result, child.accept(this));
        }
        return result;
    }

    @Override
    public T visitRoot(ELNode rootNode) {
        return visitChildren(rootNode);
    }

    @Override
    public T visitBlock(ELNode blockNode) {
        return visitChildren(blockNode);
    }

    @Override
    public T visitLiteral(ELNode literalNode) {
        return visitChildren(literalNode);
    }

    @Override
    public T visitArray(ELNode arrayNode) {
        return visitChildren(arrayNode);
    }

    @Override
    public T visitCompOp(ELNode compOpNode) {
        return visitChildren(compOpNode);
    }

    @Override
    public T visitAddOp(ELNode addOpNode) {
        return visitChildren(addOpNode);
    }

    @Override
    public T visitMultOp(ELNode multOpNode) {
        return visitChildren(multOpNode);
    }

    @Override
    public T visitLogicalOp(ELNode logicalOpNode) {
        return visitChildren(logicalOpNode);
    }

    @Override
    public T visitNot(ELNode notNode) {
        return visitChildren(notNode);
    }

    @Override
    public T visitHPath(ELNode hPathNode) {
        return visitChildren(hPathNode);
    }

    @Override
    public T visitVariable(ELNode variableNode) {
        return visitChildren(variableNode);
    }

    @Override
    public T visitFunctionCall(ELNode functionNode) {
        return visitChildren(functionNode);
    }

    @Override
    public T visitAssignment(ELNode assignNode) {
        return visitChildren(assignNode);
    }

    /**
     * With CONDITIONS_ONLY, the THEN and ELSE branches are not visited.
     */
    @Override
    public T visitIfThenElse(ELNode ifThenElseNode) {
        if (_conditionalExprVisitPolicy == ConditionalExprVisitPolicy.ALL) {
            return visitChildren(ifThenElseNode);
        }
        T result = getDefaultValue();
        // Each CONDITION is visited as a block, so all of its statements are merged; THEN and ELSE
        // children are skipped.
        for (ELNode condition : ifThenElseNode.getChildren(ELNodeType.CONDITION)) {
            result = mergeValues(result, condition.accept(this));
        }
        return result;
    }

    /**
     * With CONDITIONS_ONLY, only the switch value and the case values are visited, not the case
     * blocks nor the default branch.
     */
    @Override
    public T visitSwitchCases(ELNode switchNode) {
        if (_conditionalExprVisitPolicy == ConditionalExprVisitPolicy.ALL) {
            return visitChildren(switchNode);
        }
        T result = getDefaultValue();
        for (ELNode child : switchNode.getChildren(ELNodeType.CONDITION, ELNodeType.CASE)) {
            // A CASE holds its value as child 0 and its statements after it, so only the value is
            // visited. The switch's own CONDITION is visited whole.
            ELNode condition = child.getType() == ELNodeType.CASE ? child.getChild(0) : child;
            result = mergeValues(result, condition.accept(this));
        }
        return result;
    }

    @Override
    public T visitExternal(ELNode externalNode) {
        return visitChildren(externalNode);
    }
}
