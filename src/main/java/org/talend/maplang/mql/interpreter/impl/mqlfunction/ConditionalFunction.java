/*
 * Picks and applies one branch for the input. Conditions are tested in order, and the first true
 * one selects the child at the same index, so later conditions are not evaluated. A child beyond
 * the last condition is the default branch. Conditions are added through addConditionNode and must
 * line up with the children by index.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * IF c1 THEN content1 ELSE IF c2 THEN content2 ... ELSE default: child i is the content of
 * condition i, and the default content, when there is one, is the last child. Without a true
 * condition and without default, the result is missing.
 */
public class ConditionalFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * Condition i belongs to child i; there are as many children as conditions, or one more when
     * there is a default.
     */
    private List<ELNode> conditionNodes = new ArrayList<>();

    public ConditionalFunction() {
    }

    public void addConditionNode(ELNode conditionNode) {
        conditionNodes.add(conditionNode);
    }

    public List<ELNode> getConditionNodes() {
        return conditionNodes;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        for (int i = 0; i < conditionNodes.size(); i++) {
            // Each condition is evaluated in a fresh context built on the same input.
            if (getContext().evalExprAsBoolean(conditionNodes.get(i), new ExprEvalContext(input))) {
                return getChildAsSingleFunction(i).apply(input);
            }
        }
        // Example: with 2 conditions and 3 children, the third child is the default; with 2
        // children there is none.
        if (getChildrenSize() > conditionNodes.size()) {
            return asSingleFunction(getLastChild()).apply(input);
        }
        return missingDatum();
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitConditional(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        func("conditional", buf);
        for (int i = 0; i < getChildrenSize(); i++) {
            if (i > 0) {
                comma(buf);
            }
            // Children paired with a condition are printed after "if(" and their condition; the
            // default child is printed after "else.".
            if (i < conditionNodes.size()) {
                buf.append("if(");
                arg(buf, conditionNodes.get(i));
                closeAnd(buf);
            } else {
                buf.append("else.");
            }
            getChild(i).print(buf);
        }
        close(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        ConditionalFunction copy = new ConditionalFunction();
        for (ELNode conditionNode : conditionNodes) {
            copy.addConditionNode(copy(conditionNode));
        }
        return copy;
    }
}
