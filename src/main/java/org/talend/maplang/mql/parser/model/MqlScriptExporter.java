/*
 * Turns a QueryNode back into script text by walking it from the top down. printQuery writes the
 * WITH, SET and SELECT clauses, printFrom and printNestedIteration write the iteration clauses,
 * and printContent with its helpers writes the contents, recursing into sub-queries. All text goes
 * into one caller-supplied StringBuilder. The indentation level passed along grows by one for each
 * nested clause or content. Expressions go through a DefaultELNodePrinter built on first use; with
 * external printing on, it hands external nodes back to prettyPrint of DefaultExternalNodePrinter.
 */
package org.talend.maplang.mql.parser.model;

import java.util.List;
import java.util.Locale;

import org.talend.maplang.el.parser.model.DefaultELNodePrinter;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExternalNodePrinter;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * Prints a query model as script text that the parser reads back into an equal model (see the
 * syntax in {@link org.talend.maplang.mql.parser.MapLangParser}). The pretty form puts each clause
 * on its own line, indented with the tab, and the items of blocks on their own lines; the compact
 * form is on one line. Expressions are printed on one line; the external nodes in them
 * (sub-queries, predicated paths, parameterized WITH calls) are printed in full, or by their image
 * when the exporter is made without external printing.
 */
public class MqlScriptExporter {

    /**
     * True for line breaks plus tab indentation; false turns every break into one space and drops
     * all indentation.
     */
    private final boolean pretty;

    private final String tab;

    /**
     * Decides whether getElNodePrinter is given an external node printer.
     */
    private final boolean withExternal;

    /**
     * Built once by getElNodePrinter and reused for every expression afterwards.
     */
    private DefaultELNodePrinter elNodePrinter;

    public MqlScriptExporter(boolean pretty, String tab, boolean withExternal) {
        this.pretty = pretty;
        // A null tab becomes empty, so the pretty form still breaks lines but indents nothing.
        this.tab = tab == null ? "" : tab;
        this.withExternal = withExternal;
    }

    public String exportAsString(QueryNode queryNode) {
        // Starts at the left margin.
        return exportAsString(queryNode, 0);
    }

    /**
     * @return the query, its lines indented by the given number of tabs
     */
    public String exportAsString(QueryNode queryNode, int indentation) {
        StringBuilder buf = new StringBuilder();
        // Indents only the first line, because printQuery writes its first clause without a line
        // break or indentation of its own.
        indent(buf, indentation);
        printQuery(buf, queryNode, indentation);
        return buf.toString();
    }

    /**
     * Appends a line break in the pretty form, a space in the compact one.
     */
    public void newLine(StringBuilder buf) {
        // In the compact form "FROM a" followed by a clause becomes "FROM a SELECT ...".
        buf.append(pretty ? '\n' : ' ');
    }

    public void indent(StringBuilder buf, int indentation) {
        // Appends the tab once per level. For example, tab "  " at level 2 gives four spaces; the
        // compact form never indents.
        if (pretty) {
            for (int i = 0; i < indentation; i++) {
                buf.append(tab);
            }
        }
    }

    /**
     * @return the printer of the expressions, on one line
     */
    public DefaultELNodePrinter getElNodePrinter() {
        // Lazy creation; the fields it reads are final, so the cached printer stays valid.
        if (elNodePrinter == null) {
            ExternalNodePrinter externalNodePrinter = null;
            if (withExternal) {
                // Overrides appendString so each external node is printed in full through
                // prettyPrint.
                externalNodePrinter = new DefaultExternalNodePrinter(tab) {
                    @Override
                    public void appendString(StringBuilder buf, ELNode externalNode) {
                        prettyPrint(buf, externalNode, -1);
                    }
                };
            }
            elNodePrinter = new DefaultELNodePrinter(externalNodePrinter, tab, true);
        }
        return elNodePrinter;
    }

    public void toString(StringBuilder buf, ELNode node) {
        getElNodePrinter().print(buf, node);
    }

