/*
 * Runs short query scripts through the Mavro interpreter against a fixed two-row input and checks
 * the returned payloads and the execution status. Each test calls run, which rebuilds the
 * expression context, the interpreter context and the input record from scratch and stores the
 * context and input in fields that later assertions read. So run must come before assertNoError or
 * any status check, and each test sees only its own status items. names turns an array result into
 * the text of each element's n field.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlStatusItem;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreter;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

/**
 * Select/from/where evaluation through the Mavro interpreter of the DSQL runtime, on the input
 * {rows: [{name: a, age: 40}, {name: b, age: 20}]}.
 */
class CoreMqlFunctionsTest {

    private static final Schema INPUT_SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"In\","
            + "\"fields\":[{\"name\":\"rows\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\","
            + "\"name\":\"Row\",\"fields\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"}]}}}]}");

    /**
     * Kept so a test can check that SELECT * hands back this very instance rather than a copy.
     */
    private MavroRecord input;

    /**
     * Read by assertNoError and the status checks; it always belongs to the latest run call.
     */
    private MqlInterpreterContext context;

    /**
     * The value factory is installed on the expression context before any evaluation, so
     * expression values are built for this interpreter context. Rows are a (age 40) and b (age
     * 20), in that order. The input is bound under the name input and the result is named output,
     * which is why element paths in the status start with output.
     */
    private Object run(String script) {
        ExprLangContext elContext = new ExprLangContext();
        ExprInterpreterImpl.initContext(elContext);
        MavroMqlInterpreterContext ctx = new MavroMqlInterpreterContext(elContext);
        ctx.getExprLangContext().setExprValueFactory(new MqlExprValueFactoryImpl(ctx));
        // Assigned before the script is evaluated, so the status stays readable from the field
        // after a run that throws.
        context = ctx;
        // The row schema is the element type of the rows array field, so each row record matches
        // INPUT_SCHEMA.
        Schema rowSchema = INPUT_SCHEMA.getField("rows").schema().getElementType();
        List<MavroRecord> rows = new ArrayList<>();
        rows.add(row(rowSchema, "a", 40));
        rows.add(row(rowSchema, "b", 20));
        input = new MavroRecord(INPUT_SCHEMA);
        input.put("rows", new MavroArray<>(INPUT_SCHEMA.getField("rows").schema(), rows));
        MavroMqlInterpreter interpreter = new MavroMqlInterpreter(ctx);
        interpreter.setInputSchema(INPUT_SCHEMA);
        interpreter.setScript(script);
        interpreter.setInput("input", input);
        interpreter.setOutputName("output");
        return interpreter.evalAsPayload();
    }

    private static MavroRecord row(Schema schema, String name, int age) {
        MavroRecord row = new MavroRecord(schema);
        row.put("name", name);
        row.put("age", age);
        return row;
    }

    /**
     * Each item must be a MavroRecord. String.valueOf turns a null n into the text null and an
     * array value into its list text, such as [40, 0, 1].
     */
    private static List<String> names(Object result) {
        List<String> names = new ArrayList<>();
        for (Object item : (MavroArray<?>) result) {
            names.add(String.valueOf(((MavroRecord) item).get("n")));
        }
        return names;
    }

    /**
     * The highest severity is null when no item was recorded. The check fails only at ERROR or
     * above, and the message supplier lists the status items only on failure.
     */
    private void assertNoError() {
        SeverityLevel level = context.getExecutionStatus().getHighestSeverityLevel();
        assertFalse(level != null && level.isGreaterOrEqualsTo(SeverityLevel.ERROR),
                () -> String.valueOf(context.getExecutionStatus().getStatusItems()));
    }

    @Test
    void selectFromWhere() {
        // Only row a passes, since 40 > 30 and 20 is not.
        Object result = run("FROM rows AS r WHERE r.age > 30 SELECT { n = r.name }");
        assertEquals(List.of("a"), names(result));
        assertNoError();
    }

    @Test
    void orderByDescendingAndLimit() {
        // Names in descending order give b then a; LIMIT 1 keeps b.
        Object result = run("FROM rows AS r ORDER BY r.name DESC LIMIT 1 SELECT { n = r.name }");
        assertEquals(List.of("b"), names(result));
        assertNoError();
    }

    @Test
    void selectAllGivesInput() {
        Object result = run("SELECT *");
        assertSame(input, result);
        assertNoError();
    }

    @Test
    void unknownPathIsReportedWithElementAndPosition() {
        // fatal: the run stops, the status keeps the item (as the runtime reads it)
        assertThrows(MqlInterpreterException.class, () -> run("FROM rows AS r SELECT { n = r.nope }"));
        // The error item has to stay in the status even though the run ended with an exception.
        // Its path output.n joins the output name with the failing field n.
        List<MqlStatusItem> items = context.getExecutionStatus().getStatusItems();
        assertFalse(items.isEmpty());
        MqlStatusItem item = items.get(0);
        assertTrue(item.getSeverityLevel().isGreaterOrEqualsTo(SeverityLevel.ERROR));
        assertEquals("output.n", item.getElementPath());
        assertNotNull(item.getRange());
    }

    @Test
    void setReplacesAndAppendsItemsOfGlobalArray() {
        // $m is global, so changes made for one row carry into the next. Row a sets item 0 to 40
        // and appends 1, giving [40, 0, 1]. Row b sets item 0 to 20 and appends again, giving [20,
        // 0, 1, 1]. The first row's result keeps the value it had when it was selected.
        Object result = run("SET $m = [0, 0] FROM rows AS r SET $m[0] = r.age SET $m[] = 1 SELECT { n = $m }");
        assertEquals(List.of("[40, 0, 1]", "[20, 0, 1, 1]"), names(result));
        assertNoError();
    }

    @Test
    void aggregationFunctionsOfTheQueryLanguageAreUsed() {
        // max over the ages 40 and 20 gives 40, returned as a bare value, not a record.
        assertEquals(40, run("FROM rows AS r SELECT max(r.age)"));
        assertNoError();
    }

    @Test
    void nestedNullableChoicesGiveOneNullInUnion() {
        // The inner choices give null-or-string and null-or-int; the outer one must merge them
        // into a single union with one null branch.
        MavroRecord result = (MavroRecord) run(
                "SELECT { v = constantIfBlank(constantIfBlank(null, 'x'), constantIfBlank(null, 1)) }");
        assertEquals("[\"null\",\"string\",\"int\"]", result.getSchema().getField("v").schema().toString());
        assertNoError();
    }

    @Test
    void negativeLimitOfGroupByIsReportedAndKeepsAllGroups() {
        // Grouping by name gives the groups a and b. The negative limit adds one status item, yet
        // both groups are returned, so assertNoError is not called here.
        Object result = run("FROM rows AS r GROUP BY r.name AS k LIMIT -1 SELECT { n = k }");
        assertEquals(2, names(result).size());
        assertEquals(1, context.getExecutionStatus().getStatusItems().size());
    }
}
