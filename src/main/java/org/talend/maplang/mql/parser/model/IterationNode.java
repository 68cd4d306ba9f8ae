/*
 * Models an iteration clause of the query tree. Each node holds one iteration parameter (a source
 * path or source expression plus an alias), an optional index variable, an optional where filter,
 * and ordered lists of let and set variables. All source and alias accessors, including the
 * WithAlias contract, delegate to that one IterParam. The let and set lists are created lazily and
 * exposed only as unmodifiable views. Subclasses use the protected end-location helpers to find
 * where the clause ends in the source text.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;

public abstract class IterationNode extends AbstractMqlNode implements WithAlias {
    /**
     * Created eagerly and never reassigned, since the field is private and no setter exists, so
     * the delegating accessors below need no null check.
     */
    private IterParam iterParam = new IterParam();
    private IndexVariableNode indexVariableNode;
    /**
     * Both lists stay null until the first add or get; the has methods treat null and empty alike.
     */
    private List<LetNode> letNodes;
    private List<SetNode> setNodes;
    private WhereNode whereNode;

    protected IterationNode() {
        super();
    }

    public IterParam getIterParam() {
        return iterParam;
    }

    /**
     * Whether this is a multi-iteration node is decided entirely by IterParam.hasNext.
     */
    public boolean isMultiIterNode() {
        return iterParam.hasNext();
    }

    public String getSourceHPath() {
        return iterParam.getSourceHPath();
    }

    public boolean hasSourceHPath() {
        return iterParam.hasSourceHPath();
    }

    public void setSourceHPath(String path) {
        iterParam.setSourceHPath(path);
    }

    public ELNode getSourceNode() {
        return iterParam.getSourceNode();
    }

    public boolean hasExpressionSourceNode() {
        return iterParam.hasExpressionSourceNode();
    }

    public void setSourceNode(ELNode sourceNode) {
        iterParam.setSourceNode(sourceNode);
    }

    @Override
    public String getAlias() {
        return iterParam.getAlias();
    }

    @Override
    public Range getAliasRange() {
        return iterParam.getAliasRange();
    }

    @Override
    public boolean hasAlias() {
        return iterParam.hasAlias();
    }

    @Override
    public void setAlias(String alias) {
        iterParam.setAlias(alias);
    }

    @Override
    public void setAliasRange(Range range) {
        iterParam.setAliasRange(range);
    }

    public boolean hasIndexVariable() {
        return hasIndexVariableNode();
    }

    /**
     * Returns null when no index variable node has been set, and never creates one.
     */
    public String getIndexVariable() {
        return indexVariableNode != null ? indexVariableNode.getIndexVariable() : null;
    }

    public Range getIndexVariableRange() {
        return indexVariableNode != null ? indexVariableNode.getRange() : null;
    }

    /**
     * When a node exists it is updated in place rather than replaced, so anything else it holds
     * stays attached.
     */
    public void setIndexVariable(String indexVariable) {
        if (hasIndexVariableNode()) {
            indexVariableNode.setIndexVariable(indexVariable);
        } else {
            indexVariableNode = new IndexVariableNode(indexVariable);
        }
    }

    public boolean hasIndexVariableNode() {
        return indexVariableNode != null;
    }

    public IndexVariableNode getIndexVariableNode() {
        return indexVariableNode;
    }

    public void setIndexVariableNode(IndexVariableNode indexVariableNode) {
        this.indexVariableNode = indexVariableNode;
    }

    public boolean hasWhereNode() {
        return whereNode != null;
    }

    public WhereNode getWhereNode() {
        return whereNode;
    }

    public void setWhereNode(WhereNode whereNode) {
        // A null argument is refused, so once set the where clause can be replaced but never
        // cleared.
        this.whereNode = MqlNode.requireNonNull(whereNode, "whereNode");
    }

    public boolean hasLetNodes() {
        return letNodes != null && !letNodes.isEmpty();
    }

    public void addLetNode(LetNode letNode) {
        checkLetNodes();
        letNodes.add(letNode);
    }

    private void checkLetNodes() {
        if (letNodes == null) {
            letNodes = new ArrayList<LetNode>();
        }
    }

    /**
     * Creates the list as a side effect, so the result is never null; the view is live and shows
     * later additions.
     */
    public List<LetNode> getLetNodes() {
        checkLetNodes();
        return Collections.unmodifiableList(letNodes);
    }

    public boolean hasSetNodes() {
        return setNodes != null && !setNodes.isEmpty();
    }

    public void addSetNode(SetNode setNode) {
        checkSetNodes();
        setNodes.add(setNode);
    }

    private void checkSetNodes() {
        if (setNodes == null) {
            setNodes = new ArrayList<SetNode>();
        }
    }

    /**
     * Same lazy creation as getLetNodes, so callers may iterate without checking hasSetNodes
     * first.
     */
    public List<SetNode> getSetNodes() {
        checkSetNodes();
        return Collections.unmodifiableList(setNodes);
    }

    public void setSourceHPathRange(Range range) {
        iterParam.setSourceHPathRange(range);
    }

    public Range getSourceHPathRange() {
        return iterParam.getSourceHPathRange();
    }

    /**
     * Returns the latest end location among the set expressions, skipping null end locations.
     * Returns null for an empty list or when every end is null. Example: with ends [null, A, B]
     * and A later than B, the first step leaves null, the second takes A, and the third keeps A.
     * Each node's EL node and full range must be non-null.
     */
    protected Location getSetHighestEndLocation(List<SetNode> setNodes) {
        Location endLoc = null;
        for (SetNode setNode : setNodes) {
            Location setEndLoc = setNode.getELNode().getFullRange().getEndLocation();
            endLoc = endLoc == null ? setEndLoc
                    : (setEndLoc == null ? endLoc : (endLoc.compareTo(setEndLoc) > 0 ? endLoc : setEndLoc));
        }
        return endLoc;
    }

    /**
     * Same reduction as getSetHighestEndLocation, applied to the let expressions.
     */
    protected Location getLetHighestEndLocation(List<LetNode> letNodes) {
        Location endLoc = null;
        for (LetNode letNode : letNodes) {
            Location letEndLoc = letNode.getELNode().getFullRange().getEndLocation();
            endLoc = endLoc == null ? letEndLoc
                    : (letEndLoc == null ? endLoc : (endLoc.compareTo(letEndLoc) > 0 ? endLoc : letEndLoc));
        }
        return endLoc;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((indexVariableNode == null) ? 0 : indexVariableNode.hashCode());
        result = prime * result + ((iterParam == null) ? 0 : iterParam.hashCode());
        result = prime * result + ((letNodes == null) ? 0 : letNodes.hashCode());
        result = prime * result + ((setNodes == null) ? 0 : setNodes.hashCode());
        result = prime * result + ((whereNode == null) ? 0 : whereNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so nodes of different subclasses never compare equal
        // even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        IterationNode other = (IterationNode) obj;
        if (indexVariableNode == null) {
            if (other.indexVariableNode != null)
                return false;
        } else if (!indexVariableNode.equals(other.indexVariableNode))
            return false;
        if (iterParam == null) {
            if (other.iterParam != null)
                return false;
        } else if (!iterParam.equals(other.iterParam))
            return false;
        if (letNodes == null) {
            if (other.letNodes != null)
                return false;
        } else if (!letNodes.equals(other.letNodes))
            return false;
        if (setNodes == null) {
            if (other.setNodes != null)
                return false;
        } else if (!setNodes.equals(other.setNodes))
            return false;
        if (whereNode == null) {
            if (other.whereNode != null)
                return false;
        } else if (!whereNode.equals(other.whereNode))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Starts with the iteration parameter's text and appends only the parts that are present.
        // A one-element list prints under the singular label, e.g. "letNode=".
        StringBuilder buf = new StringBuilder();
        buf.append(iterParam);

        if (indexVariableNode != null) {
            buf.append(", indexVariableNode=" + indexVariableNode);
        }

        if (whereNode != null) {
            buf.append(", whereNode=" + whereNode);
        }

        if (letNodes != null && !letNodes.isEmpty()) {
            if (letNodes.size() == 1) {
                buf.append(", letNode=" + letNodes.get(0));
            } else {
                buf.append(", letNodes=" + letNodes);
            }
        }

        if (setNodes != null && !setNodes.isEmpty()) {
            if (setNodes.size() == 1) {
                buf.append(", setNode=" + setNodes.get(0));
            } else {
                buf.append(", setNodes=" + setNodes);
            }
        }

        return buf.toString();
    }

}