    /**
     * Prints the node as a node of the given type: an external node printed as a FUNCTION_CALL
     * gives its image and its children as arguments.
     */
    public void toString(StringBuilder buf, ELNode node, ELNodeType type, int indentation) {
        // Worked example: a node of another type whose image is "f" and whose children are a and b
        // prints as "f(a, b)". A real FUNCTION_CALL goes to the plain printer instead.
        if (type == ELNodeType.FUNCTION_CALL && node.getType() != ELNodeType.FUNCTION_CALL) {
            buf.append(node.getImage()).append('(');
            printList(buf, node.getChildren());
            buf.append(')');
        } else {
            toString(buf, node);
        }
    }

    private void printList(StringBuilder buf, List<ELNode> nodes) {
        // Separates arguments with ", " and prints nothing for an empty list.
        for (int i = 0; i < nodes.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            toString(buf, nodes.get(i));
        }
    }

    /**
     * Starts a clause on a new line at the indentation (a space in the compact form).
     */
    private void clause(StringBuilder buf, int indentation, String keyword) {
        // With an empty keyword it only starts a new line; printLetSet uses it that way before
        // each LET or SET.
        newLine(buf);
        indent(buf, indentation);
        buf.append(keyword);
    }

    /**
     * Prints the query from its first clause on; the following clauses start new lines.
     */
    private void printQuery(StringBuilder buf, QueryNode queryNode, int indentation) {
        // Only the first clause written skips the line break. Clauses come in a fixed order:
        // parameterized WITH, plain WITH, SET, then the selects, whatever their order in the
        // source.
        boolean first = true;
        for (ParameterizedWithNode withNode : queryNode.getParameterizedWithNodes()) {
            startClause(buf, indentation, first);
            // Writes the parameter images separated by ", ", e.g. "WITH f(a, b) = ".
            buf.append("WITH ").append(withNode.getMethodName()).append('(');
            for (int i = 0; i < withNode.getNbrOfParameters(); i++) {
                buf.append(i > 0 ? ", " : "").append(withNode.getParameterNode(i).getImage());
            }
            buf.append(") = ");
            // The content is one level deeper, so block items sit under the WITH.
            printContent(buf, withNode, indentation + 1);
            first = false;
        }
        for (WithNode withNode : queryNode.getWithNodes()) {
            startClause(buf, indentation, first);
            buf.append("WITH ").append(withNode.getVariable()).append(" = ");
            printContent(buf, withNode, indentation + 1);
            first = false;
        }
        for (SetNode setNode : queryNode.getSetNodes()) {
            startClause(buf, indentation, first);
            printVariable(buf, setNode);
            first = false;
        }
        for (SelectNode selectNode : queryNode.getSelectNodes()) {
            // Writes UNION ALL on its own line before every select but the first; startClause then
            // puts the next select on a further line.
            if (selectNode != queryNode.getFirstSelectNode()) {
                clause(buf, indentation, MqlConstants.UNION_ALL);
            }
            startClause(buf, indentation, first);
            // With a FROM part the order is FROM, then ORDER BY, OFFSET and LIMIT, then SELECT on
            // a new line; without one, SELECT stays on the current line.
            if (selectNode.hasFromNode()) {
                printFrom(buf, selectNode.getFromNode(), indentation);
                printOutputModifiers(buf, selectNode, indentation);
                clause(buf, indentation, "SELECT ");
            } else {
                buf.append("SELECT ");
            }
            // ENTRY goes between SELECT and the content.
            if (selectNode.isMapEntry()) {
                buf.append("ENTRY ");
            }
            printContent(buf, selectNode, indentation + 1);
            first = false;
        }
    }

    private void startClause(StringBuilder buf, int indentation, boolean first) {
        if (!first) {
            newLine(buf);
            indent(buf, indentation);
        }
    }

