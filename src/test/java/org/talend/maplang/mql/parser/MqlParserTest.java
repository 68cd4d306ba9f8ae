/*
 * Parses query scripts with MqlParser and checks the resulting model, the visitor order, error
 * messages with their ranges, path parsing, annotation checks and print-and-reparse round trips.
 * Each test works on the parser field. JUnit builds a new test instance per test method by
 * default, so functions and annotations set in one test stay out of the others. parseError and
 * parseErrorOfPath capture the thrown exception so its message and range can be compared, with
 * lines and columns counted from 1.
 */
package org.talend.maplang.mql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelException;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MqlScriptExporter;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.SelectNode;

class MqlParserTest {

    /**
     * Covers the FROM clause parts: INDEX with an initial value, LET, WHERE, and UNNEST with its
     * own WHERE. Then come ORDER BY DESC, LIMIT, and a SELECT block holding a variable, another
     * variable, a nested block and an array. The tags item begins on the twelfth line at column 3.
     */
    private static final String SCRIPT_A = "FROM customers AS c INDEX $rank = 1\n"
            + "  LET $name = concatWith(' ', c.firstName, c.lastName)\n"
            + "  WHERE c.active\n"
            + "  UNNEST c.orders AS o\n"
            + "    WHERE o.amount > 100\n"
            + "ORDER BY o.amount DESC\n"
            + "LIMIT 10\n"
            + "SELECT {\n"
            + "  rank = $rank,\n"
            + "  customer = $name,\n"
            + "  order = { id = o.id, amount = o.amount },\n"
            + "  tags = [ 'big', o.currency ]\n"
            + "}";

    /**
     * Covers the rest of the grammar used by the round trip test: WITH for a query variable and
     * for a function, SET with an indexed target, LEFT JOIN, and GROUP BY with GROUP AS and
     * HAVING. It also has a spread *, a LET inside a block, an annotation with parameters, a
     * nested query, if / else if / else, UNION ALL and a backquoted key.
     */
    private static final String SCRIPT_B = "WITH $vip = FROM customers AS v WHERE v.score >= 90 SELECT v.id\n"
            + "WITH fmt(amount, cur) = concatWith(' ', amount, cur)\n"
            + "SET $groups = 0\n"
            + "FROM orders AS o\n"
            + "  LEFT JOIN customers AS c ON c.id == o.customerId\n"
            + "  GROUP BY o.customerId AS cid GROUP AS grp\n"
            + "    LET $best = max(o.amount)\n"
            + "    SET $groups[$best] = $groups + 1\n"
            + "    HAVING size(grp) > 1\n"
            + "ORDER BY cid\n"
            + "SELECT {\n"
            + "  customer = cid, *, LET $x = 1,\n"
            + "  @audit(enabled = $groups > 0, level = 'info') best = fmt($best, 'EUR'),\n"
            + "  lines = FROM grp AS g SELECT { id = g.o.id },\n"
            + "  level = if (arrayContains($vip, cid)) { vip = true } else if ($x) (FROM a SELECT b) else 'standard'\n"
            + "}\n"
            + "UNION ALL\n"
            + "SELECT { customer = 'none', `the key` = x.y[$i + 1].z }";

    /**
     * Adds two sources in one FROM, RECURSIVE ON with DEPTH, SELECT ENTRY, and an array built with
     * ... from two queries.
     */
    private static final String SCRIPT_C = "FROM tree.nodes AS n, other AS m INDEX $i RECURSIVE ON children DEPTH $d\n"
            + "SELECT ENTRY { key = n.id, value = [... FROM n.tags AS t SELECT t, FROM n.extra AS x SELECT x.name] }";

    private final MqlParser parser = new MqlParser();

    /**
     * parse must throw a RuntimeException that is also a DSLException; any other outcome fails the
     * test, and the DSLException is returned for further checks.
     */
    private DSLException parseError(String script) {
        return assertInstanceOf(DSLException.class, assertThrows(RuntimeException.class, () -> parser.parse(script)));
    }

