package org.talend.maplang.el.parser.model;

import java.util.List;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.CustomOpFunction.Kind;
import org.talend.maplang.el.parser.CustomOperators;

/**
 * Prints expression trees as source text that the parser reads back into an equal tree (see the
 * grammar in {@link org.talend.maplang.el.parser.internal.ExprGrammar}). Parentheses are added
 * where the tree needs them; calls of custom operator functions are printed in operator form
 * (<code>a in [1, 2]</code>), except the unary ones; EXTERNAL nodes are printed by the external
 * node printer, or by their image when there is none. The compact form is on one line; otherwise
 * the statements of blocks and the cases of switches go on their own lines, indented with the tab.
 */
public class DefaultELNodePrinter {

    /**
     * Precedence levels run from 0 (assignment, if, switch) up to PRIMARY, and a higher value
     * binds more tightly. Only the levels compared by name are constants.
     */
    private static final int NOT = 3;

    private static final int COMPARISON = 4;

    private static final int PRIMARY = 7;

    private final ExternalNodePrinter _externalNodePrinter;

    private final String _tab;

    private final boolean _compact;

    private CustomOperators _customOperators;

    public DefaultELNodePrinter(ExternalNodePrinter externalNodePrinter, String tab, boolean compact) {
        _externalNodePrinter = externalNodePrinter;
        // A null tab indents with nothing, so non-compact output still breaks lines but adds no
        // indentation.
        _tab = tab == null ? "" : tab;
        _compact = compact;
    }

    public void setCustomOperators(CustomOperators customOperators) {
        _customOperators = customOperators;
    }

    public String prettyPrint(ELNode node) {
        StringBuilder buf = new StringBuilder();
        print(buf, node);
        return buf.toString();
    }

    public void print(StringBuilder buf, ELNode node) {
        print(buf, node, 0);
    }

    private void print(StringBuilder buf, ELNode node, int level) {
        switch (node.getType()) {
        case ROOT:
            printStatements(buf, node.getChildren(), level);
            break;
        case CONDITION:
        case THEN:
        case ELSE:
        case DEFAULT:
            // These wrappers print their statements on one line with "; " in every mode. Only
            // blocks, the root and switches break lines.
            printList(buf, node.getChildren(), "; ", level);
            break;
        case BLOCK:
            buf.append('{');
            // In compact mode a block with statements a and b prints as "{ a; b }".
            newLine(buf, level + 1, " ");
            printStatements(buf, node.getChildren(), level + 1);
            newLine(buf, level, " ");
            buf.append('}');
            break;
        case ARRAY:
            buf.append('[');
            printList(buf, node.getChildren(), ", ", level);
            buf.append(']');
            break;
        case FUNCTION_CALL:
            printFunctionCall(buf, node, level);
            break;
        case NOT:
            buf.append("not ");
            printOperand(buf, node, node.getChild(0), false, level);
            break;
        case ASSIGN:
            print(buf, node.getChild(0), level);
            buf.append(" = ");
            print(buf, node.getChild(1), level);
            break;
        case IF_THEN_ELSE:
            printIfThenElse(buf, node, level);
            break;
        case SWITCH:
            buf.append("switch (");
            print(buf, node.getFirstChild(ELNodeType.CONDITION), level);
            buf.append(") {");
            for (ELNode child : node.getChildren(ELNodeType.CASE, ELNodeType.DEFAULT)) {
                newLine(buf, level + 1, " ");
                // A CASE child prints its own "case" keyword, so only a DEFAULT child needs its
                // keyword here.
                if (child.getType() == ELNodeType.DEFAULT) {
                    buf.append("default: ");
                }
                print(buf, child, level + 1);
            }
            newLine(buf, level, " ");
            buf.append('}');
            break;
        case CASE:
            buf.append("case ");
            print(buf, node.getChild(0), level);
            buf.append(": ");
            // Child 0 is the case value and child 1 holds the statements, which are listed without
            // braces.
            printList(buf, node.getChild(1).getChildren(), "; ", level);
            break;
        case EXTERNAL:
            if (_externalNodePrinter == null) {
                buf.append(node.getImage());
            } else if (_compact) {
                _externalNodePrinter.appendString(buf, node);
            } else {
                _externalNodePrinter.prettyPrint(buf, node, level);
            }
            break;
        default:
            // Children after the first are printed as right operands. A MINUS node with three
            // children prints as "a - b - c", while a MINUS node as the right operand of another
            // MINUS prints as "a - (b - c)".
            if (getPrecedence(node) < PRIMARY) {
                // binary operators, and AND and OR with one operand or more
                for (int i = 0; i < node.getNbrOfChildren(); i++) {
                    if (i > 0) {
                        buf.append(' ').append(getOperator(node.getType())).append(' ');
                    }
                    printOperand(buf, node, node.getChild(i), i > 0, level);
                }
            } else {
                // Anything else at PRIMARY level (literals, paths, variables and the like) is
                // printed from its image.
                printLiteral(buf, node);
            }
            break;
        }
    }

