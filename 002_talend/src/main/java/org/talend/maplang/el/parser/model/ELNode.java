package org.talend.maplang.el.parser.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;

/**
 * Node of an expression tree: a type, an image (literal lexeme, operator, path, variable or
 * function name), children, a source range and tags. Only a ROOT node built from a
 * {@link DslContent} carries the content. Two nodes are equal when they have the same class, type,
 * image and children; ranges and tags are not compared.
 */
public class ELNode {

    /** precedence of the comparison operators, for printing */
    private static final int COMPARISON = 4;

    /** precedence of the nodes that never need parentheses, for printing */
    private static final int PRIMARY = 7;

    private final ELNodeType _type;

    private final String _image;

    private final DslContent _dslContent;

    private final List<ELNode> _children = new ArrayList<>();

    private ELNode _parent;

    private Range _range;

    private Set<String> _tags;

    /**
     * An empty ROOT node.
     */
    public ELNode() {
        this(ELNodeType.ROOT, null, null);
    }

    /**
     * A ROOT node for the given text.
     */
    public ELNode(DslContent dslContent) {
        this(ELNodeType.ROOT, null, dslContent);
    }

    public ELNode(ELNodeType type) {
        this(type, null, null);
    }

    public ELNode(ELNodeType type, String image) {
        this(type, image, null);
    }

    private ELNode(ELNodeType type, String image, DslContent dslContent) {
        _type = type;
        _image = image;
        _dslContent = dslContent;
    }

    /**
     * Calls the visitor method of this node's type. CONDITION, THEN, ELSE, DEFAULT and CASE go to
     * visitBlock.
     */
    public <T> T accept(ExprModelVisitor<T> visitor) {
        switch (_type) {
        case ROOT:
            return visitor.visitRoot(this);
        case BLOCK:
        case CONDITION:
        case THEN:
        case ELSE:
        case DEFAULT:
        case CASE:
            return visitor.visitBlock(this);
        case INTEGER_LITERAL:
        case LONG_LITERAL:
        case DECIMAL_LITERAL:
        case FLOAT_LITERAL:
        case DOUBLE_LITERAL:
        case STRING_LITERAL:
        case BOOLEAN_LITERAL:
        case NULL_LITERAL:
        case BYTES_LITERAL:
            return visitor.visitLiteral(this);
        case ARRAY:
            return visitor.visitArray(this);
        case EQUAL:
        case NOT_EQUAL:
        case LOWER:
        case LOWER_OR_EQUAL:
        case GREATER:
        case GREATER_OR_EQUAL:
            return visitor.visitCompOp(this);
        case PLUS:
        case MINUS:
            return visitor.visitAddOp(this);
        case MULTIPLY:
        case DIVIDE:
        case MODULO:
            return visitor.visitMultOp(this);
        case AND:
        case OR:
            return visitor.visitLogicalOp(this);
        case NOT:
            return visitor.visitNot(this);
        case HPATH:
            return visitor.visitHPath(this);
        case VARIABLE:
            return visitor.visitVariable(this);
        case FUNCTION_CALL:
            return visitor.visitFunctionCall(this);
        case ASSIGN:
            return visitor.visitAssignment(this);
        case IF_THEN_ELSE:
            return visitor.visitIfThenElse(this);
        case SWITCH:
            return visitor.visitSwitchCases(this);
        case EXTERNAL:
        default:
            return visitor.visitExternal(this);
        }
    }

    public ELNodeType getType() {
        return _type;
    }

    public String getImage() {
        return _image;
    }

    /**
     * The content this node was built with (a ROOT node), not the one of its ancestors.
     */
    public DslContent getDslContent() {
        return _dslContent;
    }

    public ELNode getParent() {
        return _parent;
    }

    public void addChild(ELNode child) {
        _children.add(child);
        child._parent = this;
    }

    public ELNode getChild(int index) {
        return _children.get(index);
    }

    /**
     * The children list itself: changes to it change this node.
     */
    public List<ELNode> getChildren() {
        return _children;
    }