    private void printOutputModifiers(StringBuilder buf, SelectNode selectNode, int indentation) {
        // The keys are joined with ", ", and a descending key is followed by " DESC", e.g. "ORDER
        // BY a, b DESC".
        if (selectNode.hasOrderByNode()) {
            clause(buf, indentation, "ORDER BY ");
            boolean first = true;
            for (OrderByNode orderByNode : selectNode.getOrderByNodes()) {
                buf.append(first ? "" : ", ");
                toString(buf, orderByNode.getELNode());
                if (orderByNode.isReversed()) {
                    buf.append(" DESC");
                }
                first = false;
            }
        }
        if (selectNode.hasOffsetNode()) {
            clause(buf, indentation, MqlConstants.OFFSET + " ");
            toString(buf, selectNode.getOffsetNode().getELNode());
        }
        if (selectNode.hasLimitNode()) {
            clause(buf, indentation, MqlConstants.LIMIT + " ");
            toString(buf, selectNode.getLimitNode().getELNode());
        }
    }

    private void printFrom(StringBuilder buf, FromNode fromNode, int indentation) {
        buf.append("FROM ");
        printNestedIteration(buf, fromNode, indentation);
        if (fromNode.hasJoinNode()) {
            JoinNode joinNode = fromNode.getJoinNode();
            // The JOIN is one level deeper than FROM, and its LET, SET and WHERE clauses are two
            // levels deeper.
            clause(buf, indentation + 1, joinNode.isLeftOuter() ? "LEFT JOIN " : "JOIN ");
            printSource(buf, joinNode.getIterParam());
            printIndex(buf, joinNode);
            buf.append(" ON ");
            toString(buf, joinNode.getJoinConditionNode().getELNode());
            printLetSetWhere(buf, joinNode, indentation + 2);
        }
        if (fromNode.hasGroupByNode()) {
            GroupByNode groupByNode = fromNode.getGroupByNode();
            clause(buf, indentation + 1, "GROUP BY ");
            boolean first = true;
            for (GroupByKeyNode key : groupByNode.getGroupByKeys()) {
                buf.append(first ? "" : ", ");
                toString(buf, key.getELNode());
                if (key.hasAlias()) {
                    buf.append(" AS ").append(key.getAlias());
                }
                first = false;
            }
            // GROUP AS follows the last key on the same line.
            if (groupByNode.hasGroupAs()) {
                buf.append(" GROUP AS ").append(groupByNode.getGroupAs());
            }
            // the getters would create the lists, which equals tells apart from no list
            printLetSet(buf, groupByNode.hasLetNodes() ? groupByNode.getLetNodes() : List.of(),
                    groupByNode.hasSetNodes() ? groupByNode.getSetNodes() : List.of(), indentation + 2);
            // HAVING comes after the group's LET and SET lines, at the same depth.
            if (groupByNode.hasHavingNode()) {
                clause(buf, indentation + 2, "HAVING ");
                toString(buf, groupByNode.getHavingNode().getELNode());
            }
        }
    }

    /**
     * The sources, index and recursion, the LET, SET and WHERE clauses, then the UNNEST clauses.
     */
    private void printNestedIteration(StringBuilder buf, NestedIterationNode iterationNode, int indentation) {
        // Walks the next chain, separating sources with ", ", e.g. "FROM a AS x, b AS y".
        for (IterParam iterParam = iterationNode.getIterParam(); iterParam != null; iterParam = iterParam.next()) {
            if (iterParam != iterationNode.getIterParam()) {
                buf.append(", ");
            }
            printSource(buf, iterParam);
        }
        // The index follows the last source, and the recursion options follow the index.
        printIndex(buf, iterationNode);
        if (iterationNode.hasRecursionNode()) {
            RecursionNode recursionNode = iterationNode.getRecursionNode();
            buf.append(" RECURSIVE");
            if (recursionNode.isRecursiveOn()) {
                buf.append(" ON ").append(recursionNode.getSourceHPath());
            }
            if (recursionNode.hasDepthVariable()) {
                buf.append(" DEPTH ").append(recursionNode.getDepthVariable());
            }
            if (recursionNode.hasParentVariable()) {
                buf.append(" PARENT ").append(recursionNode.getParentVariable());
            }
        }
        // For FROM at level 0, its WHERE and its UNNEST are at level 1, and the unnest's own WHERE
        // at level 2, through the recursive call.
        printLetSetWhere(buf, iterationNode, indentation + 1);
        if (iterationNode.hasUnnestNode()) {
            clause(buf, indentation + 1, "UNNEST ");
            printNestedIteration(buf, iterationNode.getUnnestNode(), indentation + 1);
        }
    }

