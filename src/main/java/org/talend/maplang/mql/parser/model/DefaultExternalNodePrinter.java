/*
 * Prints the external expression nodes that the query language adds to the expression tree: an
 * embedded query, a path with predicates, and a parameterized WITH call. Each entry point checks
 * the node's class, hands it to a matching helper, and throws UnsupportedOperationException for
 * any other node. The helpers share one MqlScriptExporter that is created lazily on first use. A
 * negative indentation selects the inline form, and zero or more selects the multi-line pretty
 * form.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExternalNodePrinter;

public class DefaultExternalNodePrinter implements ExternalNodePrinter {

    /**
     * Created on the first getScriptExporter call and reused by every later call.
     */
    protected MqlScriptExporter queryExporter;

    protected String tab;

    public DefaultExternalNodePrinter(String tab) {
        this.tab = tab;
    }

    protected MqlScriptExporter getScriptExporter() {
        return getScriptExporter(false);
    }

    protected MqlScriptExporter getScriptExporter(boolean pretty) {
        // The pretty flag only counts when the exporter is first built; later calls get the cached
        // exporter whatever flag they pass, so the first printing call fixes the mode.
        if (queryExporter == null) {
            queryExporter = new MqlScriptExporter(pretty, tab, true);
        }
        return queryExporter;
    }

    @Override
    public void prettyPrint(StringBuilder buf, ELNode externalNode) {
        // Indentation -1 selects the inline form in each helper.
        prettyPrint(buf, externalNode, -1);
    }

    @Override
    public void prettyPrint(StringBuilder buf, ELNode externalNode, int indentation) {
        if (externalNode instanceof BaseQueryELNode) {
            BaseQueryELNode baseQueryNode = (BaseQueryELNode) externalNode;
            printQuery(buf, baseQueryNode.getQueryNode(), indentation);
        } else if (externalNode instanceof HPathNodeWithPredicates) {
            printHPathNodeWithPredicates(buf, (HPathNodeWithPredicates) externalNode);
        } else if (externalNode instanceof ParameterizedWithCallNode) {
            ParameterizedWithCallNode paramWithCallNode = (ParameterizedWithCallNode) externalNode;
            printParamWithCallNode(buf, paramWithCallNode, indentation);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void appendString(StringBuilder buf, ELNode externalNode) {
        if (externalNode instanceof BaseQueryELNode) {
            BaseQueryELNode baseQueryELNode = (BaseQueryELNode) externalNode;
            buf.append(baseQueryELNode);
        } else if (externalNode instanceof HPathNodeWithPredicates) {
            HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
            // Path segments are written as text, and each predicate goes through the exporter's
            // expression printer.
            hPathNodeWithPredicates.getPath(buf, (b, n) -> getScriptExporter().getElNodePrinter().print(b, n));
        } else if (externalNode instanceof ParameterizedWithCallNode) {
            ParameterizedWithCallNode paramWithCallNode = (ParameterizedWithCallNode) externalNode;
            buf.append(paramWithCallNode);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void exportAsReadableString(StringBuilder buf, ELNode externalNode, int level, String tab, boolean withLocation) {
        if (externalNode instanceof BaseQueryELNode) {
            // Only the embedded query gets the level prefix here; for level 2 the tab string is
            // written twice before the query.
            for (int i = 0; i < level; i++) {
                buf.append(tab);
            }
            BaseQueryELNode baseQueryNode = (BaseQueryELNode) externalNode;
            printQuery(buf, baseQueryNode.getQueryNode());
        } else if (externalNode instanceof HPathNodeWithPredicates) {
            HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
            printHPathNodeWithPredicates(buf, hPathNodeWithPredicates);
        } else if (externalNode instanceof ParameterizedWithCallNode) {
            ParameterizedWithCallNode paramWithCallNode = (ParameterizedWithCallNode) externalNode;
            printParamWithCallNode(buf, paramWithCallNode);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    protected void printHPathNodeWithPredicates(StringBuilder buf, HPathNodeWithPredicates hPathNodeWithPredicates) {
        // Predicates are rendered through the exporter's toString, unlike appendString, which uses
        // its expression printer.
        hPathNodeWithPredicates.getPath(buf, (b, n) -> getScriptExporter().toString(b, n));
    }

    protected void printQuery(StringBuilder buf, QueryNode queryNode) {
        printQuery(buf, queryNode, -1);
    }

    /**
     * Example with indentation 2: writes "(", a line break, the query exported at level 3, a line
     * break, indentation for level 2, then ")". With a negative indentation it writes "( ", the
     * query on one line, and " )".
     */
    protected void printQuery(StringBuilder buf, QueryNode queryNode, int indentation) {
        MqlScriptExporter scriptExporter = getScriptExporter(indentation >= 0);
        if (indentation < 0) {
            buf.append("( ");
            buf.append(scriptExporter.exportAsString(queryNode));
            buf.append(" )");
        } else {
            buf.append("(");
            scriptExporter.newLine(buf);
            buf.append(scriptExporter.exportAsString(queryNode, indentation + 1));
            scriptExporter.newLine(buf);
            scriptExporter.indent(buf, indentation);
            buf.append(")");
        }
    }

    protected void printParamWithCallNode(StringBuilder buf, ParameterizedWithCallNode paramWithCallNode) {
        printParamWithCallNode(buf, paramWithCallNode, -1);
    }

    protected void printParamWithCallNode(StringBuilder buf, ParameterizedWithCallNode paramWithCallNode, int indentation) {
        // The call is printed as a function call node at the given indentation.
        getScriptExporter().toString(buf, paramWithCallNode, ELNodeType.FUNCTION_CALL, indentation);
    }

}