    /**
     * @return a new list of the children of the given types, in order
     */
    public List<ELNode> getChildren(ELNodeType... types) {
        List<ELNode> children = new ArrayList<>();
        for (ELNode child : _children) {
            if (ELNodeType.isOneOfType(child.getType(), types)) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * @return the first child, or null when there is none
     */
    public ELNode getFirstChild() {
        return _children.isEmpty() ? null : _children.get(0);
    }

    /**
     * @return the first child of one of the given types, or null when there is none
     */
    public ELNode getFirstChild(ELNodeType... types) {
        for (ELNode child : _children) {
            if (ELNodeType.isOneOfType(child.getType(), types)) {
                return child;
            }
        }
        return null;
    }

    public int getNbrOfChildren() {
        return _children.size();
    }

    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    public boolean hasSingleChild() {
        return _children.size() == 1;
    }

    public Range getRange() {
        return _range;
    }

    public boolean hasRange() {
        return getRange() != null;
    }

    public void setRange(Range range) {
        _range = range;
    }

    /**
     * Lines and columns are 1-based; the end is included.
     */
    public void setRange(int beginLine, int beginColumn, int endLine, int endColumn) {
        setRange(new Range(new Location(beginLine, beginColumn), new Location(endLine, endColumn)));
    }

    /**
     * @return the range covering this node and all its descendants, or null when none has a range
     */
    public Range getFullRange() {
        Location[] bounds = new Location[2];
        collectBounds(this, bounds);
        return bounds[0] == null ? null : new Range(bounds[0], bounds[1]);
    }

    private static void collectBounds(ELNode node, Location[] bounds) {
        Range range = node.getRange();
        if (range != null) {
            if (bounds[0] == null || range.getBeginLocation().compareTo(bounds[0]) < 0) {
                bounds[0] = range.getBeginLocation();
            }
            if (bounds[1] == null || range.getEndLocation().compareTo(bounds[1]) > 0) {
                bounds[1] = range.getEndLocation();
            }
        }
        for (ELNode child : node._children) {
            collectBounds(child, bounds);
        }
    }

    /**
     * @return the range of this node, or else the first range found among its descendants (depth
     *         first, in child order), or null
     */
    public Range getFirstValidRange() {
        Range range = getRange();
        if (range != null) {
            return range;
        }
        for (ELNode child : _children) {
            range = child.getFirstValidRange();
            if (range != null) {
                return range;
            }
        }
        return null;
    }

    public void addTag(String tag) {
        if (_tags == null) {
            _tags = new LinkedHashSet<>();
        }
        _tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return _tags != null && _tags.contains(tag);
    }

    /**
     * @return true when this node has all the given tags
     */
    public boolean hasTags(String... tags) {
        for (String tag : tags) {
            if (!hasTag(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deep copy: {@link #selfCopy()} gives the new node, then the range, the tags and the copies of
     * the children are added to it.
     */
    public ELNode copy() {
        ELNode copy = selfCopy();
        if (_range != null) {
            copy._range = _range.copy();
        }
        if (_tags != null) {
            copy._tags = new LinkedHashSet<>(_tags);
        }
        for (ELNode child : _children) {
            copy.addChild(child.copy());
        }
        return copy;
    }

    /**
     * Creates the copy of this node alone, without children, range or tags. Subclasses return their
     * own class, with their own fields.
     */
    protected ELNode selfCopy() {
        return new ELNode(_type, _image, _dslContent);
    }

    /**
     * Gives the source form of the expression, on one line. EXTERNAL nodes are printed by the given
     * printer, or by their image when it is null.
     */
    public String toString(ExternalNodePrinter externalNodePrinter) {
        StringBuilder buf = new StringBuilder();
        print(buf, this, externalNodePrinter);
        return buf.toString();
    }

    private static void print(StringBuilder buf, ELNode node, ExternalNodePrinter printer) {
        switch (node.getType()) {
        case ROOT:
        case CONDITION:
        case THEN:
        case ELSE:
        case DEFAULT:
            printList(buf, node.getChildren(), "; ", printer);
            break;
        case BLOCK:
            buf.append("{ ");
            printList(buf, node.getChildren(), "; ", printer);
            buf.append(" }");
            break;
        case ARRAY:
            buf.append('[');
            printList(buf, node.getChildren(), ", ", printer);
            buf.append(']');
            break;
        case FUNCTION_CALL:
            buf.append(node.getImage()).append('(');
            printList(buf, node.getChildren(), ", ", printer);
            buf.append(')');
            break;
        case NOT:
            buf.append(getOperator(node)).append(' ');
            printOperand(buf, node, node.getChild(0), false, printer);
            break;
        case ASSIGN:
            print(buf, node.getChild(0), printer);
            buf.append(' ').append(getOperator(node)).append(' ');
            print(buf, node.getChild(1), printer);
            break;
        case IF_THEN_ELSE:
            printIfThenElse(buf, node, printer);
            break;
        case SWITCH:
            buf.append("switch (");
            print(buf, node.getFirstChild(ELNodeType.CONDITION), printer);
            buf.append(") {");
            for (ELNode child : node.getChildren(ELNodeType.CASE, ELNodeType.DEFAULT)) {
                buf.append(' ');
                if (child.getType() == ELNodeType.DEFAULT) {
                    buf.append("default: ");
                }
                print(buf, child, printer);
            }
            buf.append(" }");
            break;
        case CASE:
            buf.append("case ");
            print(buf, node.getChild(0), printer);
            buf.append(": ");
            printList(buf, node.getChild(1).getChildren(), "; ", printer);
            break;
        case EXTERNAL:
            if (printer != null) {
                printer.appendString(buf, node);
            } else {
                buf.append(node.getImage());
            }
            break;
        default:
            if (getPrecedence(node.getType()) < PRIMARY) {
                // binary operators, AND and OR with one operand or more
                for (int i = 0; i < node.getNbrOfChildren(); i++) {
                    if (i > 0) {
                        buf.append(' ').append(getOperator(node)).append(' ');
                    }
                    printOperand(buf, node, node.getChild(i), i > 0, printer);
                }
            } else if (node.getImage() == null && node.getType() == ELNodeType.NULL_LITERAL) {
                buf.append("null");
            } else {
                // other literals, paths and variables
                buf.append(node.getImage());
            }
            break;
        }
    }

    private static void printList(StringBuilder buf, List<ELNode> nodes, String separator, ExternalNodePrinter printer) {
        for (int i = 0; i < nodes.size(); i++) {
            if (i > 0) {
                buf.append(separator);
            }
            print(buf, nodes.get(i), printer);
        }
    }

    /**
     * The else-if chain of the node is printed as nested "else if". A branch that is itself an if is
     * put between parentheses, so that a following else stays with this if.
     */
    private static void printIfThenElse(StringBuilder buf, ELNode node, ExternalNodePrinter printer) {
        List<ELNode> conditions = node.getChildren(ELNodeType.CONDITION);
        List<ELNode> branches = node.getChildren(ELNodeType.THEN);
        for (int i = 0; i < conditions.size(); i++) {
            buf.append(i == 0 ? "if (" : " else if (");
            print(buf, conditions.get(i), printer);
            buf.append(") ");
            printBranch(buf, branches.get(i), printer);
        }
        ELNode elseNode = node.getFirstChild(ELNodeType.ELSE);
        if (elseNode != null) {
            buf.append(" else ");
            printBranch(buf, elseNode, printer);
        }
    }

    private static void printBranch(StringBuilder buf, ELNode branch, ExternalNodePrinter printer) {
        boolean parens = branch.hasChildren() && branch.getChild(0).getType() == ELNodeType.IF_THEN_ELSE;
        if (parens) {
            buf.append('(');
        }
        print(buf, branch, printer);
        if (parens) {
            buf.append(')');
        }
    }

    /**
     * An operand gets parentheses when it binds less tightly than its operator, or as tightly when
     * it is a right operand or an operand of a comparison (operators are left-associative and
     * comparisons do not chain).
     */
    private static void printOperand(StringBuilder buf, ELNode operator, ELNode operand, boolean right,
            ExternalNodePrinter printer) {
        int operatorPrecedence = getPrecedence(operator.getType());
        int operandPrecedence = getPrecedence(operand.getType());
        boolean parens = operandPrecedence < operatorPrecedence || (operandPrecedence == operatorPrecedence
                && operator.getType() != ELNodeType.NOT && (right || operatorPrecedence == COMPARISON));
        if (parens) {
            buf.append('(');
        }
        print(buf, operand, printer);
        if (parens) {
            buf.append(')');
        }
    }

    private static int getPrecedence(ELNodeType type) {
        switch (type) {
        case ASSIGN:
        case IF_THEN_ELSE:
        case SWITCH:
            return 0;
        case OR:
            return 1;
        case AND:
            return 2;
        case NOT:
            return 3;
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
        default:
            return PRIMARY;
        }
    }

    /**
     * The operator as written (the image), or its usual spelling for a node built without image.
     */
    private static String getOperator(ELNode node) {
        if (node.getImage() != null && !node.getImage().isEmpty()) {
            return node.getImage();
        }
        switch (node.getType()) {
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
        case OR:
            return "or";
        case NOT:
            return "not";
        default:
            return "=";
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(_type, _image, _children);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ELNode other = (ELNode) obj;
        return _type == other._type && Objects.equals(_image, other._image) && _children.equals(other._children);
    }
}
