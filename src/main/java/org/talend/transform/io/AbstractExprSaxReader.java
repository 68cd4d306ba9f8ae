/*
 * Adds expression evaluation, driven by Avro schema properties, to the SAX reader. One
 * interpreter, built from the configuration at construction, serves every call. Each evaluation
 * first loads the location, key, expression and the context's operand values and offsets into that
 * interpreter, then asks it for a typed result, so evaluations on one reader must not overlap.
 * Util and is-present expressions are read from the schema after unwrapping type wrappers. At end
 * of document the interpreter is cleaned up before the base class finishes the document.
 */
package org.talend.transform.io;

import static org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty.IS_PRESENT;
import static org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty.UTIL;

import java.util.function.Supplier;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.expr.ReaderExprInterpreter;
import org.talend.transform.io.expr.ReaderExprInterpreterFactory;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;
import org.xml.sax.SAXException;

public abstract class AbstractExprSaxReader extends AbstractSaxReader implements ExprReaderContext {

    /**
     * Chosen by the configuration's expression flag and kept for the reader's lifetime.
     */
    private final ReaderExprInterpreter _exprInterpreter;

    public AbstractExprSaxReader(Schema avroSchema, RepConfiguration config) {
        super();
        _exprInterpreter = ReaderExprInterpreterFactory.create(config.useDSELForExpressions(), avroSchema);
    }

    protected ReaderExprInterpreter getExprInterpreter() {
        return _exprInterpreter;
    }

    protected Object evaluate(ExprReaderContext context, String avroLocation, String expression, ExpressionProperty expressionKey) {
        // The method reference is not called here; eval calls it only after the interpreter has
        // been loaded with this call's inputs.
        return eval(context, avroLocation, expressionKey, expression, _exprInterpreter::eval);
    }

    protected Integer evaluateAsInteger(ExprReaderContext context, String avroLocation, String expression,
            ExpressionProperty expressionKey) {
        return eval(context, avroLocation, expressionKey, expression, _exprInterpreter::evalAsInteger);
    }

    protected Boolean evaluateAsBoolean(ExprReaderContext context, String avroLocation, String expression, ExpressionProperty expressionKey) {
        // Literal boolean expressions are answered without the interpreter
        if ("'true'".equals(expression)) {
            return true;
        }
        if ("'false'".equals(expression)) {
            return false;
        }
        return eval(context, avroLocation, expressionKey, expression, _exprInterpreter::evalAsBoolean);
    }

    /**
     * The order matters: the supplier reads the interpreter state set in the three lines before
     * it, so calling it earlier would evaluate the previous expression with stale operands.
     */
    private <T> T eval(ExprReaderContext context, String avroLocation, ExpressionProperty expressionKey, String expression,
            Supplier<T> supplier) {
        _exprInterpreter.setExpression(avroLocation, expressionKey, expression);
        _exprInterpreter.setOperandValues(context.getOperandValues());
        _exprInterpreter.setOperandOffsets(context.getOperandOffsets());

        return supplier.get();
    }

    /**
     * The util expression is evaluated only for its effect on the interpreter; its result is
     * discarded, and a schema without one is a no-op.
     */
    protected void evaluateUtilExpression(ExprReaderContext context, String avroLocation, Schema schema) {
        String expression = getUtilExpression(schema);
        if (expression == null) {
            return;
        }
        evaluate(context, avroLocation, expression, UTIL);
    }
    
    
    /**
     * A schema with no is-present expression makes the element count as present.
     */
    protected boolean evaluateIsPresentExpression(ExprReaderContext context, String avroLocation, Schema schema) {
        String expression = getIsPresentExpression(schema);
        if (expression == null) {
            return true;
        }
        return evaluateAsBoolean(context, avroLocation, expression, IS_PRESENT);
    }

    protected String getUtilExpression(Schema schema) {
        return getExpression(schema, ExpressionProperty.UTIL);
    }
    
    protected String getIsPresentExpression(Schema schema) {
        return getExpression(schema, ExpressionProperty.IS_PRESENT);
    }

    /**
     * Wrapper schemas are unwrapped recursively until a non-wrapper is reached, and the property
     * is read from that schema.
     */
    protected String getExpression(Schema schema, ExpressionProperty exprProp) {
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            Schema unwrappedSchema = AvroSchemaUtils.unwrapSchema(schema);
            return getExpression(unwrappedSchema, exprProp);
        } else {
            return AvroSchemaUtils.getExpressionProperty(schema, exprProp);
        }
    }


    /**
     * Cleanup runs first, so it still happens when the base class skips document events because
     * no-document handling is set.
     */
    @Override
    public void endDocument() throws SAXException {
        _exprInterpreter.cleanUp();
        super.endDocument();
    }

}