    @Test
    void parsesTheModelOfAScript() {
        QueryNode query = parser.parse(SCRIPT_A).getQueryNode();
        assertTrue(query.isRoot());
        SelectNode select = query.getFirstSelectNode();
        FromNode from = select.getFromNode();
        assertEquals("customers", from.getSourceHPath());
        assertEquals("c", from.getAlias());
        assertEquals("$rank", from.getIndexVariableNode().getIndexVariable());
        // The INDEX initializer is the first child of the index variable's expression node.
        assertEquals("1", from.getIndexVariableNode().getELNode().getChild(0).getImage());
        assertEquals("$name", from.getLetNodes().get(0).getVariable());
        assertEquals("c.active", from.getWhereNode().getELNode().getImage());
        assertEquals("o", from.getUnnestNode().getAlias());
        assertEquals("o.amount > 100", from.getUnnestNode().getWhereNode().getELNode().toString());
        assertTrue(select.getOrderByNodes().getFirst().isReversed());
        assertEquals("10", select.getLimitNode().getELNode().getImage());
        List<MqlNode> items = select.getAssignContentNode().getBlockNode().getMqlNodes();
        assertEquals(4, items.size());
        AssignNode order = (AssignNode) items.get(2);
        assertEquals("order", order.getTargetFieldName());
        assertTrue(order.getAssignContentNode().hasBlockNode());
        ArrayNode tags = ((AssignNode) items.get(3)).getAssignContentNode().getArrayNode();
        assertEquals(ArrayNode.MergeType.NONE, tags.getMergeType());
        assertEquals(2, tags.getSize());
        assertEquals("12:3", items.get(3).getRange().getBeginLocation().toString());
    }

    @Test
    void visitorSeesTheFromPartThenLimitThenContentThenOrderBy() {
        List<String> images = new ArrayList<>();
        parser.parse(SCRIPT_A).accept(new MqlNodeVisitorImpl() {
            @Override
            public void visitElNode(ELNode node) {
                images.add(node.toString());
            }
        });
        // The FROM part comes first in source order: the source, LET, WHERE, the UNNEST source and
        // its WHERE. Then come LIMIT 10 and the SELECT content. The ORDER BY expression o.amount
        // is visited last even though it stands before LIMIT in the script.
        assertEquals("[customers, concatWith(' ', c.firstName, c.lastName), c.active, c.orders, o.amount > 100, 10, "
                + "$rank, $name, o.id, o.amount, 'big', o.currency, o.amount]", images.toString());
    }

    @Test
    void syntaxErrorTellsWhereAndWhatWasExpected() {
        DSLException e = parseError("FROM x SELECT");
        // FROM x SELECT is 13 characters long, so the end of the script is reported at column 14.
        assertEquals("Unexpected end of the script at line 1, column 14; expected a content (an expression, a block, "
                + "an array or a query).", e.getMessage());
        assertEquals("1:14", e.getRange().getBeginLocation().toString());
        // Two block items with no comma between them give a message listing what may follow the
        // first item.
        assertTrue(parseError("SELECT { a = 1 b = 2 }").getMessage().contains("expected an operator, \",\" or \"}\""));
        // the tokens read before the error
        assertEquals("[QUERY_KEYWORD FROM, IDENTIFIER x, QUERY_KEYWORD SELECT]",
                parser.tokenize("FROM x SELECT").toString());
    }

    @Test
    void functionsAreCheckedInNestedQueriesToo() {
        // Installing the expression-language functions makes the parser reject calls to functions
        // it does not know.
        parser.setDslFunctions(new ExprLangFunctions(new ExprInterpreterImpl(new ExprLangContext()).getContext()));
        MqlParserException e = assertInstanceOf(MqlParserException.class,
                parseError("FROM a SELECT { x = 1, y = foo(a.b, 2) }"));
        // The exception records the argument count of the unknown call foo(a.b, 2), and 1:28 is
        // where foo starts.
        assertEquals(2, e.getUnknownFuncArgCount());
        assertEquals("1:28", e.getRange().getBeginLocation().toString());
        // The check also runs inside a parenthesised nested query; there the failing call
        // toDateTime() surfaces as an ExprLangException.
        assertInstanceOf(ExprLangException.class, parseError("FROM a SELECT (FROM b SELECT toDateTime())"));
    }

    @Test
    void parsePathGivesAPredicatedPath() {
        // The path is split around its predicate: child 0 holds a.b, the predicate list holds the
        // $k expression, and child 2 holds c.
        HPathNodeWithPredicates path = assertInstanceOf(HPathNodeWithPredicates.class, parser.parsePath("a.b[$k].c"));
        assertEquals("a.b", path.getChild(0).getImage());
        assertEquals("$k", path.getPredicates().get(0).getChild(0).getImage());
        assertEquals("c", path.getChild(2).getImage());
        // getPath rebuilds the text and lets the function supply each predicate's text, here
        // always 'v'.
        assertEquals("a.b['v'].c", path.getPath(n -> "'v'"));
        // A path whose predicates are the literals 1 and 'k' is expected to have the plain HPATH
        // type.
        assertEquals(ELNodeType.HPATH, parser.parsePath("a.b[1]['k']").getType());
        assertEquals("Not a path: 1", parseErrorOfPath("1").getMessage());
    }

