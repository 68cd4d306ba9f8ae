package org.talend.maplang.mql.interpreter.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlStatusItem;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.function.builtin.ConcatQLFunc;
import org.talend.maplang.mql.interpreter.impl.function.builtin.MaxQLFunc;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.transform.runtime.dsql.interpreter.datum.mavro.MavroMqlFunctionBuilder;

/**
 * Scripts with nested iterations, joins, recursion, unions, aggregations and groups run over Avro
 * generic data.
 */
public class AvroMqlInterpreterContextTest {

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

    private static GenericRecord record(Schema schema, Object... fieldValues) {
        GenericRecord record = new GenericData.Record(schema);
        for (int i = 0; i < fieldValues.length; i++) {
            record.put(i, fieldValues[i]);
        }
        return record;
    }

    private static <T> GenericData.Array<T> array(Schema arraySchema, List<T> items) {
        return new GenericData.Array<>(arraySchema, items);
    }

    private static GenericRecord node(String name, GenericRecord... children) {
        Schema nodeSchema = IN.getField("tree").schema().getElementType();
        return record(nodeSchema, name, array(nodeSchema.getField("children").schema(), Arrays.asList(children)));
    }

    private static GenericRecord input() {
        Schema orderSchema = IN.getField("orders").schema().getElementType();
        Schema linesSchema = orderSchema.getField("lines").schema();
        Schema customerSchema = IN.getField("customers").schema().getElementType();
        Schema rowSchema = IN.getField("rows").schema().getElementType();
        return record(IN,
                array(IN.getField("orders").schema(), Arrays.asList(
                        record(orderSchema, 1, 10, array(linesSchema, Arrays.asList("a", "b"))),
                        record(orderSchema, 2, 30, array(linesSchema, Arrays.asList("c"))))),
                array(IN.getField("customers").schema(), Arrays.asList(record(customerSchema, 10, "ann"))),
                array(IN.getField("rows").schema(), Arrays.asList(
                        record(rowSchema, "a", 40, "x"), record(rowSchema, "b", 20, "y"),
                        record(rowSchema, "c", 30, "x"))),
                array(IN.getField("tree").schema(), Arrays.asList(node("r", node("s", node("t")), node("u")))));
    }

    private static AvroMqlInterpreterContext newContext() {
        ExprLangContext exprLangContext = new ExprLangContext();
        ExprInterpreterImpl.initContext(exprLangContext);
        AvroMqlInterpreterContext context = new AvroMqlInterpreterContext(exprLangContext);
        context.getExprLangContext().setExprValueFactory(new MqlExprValueFactoryImpl(context));
        return context;
    }

    private static String run(String script) {
        AvroMqlInterpreterContext context = newContext();
        // the aggregations of the query language are not in the function list of the ServiceLoader
        context.getExprLangContext().getFunctions().put("max", new MaxQLFunc());
        context.getExprLangContext().getFunctions().put("concat", new ConcatQLFunc());
        AvroInterpreter interpreter = new AvroInterpreter(context, input());
        interpreter.setInputName("input");
        interpreter.setScript(script);
        Object result = interpreter.eval();
        assertEquals("", context.getExecutionStatus().getStatusItems().stream().map(MqlStatusItem::getMessage)
                .collect(Collectors.joining("; ")));
        return String.valueOf(result);
    }

    @Test
    public void unnestGivesOneItemPerLine() {
        assertEquals("[{\"o\": 1, \"l\": \"a\"}, {\"o\": 1, \"l\": \"b\"}, {\"o\": 2, \"l\": \"c\"}]",
                run("FROM orders AS o UNNEST o.lines AS l SELECT { o = o.id, l = l }"));
    }

    @Test
    public void multiSourceFromGivesEveryCombination() {
        assertEquals("[{\"o\": 1, \"l\": \"a\"}, {\"o\": 1, \"l\": \"b\"}, {\"o\": 2, \"l\": \"c\"}]",
                run("FROM orders AS o, o.lines AS l SELECT { o = o.id, l = l }"));
    }

    @Test
    public void indexRestartsForEachOuterItem() {
        assertEquals("[{\"l\": \"a\", \"i\": 0}, {\"l\": \"b\", \"i\": 1}, {\"l\": \"c\", \"i\": 0}]",
                run("FROM orders AS o UNNEST o.lines AS l INDEX $i SELECT { l = l, i = $i }"));
    }

