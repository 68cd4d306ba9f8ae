/*
 * Runs MQL scripts against one fixed Mavro input record and compares the printed result with
 * expected text. Each test calls run(script), which builds the input from the IN schema with the
 * rec, arr and node helpers. It then gives the schema, script and input to a newly wired
 * MavroMqlInterpreter and returns String.valueOf of the payload. Every run also asserts that the
 * execution status holds no items. The last test uses the three-argument run with its own schema
 * and input.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreter;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

/**
 * Scripts with nested iterations, joins, recursion, unions and groups run through the Mavro
 * interpreter of the DSQL runtime.
 */
class MavroQueryScriptsTest {

    /**
     * Input schema of four array fields: orders with nested string lines, customers, rows of name,
     * age and dept, and tree. The tree's Node items refer back to Node in children, which makes
     * the type recursive. Field order here is the positional order that rec fills.
     */
    private static final Schema IN = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"In\",\"fields\":["
            + "{\"name\":\"orders\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Order\",\"fields\":["
            + "{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"cid\",\"type\":\"int\"},"
            + "{\"name\":\"lines\",\"type\":{\"type\":\"array\",\"items\":\"string\"}}]}}},"
            + "{\"name\":\"customers\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Customer\",\"fields\":["
            + "{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}}},"
            + "{\"name\":\"rows\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Row\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},{\"name\":\"dept\",\"type\":\"string\"}]}}},"
            + "{\"name\":\"tree\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Node\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"children\",\"type\":{\"type\":\"array\",\"items\":\"Node\"}}]}}}"
            + "]}");

    /**
     * The recursive Node record, taken as the element type of the tree array so node can build
     * items and read the schema of children.
     */
    private static final Schema NODE = IN.getField("tree").schema().getElementType();

    /**
     * Builds a record by position: values[i] goes into field i, so arguments must follow the
     * schema's field order. An array schema is replaced by its element type, so callers can pass
     * an array field's schema; rec(order, 1, 10, ...) fills Order.id, cid and lines.
     */
    private static MavroRecord rec(Schema schema, Object... values) {
        MavroRecord record = new MavroRecord(schema.getType() == Schema.Type.ARRAY ? schema.getElementType() : schema);
        for (int i = 0; i < values.length; i++) {
            record.put(i, values[i]);
        }
        return record;
    }

    /**
     * Array for a top-level field of IN, typed by that field's schema.
     */
    private static MavroArray<Object> arr(String field, Object... items) {
        return arr(IN.getField(field).schema(), items);
    }

    private static MavroArray<Object> arr(Schema schema, Object... items) {
        return new MavroArray<>(schema, Arrays.asList(items));
    }

    /**
     * Builds a Node with the given name and a children array typed by Node.children; node("t")
     * gets an empty children array.
     */
    private static MavroRecord node(String name, MavroRecord... children) {
        return rec(NODE, name, arr(NODE.getField("children").schema(), (Object[]) children));
    }

    /**
     * Shared fixture: orders 1 (customer 10, lines a and b) and 2 (customer 30, line c), and one
     * customer 10 named ann. Rows are a/40/x, b/20/y and c/30/x, and the tree is r with children s
     * (itself holding t) and u. The expected strings of the tests below are traced from these
     * values.
     */
    private static String run(String script) {
        Schema order = IN.getField("orders").schema();
        Schema lines = order.getElementType().getField("lines").schema();
        Schema rows = IN.getField("rows").schema();
        MavroRecord input = rec(IN,
                arr("orders", rec(order, 1, 10, arr(lines, "a", "b")), rec(order, 2, 30, arr(lines, "c"))),
                arr("customers", rec(IN.getField("customers").schema(), 10, "ann")),
                arr("rows", rec(rows, "a", 40, "x"), rec(rows, "b", 20, "y"), rec(rows, "c", 30, "x")),
                arr("tree", node("r", node("s", node("t")), node("u"))));
        return run(IN, input, script);
    }

    private static String run(Schema inputSchema, MavroRecord input, String script) {
        // The EL context and the MQL context point to each other: the MQL context wraps elContext,
        // and the value factory set on elContext is built from the MQL context. The factory can
        // therefore only be set once that context exists.
        ExprLangContext elContext = new ExprLangContext();
        ExprInterpreterImpl.initContext(elContext);
        MavroMqlInterpreterContext context = new MavroMqlInterpreterContext(elContext);
        elContext.setExprValueFactory(new MqlExprValueFactoryImpl(context));
        MavroMqlInterpreter interpreter = new MavroMqlInterpreter(context);
        interpreter.setInputSchema(inputSchema);
        interpreter.setScript(script);
        interpreter.setInput("input", input);
        interpreter.setOutputName("output");
        Object result = interpreter.evalAsPayload();
        // Any recorded status item fails the run, so a script that prints the right result but
        // reports a problem still fails here.
        assertEquals("[]", String.valueOf(context.getExecutionStatus().getStatusItems()));
        return String.valueOf(result);
    }

    @Test
    void unnestGivesOneItemPerLine() {
        // Each line of each order gives one item, in order: order 1 gives a and b, and order 2
        // gives c.
        assertEquals("[{\"o\": 1, \"l\": a}, {\"o\": 1, \"l\": b}, {\"o\": 2, \"l\": c}]",
                run("FROM orders AS o UNNEST o.lines AS l SELECT { o = o.id, l = l }"));
    }

    @Test
    void multiSourceFromGivesEveryCombination() {
        // A second FROM source that reads the first alias gives the same pairs as UNNEST in the
        // test above.
        assertEquals("[{\"o\": 1, \"l\": a}, {\"o\": 1, \"l\": b}, {\"o\": 2, \"l\": c}]",
                run("FROM orders AS o, o.lines AS l SELECT { o = o.id, l = l }"));
    }

    @Test
    void indexRestartsForEachOuterItem() {
        // $i counts lines within one order, so c, the only line of order 2, gets 0 again.
        assertEquals("[{\"l\": a, \"i\": 0}, {\"l\": b, \"i\": 1}, {\"l\": c, \"i\": 0}]",
                run("FROM orders AS o UNNEST o.lines AS l INDEX $i SELECT { l = l, i = $i }"));
    }

    @Test
    void leftOuterJoinKeepsUnmatchedItems() {
        // Order 2 has cid 30 and there is no customer 30, so the order is kept with no match and
        // its c field is left out of the record.
        assertEquals("[{\"o\": 1, \"c\": ann}, {\"o\": 2}]",
                run("FROM orders AS o LEFT OUTER JOIN customers AS c ON o.cid == c.id SELECT { o = o.id, c = c.name }"));
    }

    @Test
    void selectAllOfAJoinGivesOneFieldPerAlias() {
        // Only order 1 matches customer 10; SELECT { * } nests each alias's whole record under the
        // alias name.
        assertEquals("[{\"o\": {\"id\": 1, \"cid\": 10, \"lines\": [a, b]}, \"c\": {\"id\": 10, \"name\": ann}}]",
                run("FROM orders AS o JOIN customers AS c ON o.cid == c.id SELECT { * }"));
    }

    @Test
    void recursionGivesTheDepthOfEachNode() {
        // Nodes come depth-first, each parent before its children: r at 0, s at 1, its child t at
        // 2, then u back at 1.
        assertEquals("[{\"n\": r, \"d\": 0}, {\"n\": s, \"d\": 1}, {\"n\": t, \"d\": 2}, {\"n\": u, \"d\": 1}]",
                run("FROM tree AS n RECURSIVE ON children DEPTH $d SELECT { n = n.name, d = $d }"));
    }

    @Test
    void unionAllConcatenatesTheSelects() {
        // The first select keeps the rows older than 25, a (40) and c (30); the customers select
        // then adds ann.
        assertEquals("[{\"v\": a}, {\"v\": c}, {\"v\": ann}]",
                run("FROM rows AS r WHERE r.age > 25 SELECT { v = r.name } UNION ALL FROM customers AS c SELECT { v = c.name }"));
    }

    @Test
    void groupByAggregatesEachKeptGroup() {
        // Group x holds a (40) and c (30), and its max of 40 passes HAVING. Group y holds only b
        // (20) and is dropped. concat joins a and c into ac.
        assertEquals("[{\"dept\": x, \"names\": ac}]",
                run("FROM rows AS r GROUP BY r.dept AS d HAVING max(r.age) > 35 SELECT { dept = d, names = concat(r.name) }"));
    }

    @Test
    void groupAsGivesTheItemsOfEachGroup() {
        // g is the list of rows in each group, indexed from 0. Group x gives its second row, c.
        // Group y has one row, so g[1] is missing and second is left out.
        assertEquals("[{\"d\": x, \"second\": c}, {\"d\": y}]",
                run("FROM rows AS r GROUP BY r.dept AS d GROUP AS g SELECT { d = d, second = g[1].name }"));
    }

    @Test
    void parameterizedWithReadsItsParameters() {
        // f receives the row and the literal '!' and appends the literal to the row's name.
        assertEquals("[{\"n\": a!}, {\"n\": b!}, {\"n\": c!}]",
                run("WITH f(x, y) = x.name + y FROM rows AS r SELECT { n = f(r, '!') }"));
    }

    @Test
    void variableOfARecordIsReadWithAFieldPath() {
        // $f holds a whole record, the first row of each group: a for x and b for y. Its field is
        // then read through a path.
        assertEquals("[{\"d\": x, \"f\": a}, {\"d\": y, \"f\": b}]",
                run("FROM rows AS r GROUP BY r.dept AS d GROUP AS g SELECT { LET $f = g[0], d = d, f = $f.name }"));
        // The same holds for the joined alias and, below, for the outer alias of a two-source
        // FROM, which repeats order 1 once per line.
        assertEquals("[{\"n\": ann}]",
                run("FROM orders AS o JOIN customers AS c ON o.cid == c.id SELECT { LET $x = c, n = $x.name }"));
        assertEquals("[{\"i\": 1}, {\"i\": 1}, {\"i\": 2}]",
                run("FROM orders AS o, o.lines AS l SELECT { LET $x = o, i = $x.id }"));
    }

    @Test
    void blockVariableIsTypedFromItsAssignment() {
        // The block assigns r.name to $t and yields $t as its value.
        assertEquals("[{\"v\": a}, {\"v\": b}, {\"v\": c}]", run("FROM rows AS r SELECT { v = ({ $t = r.name; $t }) }"));
    }

    @Test
    void recordsAndMapsOfChoicesAreReadAsTheirValues() {
        // Each child c of r (s and u) is rebuilt as a record with the same name and children.
        // arrayContains reports true for it in r.children.
        assertEquals("[{\"n\": s, \"v\": true}, {\"n\": u, \"v\": true}]",
                run("FROM tree AS n, n.children AS c SELECT { n = c.name, "
                        + "v = arrayContains(n.children, (SELECT { name = c.name, children = c.children })) }"));

        // Second case: one top-level field b whose type is a union of null and a map of strings.
        Schema in = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"B\",\"fields\":[{\"name\":\"b\","
                + "\"type\":[\"null\",{\"type\":\"map\",\"values\":\"string\"}]}]}");
        Schema choice = in.getField("b").schema();
        MavroMap map = new MavroMap(choice.getTypes().get(1));
        map.put("k", "v");
        // The choice is set to alternative 1, the map, so b['k'] reads through the choice to the
        // value v and exists(b) is true.
        MavroChoice b = new MavroChoice(choice);
        b.setAlternative(1, map);
        assertEquals("{\"v\": v, \"e\": true}", run(in, rec(in, b), "SELECT { v = b['k'], e = exists(b) }"));
    }
}