    private DSLException parseErrorOfPath(String path) {
        // Unlike parseError, the exception here must be an MqlParserException.
        return assertThrows(MqlParserException.class, () -> parser.parsePath(path));
    }

    @Test
    void modelRulesAreReportedWithTheirRange() {
        DSLException e = parseError("FROM a SELECT 1\nUNION ALL SELECT ENTRY { key = 'k', value = 1 }");
        assertInstanceOf(MqlModelException.class, e);
        assertEquals("A query cannot mix SELECT and SELECT ENTRY clauses.", e.getMessage());
        assertEquals("[1:1-1:15]", e.getRange().toString());
        e = parseError("FROM a GROUP BY a.x AS k, a.y AS k SELECT 1");
        assertEquals("The alias k is already used by another GROUP BY key.", e.getMessage());
        // The range points at the second k, column 34.
        assertEquals("[1:34-1:34]", e.getRange().toString());
        e = parseError("FROM a SELECT (WITH f(x) = x SELECT f(1))");
        // The range runs from WITH at column 16 to the function name f at column 21; below,
        // columns 5 to 8 cover $v.x.
        assertEquals("[1:16-1:21]", e.getRange().toString());
        // a SET target must name a variable
        assertEquals("[1:5-1:8]", parseError("SET $v.x = 1 SELECT $v").getRange().toString());
    }

    @Test
    void annotationsAreCheckedAgainstTheDefinedOnes() {
        // Only audit is defined. Every annotation counts as a singleton and takes parameters, and
        // level is the sole supported and mandatory parameter.
        parser.setDsqlAnnotations(new DsqlAnnotations() {
            @Override
            public boolean isDefinedAnnotation(String name) {
                return name.equals("audit");
            }

            @Override
            public boolean isSingletonAnnotation(String name) {
                return true;
            }

            @Override
            public boolean isAnnotationWithParameters(String name) {
                return true;
            }

            @Override
            public boolean isSupportedParameter(String annotationName, String parameterName) {
                return parameterName.equals("level");
            }

            @Override
            public String[] getMandatoryAnnotationParameters(String name) {
                return new String[] { "level" };
            }
        });
        AssignNode assign = (AssignNode) parser.parse("SELECT { @audit(enabled = x, level = 1) a = 1 }").getQueryNode()
                .getFirstSelectNode().getAssignContentNode().getBlockNode().getMqlNodes().get(0);
        // enabled is accepted and stored as the enabled parameter, although isSupportedParameter
        // answers true only for level.
        assertEquals("x", assign.getAnnotations().get(0).getEnabledParameter().getELNode().getImage());
        // The three failures match the three definitions in turn: an undefined name, a missing
        // mandatory parameter and a singleton annotation used twice.
        assertEquals("Unknown annotation @other.", parseError("SELECT { @other a = 1 }").getMessage());
        assertEquals("The annotation @audit needs the parameter level.",
                parseError("SELECT { @audit a = 1 }").getMessage());
        assertEquals("The annotation @audit can stand only once on an element.",
                parseError("SELECT { @audit(level = 1) @audit(level = 2) a = 1 }").getMessage());
    }

    @Test
    void printedScriptsParseBackToEqualModels() {
        // Each script is printed with two exporter settings and parsed again. The model must equal
        // the first parse, and the printed text serves as the failure message.
        for (String script : new String[] { SCRIPT_A, SCRIPT_B, SCRIPT_C }) {
            QueryNode query = parser.parse(script).getQueryNode();
            for (MqlScriptExporter exporter : new MqlScriptExporter[] { new MqlScriptExporter(true, "  ", true),
                    new MqlScriptExporter(false, null, true) }) {
                String printed = exporter.exportAsString(query);
                assertEquals(query, parser.parse(printed).getQueryNode(), printed);
            }
        }
        // SELECT * alone parses to a select-all script with no query node, and a blank path parses
        // to null.
        assertTrue(parser.parse("SELECT *").isSelectAll());
        assertFalse(parser.parse("SELECT *").hasQueryNode());
        assertNull(parser.parsePath(" "));
    }
}
