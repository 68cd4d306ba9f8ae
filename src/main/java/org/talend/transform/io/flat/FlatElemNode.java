/*
 * Builds a tree of schema element nodes for a flat record layout and answers structural questions
 * about it. The child constructor appends each new node to its parent's lazily created child list
 * and derives three values from the siblings already there: its position, a homonym qualifier and
 * a slash path such as /customers/customer[2]/lname. Tree queries walk parent links upward to test
 * ancestry, find a shared ancestor or build a root-first TreePath. The public layout fields
 * (sizes, initiators, terminators, offsets, expression texts, stop lists) are stored here for
 * other code to fill in and read.
 */
package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class FlatElemNode

{
    /**
     * Compared by follows(); the root constructor always sets it to 0.
     */
    public final int _id;

    public final String _name;

    /**
     * Is -1 while no same-named sibling exists, becomes 0 on the first homonym once a second
     * arrives, and is n for the nth later homonym.
     */
    public int _qualifierIndex;

    /**
     * Set to the parent's child count at construction, so it equals this node's index in the
     * parent's _children; the root gets -1.
     */
    public int _positionWithinParent;

    public String _elemLocalName;

    /**
     * The root gets "/name"; a child gets its parent's path plus "/name", with "[k]" added for the
     * second and later homonyms.
     */
    public final String _identifyingPath;

    public final String _avroLoc;

    // The logical parent in the schema
    // Basic identifyingPath:
    // /customers/customer/lname
    //
    // /customers/customer[2]/lname
    private FlatElemNode _parent;

    /**
     * Stays null until the first child is added, and getChildCount, getIndex and getChildAt treat
     * null as having no children.
     */
    public List<FlatElemNode> _children; // Lazy load

    public final String _structName;

    public int _minSize = -1;

    public int _maxSize = -1;

    public int _occurMinTimes = 1;

    public int _occurMaxTimes = 1;

    public boolean _isVisible = true;

    public boolean _canIterNotRoot;

    public boolean _groupContainer;

    public int _groupType;

    public final static int GROUP_NONE = 0;

    public final static int GROUP_SEQUENCE = 1;

    public final static int GROUP_CHOICE = 2;

    public final static int GROUP_ALL = 3;

    public final static int GROUP_MAP = 6;

    boolean _rowElem;

    int _dataType = 0;

    int _dataFormat = 0;

    public int _decimalPositions;

    public String _initiator;

    public boolean _includeInitiator;

    public String _origInitiator;

    public String _terminator;

    public boolean _includeTerminator;

    public String _release;

    public String _origTerminator;

    public int _column;

    public int _startOffset;

    public boolean _mayTerminateEarly;

    public boolean _hasInvisibleType;

    public String _namespaceUri;

    public String _qName;

    boolean _readNestedOtherRep;

    public String _isPresentExprAsText;

    public String _loopCountExprAsText;

    public String _offsetExprAsText;

    public String _lengthExprAsText;

    public String _utilExprAsText;

    public boolean _isOperand;

    public StopList _stopListTerminator;

    public StopList _stopListInitiator;

    boolean _reportElem = true;

    /**
     * Always equal to _identifyingPath; toString returns it.
     */
    public final String _elemString;

    private FlatElemNode(int id, String name, int qualifierIndex, int positionWithinParent, String avroLoc,
            FlatElemNode parent, String identifyingPath, String structName) {
        this._id = id;
        this._name = name;
        this._qualifierIndex = qualifierIndex;
        this._positionWithinParent = positionWithinParent;
        // Called on every node, so the name must be non-null.
        this._elemLocalName = getLocalPart(_name);
        this._avroLoc = avroLoc;
        this._parent = parent;
        this._identifyingPath = identifyingPath;
        this._elemString = this._identifyingPath;
        this._structName = structName;
    }

    public FlatElemNode(String structName, String name, String avroLoc) {
        // A root has id 0, no qualifier (-1), no position (-1), no parent and the path "/" + name.
        this(0, name, -1, -1, avroLoc, null, "/" + name, structName);
    }

    public FlatElemNode(int id, String name, FlatElemNode parent, String avroLoc) {

        // The arguments are computed before this node joins the parent, so the sibling counts
        // exclude it; for example, adding b under /a when one b already exists gives that earlier
        // b qualifier 0 and gives the new node qualifier 1, position 2 (if a sibling c sits
        // between them) and path /a/b[2].
        this(id, name, calcQualifierIndex(name, parent), parent.getChildCount(), avroLoc, parent,
                getIdentifyingPath(name, parent), parent._structName);

        if (this._parent._children == null) {
            this._parent._children = new ArrayList<>();
        }

        // Added only after the fields are set, so the position taken from getChildCount matches
        // the index in the list.
        this._parent._children.add(this);
    }

    private static String getIdentifyingPath(String name, FlatElemNode parent) {
        int qualifierIndex = calcHomonymIndex(name, parent);
        // A homonym index k greater than 0 becomes "[k+1]", so the first homonym keeps its bare
        // path even after qualified siblings appear, because _identifyingPath is final.
        return parent._identifyingPath + "/" + name + ((qualifierIndex > 0) ? "[" + (qualifierIndex + 1) + "]" : "");
    }

    private static int calcQualifierIndex(String name, FlatElemNode parent) {
        // Returns the number of existing same-named siblings, or -1 when there are none.
        int homonymIndex = calcHomonymIndex(name, parent);
        if (homonymIndex == 0) {
            return -1;
        } else if (homonymIndex == 1) {
            // The first homonym gets qualified too once a second one appears
            Iterator<FlatElemNode> iterator = parent._children.iterator();
            while (iterator.hasNext()) {
                FlatElemNode child = iterator.next();
                if (child._name.equals(name)) {
                    // Only the earliest same-named sibling is changed, and only when the second
                    // homonym is added; a third homonym gets 2 and leaves the others alone.
                    child.setQualifierIndex(0);
                    break;
                }
            }
        }
        return homonymIndex;
    }

    private static int calcHomonymIndex(String name, FlatElemNode parent) {
        int i = 0;
        // With no child list yet, the count is 0.
        if (parent._children != null) {
            for (FlatElemNode child : parent._children) {
                if (child._name.equals(name)) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Returns the text after the first colon, so "ns:elem" gives "elem" and a name with no colon
     * is returned as is.
     */
    private String getLocalPart(String name) {

        int pos = name.indexOf(':');

        if (pos > -1) {
            return name.substring(pos + 1);
        }

        return name;
    }

    public int getIndex(FlatElemNode aChild) {
        if (_children == null) {
            // Also -1, through indexOf, when aChild is not a child of this node.
            return -1;
        }
        return this._children.indexOf(aChild);
    }

    public FlatElemNode getParent() {
        return _parent;
    }

    public void setParent(FlatElemNode aParent) {
        this._parent = aParent;
    }

    public int getChildCount() {
        return this._children == null ? 0 : this._children.size();
    }

    public FlatElemNode getChildAt(int i) {
        // Returns null when there is no child list; otherwise an index outside the list throws
        // IndexOutOfBoundsException.
        return this._children == null ? null : this._children.get(i);
    }

    public Object getName() {
        return this._name;
    }

    public int getQualifierIndex() {
        return this._qualifierIndex;

    }

    public void setQualifierIndex(int _qualifierIndex) {
        this._qualifierIndex = _qualifierIndex;
    }

    public int getPositionWithinParent() {
        return this._positionWithinParent;
    }

    public boolean isVisible() {
        return this._isVisible;
    }

    public boolean hasIsPresentExpr() {

        if (this._isPresentExprAsText != null) {
            return true;
        }
        return false;
    }

    public boolean hasLoopCountExpr() {
        if (this._loopCountExprAsText != null) {
            return true;
        }
        return false;
    }

    public TreePath getVisibleTreePathToRoot() {
        return getTreePathToAncestor(null, (v) -> v.isVisible());
    }

    public TreePath getTreePathToRoot() {
        return getTreePathToAncestor(null, (v) -> true);
    }

    /**
     * Walks from this node up to anc, excluding anc, collecting the nodes that pass f, then
     * rebuilds them root-first while skipping any node with _hasInvisibleType; for root r, child c
     * and grandchild g, g.getTreePathToRoot() collects [g, c, r] and returns r/c/g, and the result
     * is null when nothing is kept.
     */
    protected TreePath getTreePathToAncestor(FlatElemNode anc, Predicate<FlatElemNode> f) {
        TreePath treePath = null;

        if (anc == this) {
            // When anc is this node, the single-node path is returned without applying f or the
            // invisible-type check.
            return new TreePath(this);
        } else {
            List<FlatElemNode> paths = new ArrayList<>();
            FlatElemNode lookup = this;

            while (lookup != anc) {
                if (f.test(lookup)) {
                    paths.add(lookup);
                }

                // Stops after testing the root, so an anc outside the parent chain never leads to
                // getParent being called on null.
                if (lookup.isRoot()) {
                    break;
                }
                lookup = lookup.getParent();
            }

            int len = paths.size();
            // Reverse iteration, because paths was filled from this node upward.
            for (int i = len - 1; i >= 0; --i) {
                FlatElemNode node = paths.get(i);
                if (node._hasInvisibleType) {
                    continue;
                } else {
                    if (treePath == null) {
                        treePath = new TreePath(node);
                        continue;
                    }
                    treePath = treePath.pathByAddingChild(node);
                }
            }
        }

        return treePath;
    }

    private boolean isRoot() {
        if (this._parent == null) {
            return true;
        }

        return false;
    }

    public boolean follows(FlatElemNode other) {
        // Strictly greater, so equal ids do not follow each other.
        if (this._id > other._id) {
            return true;
        }

        return false;
    }

    /**
     * A node counts as its own ancestor, since the walk starts at other itself.
     */
    public boolean isAncestorOf(FlatElemNode other) {
        FlatElemNode lookup = other;
        while (lookup != null) {
            if (lookup == this) {
                return true;
            } else {
                lookup = lookup.getParent();
            }
        }

        return false;
    }

    /**
     * Walks up from other and returns the first node that is an ancestor of this node, which may
     * be this node or other; it returns null when the two nodes are in different trees.
     */
    public FlatElemNode getSharedAncestor(FlatElemNode other) {
        FlatElemNode lookup = other;
        while (lookup != null) {
            if (lookup.isAncestorOf(this)) {
                return lookup;
            } else {
                lookup = lookup.getParent();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return _elemString;
    }

    public String getRecordStopLists() {
        StringBuffer sb = new StringBuffer();
        // The stop-list text is written by StopListBuilder into the buffer.
        StopListBuilder.traceStopListsString(sb, this);
        return sb.toString();
    }
}