    private void printSource(StringBuilder buf, IterParam iterParam) {
        // The expression wins whenever it is set, even if a path is also set; the path is printed
        // only when there is no expression.
        if (iterParam.getSourceNode() != null) {
            toString(buf, iterParam.getSourceNode());
        } else {
            buf.append(iterParam.getSourceHPath());
        }
        if (iterParam.hasAlias()) {
            buf.append(" AS ").append(iterParam.getAlias());
        }
    }

    private void printIndex(StringBuilder buf, IterationNode iterationNode) {
        if (iterationNode.hasIndexVariableNode()) {
            IndexVariableNode indexVariableNode = iterationNode.getIndexVariableNode();
            buf.append(" INDEX ").append(indexVariableNode.getIndexVariable());
            if (indexVariableNode.hasStartValue()) {
                buf.append(" = ");
                // Child 0 of the ROOT node is the start value, e.g. "INDEX i = 1".
                toString(buf, indexVariableNode.getELNode().getChild(0));
            }
        }
    }

    private void printLetSetWhere(StringBuilder buf, IterationNode iterationNode, int indentation) {
        // the getters would create the lists, which equals tells apart from no list
        printLetSet(buf, iterationNode.hasLetNodes() ? iterationNode.getLetNodes() : List.of(),
                iterationNode.hasSetNodes() ? iterationNode.getSetNodes() : List.of(), indentation);
        if (iterationNode.hasWhereNode()) {
            clause(buf, indentation, "WHERE ");
            toString(buf, iterationNode.getWhereNode().getELNode());
        }
    }

    private void printLetSet(StringBuilder buf, List<LetNode> letNodes, List<SetNode> setNodes, int indentation) {
        // Each variable gets its own line; all LET lines come before all SET lines.
        for (LetNode letNode : letNodes) {
            clause(buf, indentation, "");
            printVariable(buf, letNode);
        }
        for (SetNode setNode : setNodes) {
            clause(buf, indentation, "");
            printVariable(buf, setNode);
        }
    }

    private void printVariable(StringBuilder buf, AbstractVariableNode variableNode) {
        // A SET whose target is a predicated path prints that path, with each predicate rendered
        // as an expression; any other variable prints its keyword and name.
        if (variableNode instanceof SetNode && ((SetNode) variableNode).getHpathNodeWithPredicates() != null) {
            HPathNodeWithPredicates target = ((SetNode) variableNode).getHpathNodeWithPredicates();
            buf.append(MqlConstants.SET).append(' ');
            target.getPath(buf, (b, predicate) -> toString(b, predicate));
        } else {
            buf.append(variableNode instanceof SetNode ? MqlConstants.SET : MqlConstants.LET).append(' ')
                    .append(variableNode.getVariable());
        }
        buf.append(" = ");
        toString(buf, variableNode.getELNode());
    }

    // ------------------------------------------------------------------------------------ content

    private void printContent(StringBuilder buf, AbstractConditionalAssignHolder holder, int indentation) {
        // A holder with no content prints nothing after its keyword, e.g. "SELECT ".
        MultiConditionAssignContentNode content = holder.getMultiConditionAssignContentNode();
        if (content != null) {
            printMultiConditionContent(buf, content, indentation);
        }
    }

    private void printMultiConditionContent(StringBuilder buf, MultiConditionAssignContentNode content,
            int indentation) {
        boolean first = true;
        // Gives "IF (c1) x ELSE IF (c2) y ELSE z". With no branches, only the default content is
        // printed, without ELSE.
        for (ConditionalAssignContentNode branch : content.getConditionalAssignContentNodes()) {
            buf.append(first ? "IF (" : " ELSE IF (");
            toString(buf, branch.getConditionNode());
            buf.append(") ");
            printAssignContent(buf, branch, indentation);
            first = false;
        }
        if (content.hasAssignContentNode()) {
            buf.append(first ? "" : " ELSE ");
            printAssignContent(buf, content.getAssignContentNode(), indentation);
        }
    }

