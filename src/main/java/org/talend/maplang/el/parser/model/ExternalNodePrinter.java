package org.talend.maplang.el.parser.model;

/**
 * Prints the EXTERNAL nodes of an expression tree, which belong to the language that embeds the
 * expressions.
 */
public interface ExternalNodePrinter {

    /**
     * Appends the source form on one line.
     */
    void prettyPrint(StringBuilder buf, ELNode externalNode);

    /**
     * Appends the source form; a negative indentation gives one line.
     */
    void prettyPrint(StringBuilder buf, ELNode externalNode, int indentation);

    /**
     * Appends the source form, as {@link ELNode#toString(ExternalNodePrinter)} does.
     */
    void appendString(StringBuilder buf, ELNode externalNode);

    void exportAsReadableString(StringBuilder buf, ELNode externalNode, int level, String tab, boolean withLocation);
}