    /**
     * In compact mode each line break and its indentation become the given separator.
     */
    private void newLine(StringBuilder buf, int level, String compactSeparator) {
        if (_compact) {
            buf.append(compactSeparator);
        } else {
            buf.append('\n');
            for (int i = 0; i < level; i++) {
                buf.append(_tab);
            }
        }
    }

    private void printStatements(StringBuilder buf, List<ELNode> statements, int level) {
        for (int i = 0; i < statements.size(); i++) {
            if (i > 0) {
                // The ';' goes between statements, never after the last one.
                buf.append(';');
                newLine(buf, level, " ");
            }
            print(buf, statements.get(i), level);
        }
    }

    private void printList(StringBuilder buf, List<ELNode> nodes, String separator, int level) {
        for (int i = 0; i < nodes.size(); i++) {
            if (i > 0) {
                buf.append(separator);
            }
            print(buf, nodes.get(i), level);
        }
    }

    /**
     * Literals, paths and variables: the image, with the suffix of the numeric type where the image
     * alone would read as another type.
     */
    private static void printLiteral(StringBuilder buf, ELNode node) {
        String image = node.getImage();
        if (node.getType() == ELNodeType.NULL_LITERAL) {
            buf.append("null");
            return;
        }
        buf.append(image);
        // No suffix is added when the image does not end with a digit, so an image such as "12L"
        // is not suffixed twice.
        if (image == null || image.isEmpty() || !Character.isDigit(image.charAt(image.length() - 1))) {
            return;
        }
        // Only the type decides the suffix. A LONG_LITERAL "12" prints "12L", a DECIMAL_LITERAL
        // "12" prints "12B", and an INTEGER_LITERAL "12" stays "12".
        switch (node.getType()) {
        case LONG_LITERAL:
            buf.append('L');
            break;
        case FLOAT_LITERAL:
            buf.append('F');
            break;
        case DOUBLE_LITERAL:
            // A point or an exponent already makes the image read as a double: "1.5" stays, while
            // "15" becomes "15D".
            if (image.indexOf('.') < 0 && image.indexOf('e') < 0 && image.indexOf('E') < 0) {
                buf.append('D');
            }
            break;
        case DECIMAL_LITERAL:
            buf.append('B');
            break;
        default:
            break;
        }
    }

    /**
     * A binary custom operator call whose name is the function's own is printed in operator form.
     */
    private CustomOpFunction getOperatorFunction(ELNode node) {
        // The lookup is by image. A function found under a name other than its own is printed as
        // an ordinary call.
        CustomOpFunction function = _customOperators == null ? null : _customOperators.getFunction(node.getImage());
        if (function == null || !function.getName().equals(node.getImage())) {
            return null;
        }
        int nbrOfArgs = node.getNbrOfChildren();
        // Unary functions, and binary ones called with another number of arguments, print as
        // ordinary calls.
        boolean binary = function.getKind() == Kind.BINARY && nbrOfArgs == 2
                || function.getKind() == Kind.BINARY_TERNARY && (nbrOfArgs == 2 || nbrOfArgs == 3);
        return binary ? function : null;
    }

    private void printFunctionCall(StringBuilder buf, ELNode node, int level) {
        CustomOpFunction function = getOperatorFunction(node);
        if (function == null) {
            buf.append(node.getImage()).append('(');
            printList(buf, node.getChildren(), ", ", level);
            buf.append(')');
            return;
        }
        for (int i = 0; i < node.getNbrOfChildren(); i++) {
            if (i > 0) {
                // The operator before argument i is the function's operator i-1. With three
                // arguments this prints "a op0 b op1 c".
                buf.append(' ').append(function.getOperator(i - 1)).append(' ');
            }
            // Every argument, the first too, counts as a right operand. So "(a < b) in [1]" keeps
            // its parentheses, while "a + b in [1]" needs none.
            printOperand(buf, node, node.getChild(i), true, level);
        }
    }

