/*
 * Wraps a sample Avro record, a list of name and age rows, in SingleMqlDatum instances over an MQL
 * schema built from its Avro schema. Paths are then read either through the context's evalExpr or
 * directly with get. The tests cover array indexing, missing items, unknown-path errors and their
 * logging in the execution status, lookup through aliases, parents and variables, and the type
 * inferred for a comparison. setUp gives each test a new context.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlELNodeFactory;
import org.talend.maplang.mql.interpreter.impl.InputIterSchemaContext;
import org.talend.maplang.mql.interpreter.impl.InputRootSchemaContext;
import org.talend.maplang.mql.interpreter.impl.MqlSchemaExpressionEvaluator;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaPathBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

/**
 * Paths read on the datums of the interpreter through the expression evaluation of the context.
 */
class SingleMqlDatumTest {

    private static final Schema ROW = SchemaBuilder.record("Row").fields().requiredString("name").requiredInt("age")
            .endRecord();

    private static final Schema IN = SchemaBuilder.record("In").fields().name("rows").type().array().items(ROW)
            .noDefault().endRecord();

    private MavroMqlInterpreterContext context;

    private MqlSchema inMqlSchema;

    private MqlSchema rowMqlSchema;

    private MavroRecord row0;

    private SingleMqlDatum input;

    @BeforeEach
    void setUp() {
        context = new MavroMqlInterpreterContext(ExprInterpreterImpl.initContext(new ExprLangContext()));
        inMqlSchema = new MqlSchemaBuilder<>(context, context.getSchemaConfig().getSchemaContentProvider(), context)
                .buildMqlSchema(IN);
        // Full paths are rooted at the name input, which lets paths starting with input. resolve
        // as well as bare field paths.
        new MqlSchemaPathBuilder().buildFullPaths(inMqlSchema, "input");
        // This is the item schema of the rows array, used for the alias datum and for the
        // iteration schema context.
        rowMqlSchema = ((RecordMqlSchema) inMqlSchema).getField("rows").getSchema().getItemSchema();
        row0 = row("a", 40);
        MavroRecord in = new MavroRecord(IN);
        in.put("rows", new MavroArray<>(IN.getField("rows").schema(), List.of(row0, row("b", 20))));
        // The root datum has no parent, the input record as its value, the name input and the full
        // schema.
        input = new SingleMqlDatum(context, null, in, null, "input", inMqlSchema);
    }

    private static MavroRecord row(String name, int age) {
        MavroRecord row = new MavroRecord(ROW);
        row.put("name", name);
        row.put("age", age);
        return row;
    }

    private static ELNode parse(String expression) {
        ExprParser parser = new ExprParser();
        // The MQL node factory makes paths parse into HPath nodes, which the last test relies on.
        parser.setELNodeFactory(new MqlELNodeFactory());
        return parser.parse(expression);
    }

    private Object eval(String expression, MqlDatum datum) {
        return context.evalExpr(parse(expression), new ExprEvalContext(datum));
    }

    @Test
    void evalExprReadsPathOnRecord() {
        // A bare path and one prefixed with the root name input both read the record.
        assertEquals("a", eval("rows[0].name", input));
        assertEquals(20, eval("input.rows[1].age", input));
    }

    @Test
    void indexBeyondArrayGivesMissingValue() {
        // rows holds two items, so index 5 gives the MissingDatum.VALUE marker instead of failing.
        assertSame(MissingDatum.VALUE, eval("rows[5].name", input));
    }

    @Test
    void unknownFieldRaisesUnknownPath() {
        assertThrows(MqlUnknownPathException.class,
                () -> input.get("rows[0].nope", MqlDatum.PathSearchPolicy.SELF_THEN_PARENTS, null));
        // through the context, the failure is logged and gives no value
        assertNull(eval("rows[0].nope", input));
        assertEquals(SeverityLevel.ERROR, context.getExecutionStatus().getHighestSeverityLevel());
        assertInstanceOf(MqlUnknownPathException.class, context.getExecutionStatus().getStatusItems().get(0)
                .getException().getCause());
    }

    @Test
    void itemDatumReadsAliasThenParentAndVariables() {
        // An item datum under input for the first row, with the alias r.
        SingleMqlDatum item = new SingleMqlDatum(context, input, row0, "r", null, rowMqlSchema);
        item.storeValue("$x", 7);
        // A child of the item with no schema, so the lookups below are answered by its ancestors.
        SingleMqlDatum child = new SingleMqlDatum(context, item, "v", null, null, null);

        assertEquals(40, eval("r.age", child));
        // rows is neither on the child nor on the item, so it is read from input, where row 1 has
        // the name b.
        assertEquals("b", eval("rows[1].name", child));
        // A variable stored on the item is seen from its child.
        assertEquals(7, eval("$x", child));
        // a path starting with an alias is not searched above the datum of the alias
        assertThrows(MqlUnknownPathException.class,
                () -> item.get("r.rows", MqlDatum.PathSearchPolicy.SELF_THEN_PARENTS, null));
    }

    @Test
    void schemaEvaluatorTypesComparisonOnItemAsBoolean() {
        // The schema context iterates the rows item schema under the alias r, inside a root
        // context over the input schema.
        InputIterSchemaContext rowContext = new InputIterSchemaContext(context,
                new InputRootSchemaContext(context, inMqlSchema), rowMqlSchema, "r");
        ELNode comparison = parse("r.age > 30");

        MqlSchema schema = comparison.accept(new MqlSchemaExpressionEvaluator(context, rowContext));

        assertEquals(MqlSchema.SchemaType.BOOLEAN, schema.getSchemaType());
        // The parse result is the root: its first child is the comparison, whose first child is
        // the path r.age, which the evaluator has typed INTEGER.
        HPathNode path = (HPathNode) comparison.getChild(0).getChild(0);
        assertEquals(MqlSchema.SchemaType.INTEGER, path.getMqlSchema().getSchemaType());
    }
}
