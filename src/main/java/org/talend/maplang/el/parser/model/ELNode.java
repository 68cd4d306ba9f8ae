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

    private final ELNodeType _type;

    private final String _image;

    private final DslContent _dslContent;

    /**
     * Always non-null; a new node starts with no children.
     */
    private final List<ELNode> _children = new ArrayList<>();

    /**
     * Only addChild sets the parent. A child added through getChildren() keeps a null parent, and
     * addChild does not remove the child from an earlier parent's list.
     */
    private ELNode _parent;

    private Range _range;

    /**
     * Null until the first addTag, so nodes without tags hold no set. Insertion order is kept.
     */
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
        // A type without a case here goes to visitExternal.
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
        // An index outside 0 to getNbrOfChildren()-1 throws IndexOutOfBoundsException.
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
        // The first range found sets both bounds, so checking bounds[0] is enough. Example:
        // descendant ranges 1:3–1:5 and 2:1–2:4 give 1:3–2:4.
        return bounds[0] == null ? null : new Range(bounds[0], bounds[1]);
    }

    private static void collectBounds(ELNode node, Location[] bounds) {
        Range range = node.getRange();
        if (range != null) {
            // The begin and end are tracked separately, so the result can span gaps and
            // overlapping ranges.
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
        // With no tags given, this returns true.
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
        // The copy has no parent of its own. Its DslContent is the same reference as the
        // original's, passed on by selfCopy.
        if (_range != null) {
            copy._range = _range.copy();
        }
        if (_tags != null) {
            copy._tags = new LinkedHashSet<>(_tags);
        }
        for (ELNode child : _children) {
            // addChild makes each child copy point to this copy as its parent.
            copy.addChild(child.copy());
        }
        return copy;
    }

    /**
     * Creates the copy of this node alone, without children, range or tags. Subclasses return their
     * own class, with their own fields.
     */
    protected ELNode selfCopy() {
        // A subclass that does not override this gets a plain ELNode, which loses its class and
        // fields and so is not equal to the original.
        return new ELNode(_type, _image, _dslContent);
    }

    /**
     * Gives the source form of the expression, on one line (see {@link DefaultELNodePrinter}).
     * EXTERNAL nodes are printed by the given printer, or by their image when it is null.
     */
    public String toString(ExternalNodePrinter externalNodePrinter) {
        // A null tab with compact output puts the whole expression on one line.
        return new DefaultELNodePrinter(externalNodePrinter, null, true).prettyPrint(this);
    }

    /**
     * Gives the source form of the expression, on one line.
     */
    @Override
    public String toString() {
        return toString(null);
    }

    @Override
    public int hashCode() {
        // Parent, range, tags and content are left out, matching equals. Hashing goes down through
        // the children only, never back up to the parent, so it cannot loop.
        return Objects.hash(_type, _image, _children);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class must match exactly: an instance of a subclass never equals a plain ELNode with
        // the same type, image and children.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ELNode other = (ELNode) obj;
        return _type == other._type && Objects.equals(_image, other._image) && _children.equals(other._children);
    }
}
