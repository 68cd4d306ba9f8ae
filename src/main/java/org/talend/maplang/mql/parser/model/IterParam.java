package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * One source of an iteration: its expression, its path when the source is a plain path or
 * variable, and its alias. The sources of a multi-source iteration are chained by next.
 */
public class IterParam {

    private ELNode sourceNode;

    private String sourceHPath;

    private Range sourceHPathRange;

    private String alias;

    private Range aliasRange;

    /**
     * Null for the last or only source.
     */
    private IterParam next;

    public IterParam() {
        super();
    }

    public IterParam(ELNode sourceNode, String sourceHPath, String alias) {
        this.sourceNode = sourceNode;
        this.sourceHPath = sourceHPath;
        this.alias = alias;
    }

    public ELNode getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(ELNode sourceNode) {
        this.sourceNode = sourceNode;
    }

    /**
     * @return true when the source is an expression other than a plain path or variable
     */
    public boolean hasExpressionSourceNode() {
        // A path wins over the expression: a source with both counts as a path here and in
        // toString, while the exporter prints the expression when one is set.
        return sourceHPath == null && sourceNode != null;
    }

    public String getSourceHPath() {
        return sourceHPath;
    }

    public boolean hasSourceHPath() {
        return sourceHPath != null;
    }

    public void setSourceHPath(String sourceHPath) {
        this.sourceHPath = sourceHPath;
    }

    /**
     * The range of the source, path or expression.
     */
    public Range getSourceHPathRange() {
        return sourceHPathRange;
    }

    public void setSourceHPathRange(Range sourceHPathRange) {
        this.sourceHPathRange = sourceHPathRange;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Range getAliasRange() {
        return aliasRange;
    }

    public void setAliasRange(Range aliasRange) {
        this.aliasRange = aliasRange;
    }

    public boolean hasNext() {
        return next != null;
    }

    public IterParam next() {
        return next;
    }

    public void setNext(IterParam next) {
        this.next = next;
    }

    /**
     * @return true when another source follows this one
     */
    public boolean isMultiIter() {
        // Same test as hasNext.
        return next != null;
    }

    @Override
    public int hashCode() {
        // Hashing and equality follow the whole chain through next, so every later source takes
        // part and the cost grows with the chain length; ranges are left out.
        return Objects.hash(sourceNode, sourceHPath, alias, next);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IterParam other = (IterParam) obj;
        return Objects.equals(sourceNode, other.sourceNode) && Objects.equals(sourceHPath, other.sourceHPath)
                && Objects.equals(alias, other.alias) && Objects.equals(next, other.next);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("source=").append(sourceHPath != null ? sourceHPath : sourceNode);
        if (alias != null) {
            buf.append(", alias=").append(alias);
        }
        if (next != null) {
            // Later sources are appended in turn, comma separated: source=a, alias=x, source=b.
            buf.append(", ").append(next);
        }
        return buf.toString();
    }
}
