/*
 * Extends the default evaluation visitor in two ways. Assignments to plain variables are copied
 * into the variable map shared with the interpreter, so they are readable after eval. Addition
 * operands that are string literals holding numbers are replaced by numeric literals before
 * standard addition runs.
 */
package org.talend.transform.io.expr;

import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprEvalVisitorImpl;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class ReaderExprEvalVisitor extends ExprEvalVisitorImpl {

    private final Map<String, Object> _variables;

    public ReaderExprEvalVisitor(ExprLangContext context, Map<String, Object> variables) {
        super(context);
        _variables = variables;
    }

    @Override
    public ExprValue visitAssignment(ELNode assignNode) {
        ExprValue ev = super.visitAssignment(assignNode);

        ELNode assignee = assignNode.getChild(0);
        if (assignee != null && assignee.getType().equals(ELNodeType.VARIABLE)) {
            // Only VARIABLE assignees are recorded, and the raw value of the result is stored, not
            // the ExprValue.
            _variables.put(assignee.getImage(), ev.getValue());
        }
        return ev;
    }

    @Override
    public ExprValue visitAddOp(ELNode addOpNode) {
        // allow "4+'5'"
        switchStringToNumeric(addOpNode, 0);
        // Both operands are checked; index 1 is skipped when the node has a single child.
        switchStringToNumeric(addOpNode, 1);
        return super.visitAddOp(addOpNode);
    }

    private void switchStringToNumeric(ELNode addOpNode, int index) {
        if (addOpNode.getChildren().size() > index) {
            ELNode operand = addOpNode.getChild(index);
            // The replacement is made in the node's own children list, so the parsed tree itself
            // is changed.
            addOpNode.getChildren().set(index, toNumericType(operand));
        }

    }

    private ELNode toNumericType(ELNode op) {
        if (op.getType() == ELNodeType.STRING_LITERAL) {
            String value = unquote(op.getImage());
            try {
                Double d = Double.valueOf(value);
                // Whole numbers become integer literals: '5' and '5.0' give 5, '2.5' gives 2.5,
                // 'abc' is left as a string. Values past the int range clamp to Integer.MAX_VALUE
                // or MIN_VALUE through intValue, so '3e10' gives 2147483647.
                if (d % 1 == 0) {
                    Integer i = d.intValue();
                    return new ELNode(ELNodeType.INTEGER_LITERAL, i.toString());
                } else {
                    return new ELNode(ELNodeType.DOUBLE_LITERAL, d.toString());
                }
            } catch (NumberFormatException e) {
                return op;
            }
        }
        return op;
    }

    private String unquote(String s) {
        // Strips one pair of single quotes only when both ends carry one and the length exceeds 1;
        // a lone "'" is returned as is.
        if (s.startsWith("'") && (s.length() > 1) && (s.endsWith("'"))) {
            return s.substring(1, s.length()-1);
        }
        else {
            return s;
        }
    }
}