    @Test
    public void leftOuterJoinKeepsUnmatchedItems() {
        assertEquals("[{\"o\": 1, \"c\": \"ann\"}, {\"o\": 2, \"c\": null}]",
                run("FROM orders AS o LEFT OUTER JOIN customers AS c ON o.cid == c.id SELECT { o = o.id, c = c.name }"));
    }

    @Test
    public void selectAllOfAJoinGivesOneFieldPerAlias() {
        assertEquals("[{\"o\": {\"id\": 1, \"cid\": 10, \"lines\": [\"a\", \"b\"]}, \"c\": {\"id\": 10, \"name\": \"ann\"}}]",
                run("FROM orders AS o JOIN customers AS c ON o.cid == c.id SELECT { * }"));
    }

    @Test
    public void recursionGivesTheDepthOfEachNode() {
        assertEquals("[{\"n\": \"r\", \"d\": 0}, {\"n\": \"s\", \"d\": 1}, {\"n\": \"t\", \"d\": 2}, {\"n\": \"u\", \"d\": 1}]",
                run("FROM tree AS n RECURSIVE ON children DEPTH $d SELECT { n = n.name, d = $d }"));
    }

    @Test
    public void unionAllConcatenatesTheSelects() {
        assertEquals("[{\"v\": \"a\"}, {\"v\": \"c\"}, {\"v\": \"ann\"}]",
                run("FROM rows AS r WHERE r.age > 25 SELECT { v = r.name } UNION ALL FROM customers AS c SELECT { v = c.name }"));
    }

    @Test
    public void fullAggregationGivesTheMaximum() {
        assertEquals("40", run("FROM rows AS r SELECT max(r.age)"));
    }

    @Test
    public void groupByAggregatesEachKeptGroup() {
        assertEquals("[{\"dept\": \"x\", \"names\": \"ac\"}]",
                run("FROM rows AS r GROUP BY r.dept AS d HAVING max(r.age) > 35 SELECT { dept = d, names = concat(r.name) }"));
    }

    @Test
    public void groupAsGivesTheItemsOfEachGroup() {
        assertEquals("[{\"d\": \"x\", \"second\": \"c\"}, {\"d\": \"y\", \"second\": null}]",
                run("FROM rows AS r GROUP BY r.dept AS d GROUP AS g SELECT { d = d, second = g[1].name }"));
    }

    @Test
    public void parameterizedWithReadsItsParameters() {
        assertEquals("[{\"n\": \"a!\"}, {\"n\": \"b!\"}, {\"n\": \"c!\"}]",
                run("WITH f(x, y) = x.name + y FROM rows AS r SELECT { n = f(r, '!') }"));
    }

    @Test
    public void choiceAlternativeIsFoundFromTheValue() {
        AvroMqlInterpreterContext context = newContext();
        GenericRecord customer = record(IN.getField("customers").schema().getElementType(), 10, "ann");
        ChoiceMqlSchema choice = new ChoiceMqlSchema();
        choice.addSchema(MqlSchemaConstants.INTEGER_SCHEMA);
        choice.addSchema(context.getMqlSchemaForValue(customer));
        choice.addSchema(MqlSchemaConstants.STRING_SCHEMA);
        DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
        assertEquals(1, datumAdapter.resolveChoice(choice, customer));
        assertEquals(2, datumAdapter.resolveChoice(choice, new Utf8("s")));
        assertEquals(-1, datumAdapter.resolveChoice(choice, 1.5d));
    }

    private static class AvroInterpreter extends AbstractMqlInterpreterImpl<AvroInterpreter> {

        private final GenericRecord input;

        AvroInterpreter(MqlInterpreterContext context, GenericRecord input) {
            super(context);
            this.input = input;
        }

        Object eval() {
            checkForEval();
            return compileAndEvalAsPayload(new NullProgressMonitor());
        }

        @Override
        protected AvroInterpreter self() {
            return this;
        }

        @Override
        protected MqlDatum createInputDatum() {
            MqlInterpreterContext context = getContext();
            return new SingleMqlDatum(context, null, input, null, getInputName(), context.getMqlSchemaForValue(input));
        }

        @Override
        protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
            return new AvroMqlInterpreterContext(exprLangContext);
        }

        @Override
        protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
            MavroMqlFunctionBuilder builder = new MavroMqlFunctionBuilder(interpreterContext);
            builder.setInputName(getInputName());
            builder.setInputSchema(IN);
            return builder;
        }

        @Override
        protected boolean hasInput() {
            return input != null;
        }
    }
}