    private void printAssignContent(StringBuilder buf, AssignContentNode content, int indentation) {
        if (content.hasExpressionNode()) {
            StringBuilder expression = new StringBuilder();
            toString(expression, content.getExpressionNode().getELNode());
            // read back as an expression, not as a block, an array or a conditional content
            String text = expression.toString();
            // "{a}" becomes "({a})". "if x" also gets parentheses, because a lower-case "if"
            // followed by a word boundary matches, but "ifnull(a)" does not.
            boolean parens = text.startsWith("{") || text.startsWith("[")
                    || text.toLowerCase(Locale.ROOT).matches("if\\b.*");
            buf.append(parens ? "(" : "").append(text).append(parens ? ")" : "");
        } else if (content.hasBlockNode()) {
            // Only the first content kind present is printed, in this order; a content with none
            // prints nothing.
            printBlock(buf, content.getBlockNode(), indentation);
        } else if (content.hasArrayNode()) {
            printArray(buf, content.getArrayNode(), indentation);
        } else if (content.hasSubQueryNode()) {
            // A sub-query starts on the current line, and its later clauses are at the content's
            // indentation.
            printQuery(buf, content.getSubQueryNode(), indentation);
        } else if (content.hasMultiConditionAssignContentNode()) {
            printMultiConditionContent(buf, content.getMultiCondAssignContentNode(), indentation);
        }
    }

    private void printBlock(StringBuilder buf, BlockNode blockNode, int indentation) {
        buf.append('{');
        List<MqlNode> items = blockNode.getMqlNodes();
        for (int i = 0; i < items.size(); i++) {
            // With tab "\t" at level 1, two items print as "{\n\ta = x,\n\tb = y\n}".
            buf.append(i > 0 ? "," : "");
            newLine(buf);
            indent(buf, indentation);
            printBlockItem(buf, items.get(i), indentation);
        }
        // An empty block prints "{}"; otherwise the closing brace goes one level back from the
        // items.
        if (!items.isEmpty()) {
            newLine(buf);
            indent(buf, indentation - 1);
        }
        buf.append('}');
    }

    private void printBlockItem(StringBuilder buf, MqlNode item, int indentation) {
        if (item instanceof AssignNode) {
            AssignNode assignNode = (AssignNode) item;
            // Each annotation ends with a space, so "@a @b x = ..." is printed before the field.
            for (MqlAnnotationNode annotation : assignNode.getAnnotations()) {
                printAnnotation(buf, annotation);
            }
            buf.append(assignNode.getTargetFieldName()).append(" = ");
            // A nested content is one level deeper than its field.
            printContent(buf, assignNode, indentation + 1);
        } else if (item instanceof AbstractVariableNode) {
            printVariable(buf, (AbstractVariableNode) item);
        } else if (item instanceof AssignAllNode) {
            // Any other item type prints nothing.
            buf.append('*');
        }
    }

    private void printAnnotation(StringBuilder buf, MqlAnnotationNode annotation) {
        buf.append('@').append(annotation.getName());
        if (annotation.hasParameters()) {
            buf.append('(');
            boolean first = true;
            for (MqlAnnotationParamNode parameter : annotation.getParameters()) {
                buf.append(first ? "" : ", ").append(parameter.getName()).append(" = ");
                toString(buf, parameter.getELNode());
                first = false;
            }
            buf.append(')');
        }
        buf.append(' ');
    }

    private void printArray(StringBuilder buf, ArrayNode arrayNode, int indentation) {
        buf.append('[');
        // UNION_ALL adds "... " and UNION_ALL_ENTRY adds "@... "; other merge types add no prefix.
        if (arrayNode.getMergeType() == ArrayNode.MergeType.UNION_ALL) {
            buf.append("... ");
        } else if (arrayNode.getMergeType() == ArrayNode.MergeType.UNION_ALL_ENTRY) {
            buf.append("@... ");
        }
        for (int i = 0; i < arrayNode.getSize(); i++) {
            buf.append(i > 0 ? ", " : "");
            // Items stay on one line, joined by ", ", at the array's own indentation; blocks
            // inside them still break lines.
            printContent(buf, arrayNode.getItemNode(i), indentation);
        }
        buf.append(']');
    }
}
