/*
 * Models a GROUP BY clause: one or more key expressions with optional aliases, an optional group
 * alias with its source range, an optional HAVING node, and lists of LET and SET nodes. The key
 * list exists from construction, while the let and set lists are created on the first add or get.
 * The single-key accessors serve callers that expect exactly one key and throw MqlModelException
 * otherwise. getHighestEndLocation finds where the clause ends in the source, and the enclosing
 * FROM node uses it for its own end.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

public class GroupByNode extends AbstractMqlNode {

    /**
     * Created in the constructor and not reassigned anywhere here, so it is never null; keys keep
     * the order they were added in.
     */
    private List<GroupByKeyNode> groupByKeys;

    private String groupAs;

    private Range groupAsAliasRange;

    private HavingNode havingNode;

    private List<LetNode> letNodes;

    private List<SetNode> setNodes;

    public GroupByNode() {
        groupByKeys = new ArrayList<>();
    }

    /**
     * Valid only with exactly one key; zero keys, or two or more, throw with the multiple-keys
     * message in both cases.
     */
    public ELNode getELNode() {
        if (hasSingleGroupByKey()) {
            return getGroupByKeyExpr(0);
        } else {
            throw new MqlModelException(Messages.getMessage("MqlNode.groupByWithMultipleKeys"));
        }
    }

    public String getAlias() {
        if (hasSingleGroupByKey()) {
            return getGroupByKeyAlias(0);
        } else {
            throw new MqlModelException(Messages.getMessage("MqlNode.groupByWithMultipleKeys"));
        }
    }

    /**
     * Only allowed while the key list is empty, so it sets the first and only key; any later call
     * throws.
     */
    public void setELNode(ELNode elNode) {
        if (!groupByKeys.isEmpty()) {
            throw new MqlModelException(Messages.getMessage("MqlNode.groupByWithMultipleKeys"));
        }
        GroupByKeyNode groupByKeyNode = new GroupByKeyNode();
        groupByKeyNode.setELNode(elNode);
        addGroupByKey(groupByKeyNode);
    }

    public void addGroupByKey(GroupByKeyNode groupByKeyNode) {
        // Rejects a key whose alias is already used by another key and reports the new key's alias
        // range; keys without an alias skip the check, so several unaliased keys are accepted.
        if (groupByKeyNode.hasAlias() && hasGroupByKeyAlias(groupByKeyNode.getAlias())) {
            throw new MqlModelException(
                    Messages.getMessage("MqlNode.groupByKeyAliasAlreadyUsed", groupByKeyNode.getAlias()),
                    groupByKeyNode.getAliasRange());
        }
        groupByKeys.add(groupByKeyNode);
    }

    public boolean hasSingleGroupByKey() {
        return groupByKeys.size() == 1;
    }

    public List<GroupByKeyNode> getGroupByKeys() {
        // Returns the list itself rather than a read-only view, so changes made through it reach
        // this node.
        return groupByKeys;
    }

    public int getGroupByKeySize() {
        return groupByKeys.size();
    }

    public GroupByKeyNode getGroupByKey(int index) {
        return groupByKeys.get(index);
    }

    public boolean hasGroupByKeys() {
        return !groupByKeys.isEmpty();
    }

    public ELNode getGroupByKeyExpr(int index) {
        return groupByKeys.get(index).getELNode();
    }

    public boolean hasGroupByKeyAlias(String alias) {
        // Aliases are compared with equals, so matching is case-sensitive; keys without an alias
        // never match.
        return groupByKeys.stream().anyMatch(k -> k.hasAlias() && k.getAlias().equals(alias));
    }

    public boolean hasGroupByKeyAlias(int index) {
        // The index must be within the key list, otherwise get throws IndexOutOfBoundsException.
        return groupByKeys.get(index) != null && groupByKeys.get(index).hasAlias();
    }

    public String getGroupByKeyAlias(int index) {
        return groupByKeys.get(index).getAlias();
    }

    public boolean hasGroupAs() {
        return groupAs != null;
    }

    public String getGroupAs() {
        return groupAs;
    }

    public Range getGroupAsAliasRange() {
        return groupAsAliasRange;
    }

    public void setGroupAs(String groupAs) {
        this.groupAs = groupAs;
    }

    public void setGroupAsAliasRange(Range range) {
        this.groupAsAliasRange = range;
    }

    public boolean hasHavingNode() {
        return havingNode != null;
    }

    public HavingNode getHavingNode() {
        return havingNode;
    }

    public void setHavingNode(HavingNode havingNode) {
        this.havingNode = havingNode;
    }

    public boolean hasLetNodes() {
        return letNodes != null && !letNodes.isEmpty();
    }

    public void addLetNode(LetNode letNode) {
        // Creates the list on first use, so nodes without LET clauses keep a null list until
        // something is added or read.
        checkLetNodes();
        letNodes.add(letNode);
    }

    private void checkLetNodes() {
        if (letNodes == null) {
            letNodes = new ArrayList<>();
        }
    }

    public List<LetNode> getLetNodes() {
        // Reading also creates the empty list, after which hasLetNodes still reports false.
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
            setNodes = new ArrayList<>();
        }
    }

    public List<SetNode> getSetNodes() {
        checkSetNodes();
        return Collections.unmodifiableList(setNodes);
    }

    public Location getHighestEndLocation() {
        // Returns the end of the first present part in this order: HAVING expression, LET or SET
        // expressions, group alias, last key. The final step needs at least one key.
        if (hasHavingNode()) {
            return getHavingNode().getELNode().getFullRange().getEndLocation();
        }
        Location endLoc = null;
        if (hasLetNodes()) {
            endLoc = getLetHighestEndLocation(getLetNodes());
        }
        // SET results replace the LET result rather than merging with it, so the set end wins even
        // when a let ends later.
        if (hasSetNodes()) {
            endLoc = getSetHighestEndLocation(getSetNodes());
        }
        if (endLoc != null) {
            return endLoc;
        }
        if (hasGroupAs()) {
            return getGroupAsAliasRange().getEndLocation();
        }
        return groupByKeys.get(groupByKeys.size() - 1).getHighestEndLocation();
    }

    /**
     * Keeps the end location that compareTo ranks highest. Null ends are skipped, an empty list
     * gives null, and on a tie the later node's location is kept. Example: for ends A, null, B
     * where A compared to B gives 0, B is returned.
     */
    private Location getSetHighestEndLocation(List<SetNode> setNodes) {
        Location endLoc = null;
        for (SetNode setNode : setNodes) {
            Location setEndLoc = setNode.getELNode().getFullRange().getEndLocation();
            endLoc = endLoc == null ? setEndLoc
                    : setEndLoc == null ? endLoc : endLoc.compareTo(setEndLoc) > 0 ? endLoc : setEndLoc;
        }
        return endLoc;
    }

    /**
     * Applies the same maximum rule as for SET nodes to the LET expressions.
     */
    private Location getLetHighestEndLocation(List<LetNode> letNodes) {
        Location endLoc = null;
        for (LetNode letNode : letNodes) {
            Location letEndLoc = letNode.getELNode().getFullRange().getEndLocation();
            endLoc = endLoc == null ? letEndLoc
                    : letEndLoc == null ? endLoc : endLoc.compareTo(letEndLoc) > 0 ? endLoc : letEndLoc;
        }
        return endLoc;
    }

    @Override
    public int hashCode() {
        // Mixes the five fields with factor 31, with null as 0, matching the fields that equals
        // compares; the group alias range is left out of both.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupAs == null) ? 0 : groupAs.hashCode());
        result = prime * result + ((havingNode == null) ? 0 : havingNode.hashCode());
        result = prime * result + ((groupByKeys == null) ? 0 : groupByKeys.hashCode());
        result = prime * result + ((letNodes == null) ? 0 : letNodes.hashCode());
        result = prime * result + ((setNodes == null) ? 0 : setNodes.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupByNode other = (GroupByNode) obj;
        if (groupAs == null) {
            if (other.groupAs != null) {
                return false;
            }
        } else if (!groupAs.equals(other.groupAs)) {
            return false;
        }
        if (havingNode == null) {
            if (other.havingNode != null) {
                return false;
            }
        } else if (!havingNode.equals(other.havingNode)) {
            return false;
        }
        if (groupByKeys == null) {
            if (other.groupByKeys != null) {
                return false;
            }
        } else if (!groupByKeys.equals(other.groupByKeys)) {
            return false;
        }
        if (letNodes == null) {
            if (other.letNodes != null) {
                return false;
            }
        } else if (!letNodes.equals(other.letNodes)) {
            return false;
        }
        if (setNodes == null) {
            if (other.setNodes != null) {
                return false;
            }
        } else if (!setNodes.equals(other.setNodes)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("GroupByNode [keys=" + groupByKeys);
        if (groupAs != null) {
            buf.append(", groupAs=" + groupAs);
        }
        // One node prints as letNode=, several print as letNodes=, and an absent or empty list
        // prints nothing.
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
        if (havingNode != null) {
            buf.append(", havingNode=" + havingNode);
        }
        buf.append("]");
        return buf.toString();
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitGroupByNode(this);
    }

}