    /**
     * The else-if chain of the node is printed as "else if". A branch that is an if, or that ends
     * with an if without else, is put between parentheses, so that a following else stays with this
     * if and an else branch is not read as an else-if.
     */
    private void printIfThenElse(StringBuilder buf, ELNode node, int level) {
        List<ELNode> conditions = node.getChildren(ELNodeType.CONDITION);
        List<ELNode> branches = node.getChildren(ELNodeType.THEN);
        for (int i = 0; i < conditions.size(); i++) {
            // Expects one THEN for each CONDITION, in the same order; the THEN at index i is
            // printed after the CONDITION at index i.
            buf.append(i == 0 ? "if (" : " else if (");
            print(buf, conditions.get(i), level);
            buf.append(") ");
            printBranch(buf, branches.get(i), level);
        }
        ELNode elseNode = node.getFirstChild(ELNodeType.ELSE);
        if (elseNode != null) {
            buf.append(" else ");
            printBranch(buf, elseNode, level);
        }
    }

    private void printBranch(StringBuilder buf, ELNode branch, int level) {
        ELNode statement = branch.getFirstChild();
        // Example: a THEN that is "if (b) x" under an if with else y prints as "if (a) (if (b) x)
        // else y", so the else is not read as belonging to the inner if.
        boolean parens = statement != null
                && (statement.getType() == ELNodeType.IF_THEN_ELSE || endsWithIfWithoutElse(statement));
        if (parens) {
            buf.append('(');
        }
        print(buf, branch, level);
        if (parens) {
            buf.append(')');
        }
    }

    private static boolean endsWithIfWithoutElse(ELNode node) {
        // An assignment ends with its value: "x = if (a) b" ends with an if without else.
        if (node.getType() == ELNodeType.ASSIGN) {
            return endsWithIfWithoutElse(node.getChild(1));
        }
        if (node.getType() == ELNodeType.IF_THEN_ELSE) {
            ELNode elseNode = node.getFirstChild(ELNodeType.ELSE);
            // An else-if chain whose last if has no else also counts, because the else branch's
            // first statement is checked again.
            return elseNode == null || endsWithIfWithoutElse(elseNode.getChild(0));
        }
        return false;
    }

    /**
     * An operand gets parentheses when it binds less tightly than its operator, or as tightly when
     * it is a right operand, an operand of a comparison (or of an operator of the same strength) or
     * of AND or OR, so that the tree read back is the same.
     */
    private void printOperand(StringBuilder buf, ELNode operator, ELNode operand, boolean right, int level) {
        int operatorPrecedence = getPrecedence(operator);
        int operandPrecedence = getPrecedence(operand);
        // Examples: "(a + b) * c" for lower precedence, "(a == b) == c" and "(a and b) and c" for
        // the same precedence on the left. NOT is excluded, so "not not a" gets no parentheses.
        boolean parens = operandPrecedence < operatorPrecedence
                || operandPrecedence == operatorPrecedence && operatorPrecedence != NOT
                        && (right || operatorPrecedence <= COMPARISON);
        if (parens) {
            buf.append('(');
        }
        print(buf, operand, level);
        if (parens) {
            buf.append(')');
        }
    }

    private int getPrecedence(ELNode node) {
        switch (node.getType()) {
        case ASSIGN:
        case IF_THEN_ELSE:
        case SWITCH:
            return 0;
        case OR:
            return 1;
        case AND:
            return 2;
        case NOT:
            return NOT;
        case EQUAL:
        case NOT_EQUAL:
        case LOWER:
        case LOWER_OR_EQUAL:
        case GREATER:
        case GREATER_OR_EQUAL:
            return COMPARISON;
        case PLUS:
        case MINUS:
            return 5;
        case MULTIPLY:
        case DIVIDE:
        case MODULO:
            return 6;
        case FUNCTION_CALL:
            // A custom operator call in operator form binds like a comparison: "a + b" inside it
            // needs no parentheses, but a comparison does.
            return getOperatorFunction(node) != null ? COMPARISON : PRIMARY;
        default:
            return PRIMARY;
        }
    }

    private static String getOperator(ELNodeType type) {
        switch (type) {
        case EQUAL:
            return "==";
        case NOT_EQUAL:
            return "!=";
        case LOWER:
            return "<";
        case LOWER_OR_EQUAL:
            return "<=";
        case GREATER:
            return ">";
        case GREATER_OR_EQUAL:
            return ">=";
        case PLUS:
            return "+";
        case MINUS:
            return "-";
        case MULTIPLY:
            return "*";
        case DIVIDE:
            return "/";
        case MODULO:
            return "%";
        case AND:
            return "and";
        default:
            // Within print, OR is the only type that reaches this default.
            return "or";
        }
    }
}
