package org.talend.maplang.el.parser.model;

/**
 * Visitor that tells whether some node of the tree matches: false by default, merged with OR.
 * Every node is visited, even once a match is found.
 */
public class BaseBooleanExprModelVisitor extends BaseExprModelVisitor<Boolean> {

    public BaseBooleanExprModelVisitor() {
        super();
    }

    public BaseBooleanExprModelVisitor(ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
        super(conditionalExprVisitPolicy);
    }

    @Override
    protected Boolean getDefaultValue() {
        return false;
    }

    @Override
    protected Boolean mergeValues(Boolean value1, Boolean value2) {
        return value1 || value2;
    }
}
