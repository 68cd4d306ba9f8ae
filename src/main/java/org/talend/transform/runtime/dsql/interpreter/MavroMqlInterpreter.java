/*
 * Evaluates MQL expressions against one named MavroContainer payload. Callers set the input and
 * output Avro schemas and the payload with the fluent setters, then call evalAsPayload, which runs
 * the inherited checkForEval and then compileAndEvalAsPayload. During evaluation the base class
 * asks these overrides for a context, a function builder and an input datum. They supply a
 * Mavro-specific context, a builder that carries the input name and schemas, and a datum that
 * wraps the payload. The MQL form of the input schema is built on first use, registered in the
 * context and kept in a field for reuse.
 */
package org.talend.transform.runtime.dsql.interpreter;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.runtime.dsql.interpreter.datum.mavro.MavroMqlFunctionBuilder;

public class MavroMqlInterpreter extends AbstractMqlInterpreterImpl<MavroMqlInterpreter> {

    private MavroContainer inputPayload;

    private Schema inputSchema;

    /**
     * Filled lazily by getInputMqlSchema from inputSchema and then reused. Once set, it takes
     * precedence over inputSchema when the function builder is created.
     */
    private MqlSchema inputMqlSchema;

    private Schema outputSchema;


    public MavroMqlInterpreter(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    public MavroMqlInterpreter(MqlInterpreterContext mqlInterpreterContext) {
        super(mqlInterpreterContext);
    }

    @Override
    protected MqlDatum createInputDatum() {
        // Calling getInputMqlSchema here builds and registers the input MQL schema the first time
        // an input datum is created. The datum carries the current payload under the current input
        // name.
        return new SingleMqlDatum(getOrCreateMqlInterpreterContext(), null, inputPayload, null, getInputName(), this.getInputMqlSchema());
    }

    @Override
    protected MqlInterpreterContext createMqlInterpreterContext(ExprLangContext exprLangContext) {
        return new MavroMqlInterpreterContext(exprLangContext);
    }

    @Override
    protected MqlFunctionBuilder createMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        MavroMqlFunctionBuilder builder = new MavroMqlFunctionBuilder(interpreterContext);

        builder.setInputName(this.getInputName());

        // The already-built MQL schema is preferred so the builder need not derive it again. Only
        // when it has not been built yet does the builder get the raw Avro schema.
        if (inputMqlSchema != null) {
            builder.setInputMqlSchema(inputMqlSchema);
        } else {
            builder.setInputSchema(inputSchema);
        }

        builder.setOutputSchema(outputSchema);
        return builder;
    }

    @Override
    public MavroMqlInterpreter self() {
        return this;
    }

    public MavroMqlInterpreter setInputSchema(Schema schema) {
        this.inputSchema = schema;
        return this.self();
    }

    public MavroMqlInterpreter setOutputSchema(Schema schema) {
        this.outputSchema = schema;
        return this.self();
    }

    public MavroMqlInterpreter setInput(String name, MavroContainer payload) {
        // Clearing first drops the previous payload and whatever input state the base class holds,
        // before the new name and payload are stored.
        clearInput();
        setInputName(name);
        this.inputPayload = payload;

        return this;
    }

    @Override
    protected void clearInput() {
        this.inputPayload = null;
        // The payload here is reset before the base class clears its own input state.
        super.clearInput();
    }

    public Object evalAsPayload() {
        // The no-op monitor is used for callers that do not track progress.
        return evalAsPayload(new NullProgressMonitor());
    }

    public Object evalAsPayload(ProgressMonitor progressMonitor) {
        // The inherited precondition check runs before anything is compiled, so a misconfigured
        // interpreter fails here rather than partway through evaluation.
        checkForEval();

        return compileAndEvalAsPayload(progressMonitor);
    }

    @Override
    protected boolean hasInput() {
        // Input counts as present only when a payload has been set; a name alone is not enough.
        if(inputPayload != null) {
            return true;
        }

        return false;
    }

    protected MqlSchema getInputMqlSchema() {
        // The schema is built once. Registering it under the Avro schema lets later lookups in the
        // context find the same MQL schema instead of building another.
        if (inputMqlSchema == null) {
            BaseMqlInterpreterContext<Schema> context = getMqlInterpreterContext();
            SchemaContentProvider<Schema> schemaContentProvider = context.getSchemaConfig().getSchemaContentProvider();
            MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<>(context, schemaContentProvider, getSchemaCache());
            inputMqlSchema = mqlSchemaBuilder.buildMqlSchema(inputSchema);
            context.register(inputSchema, inputMqlSchema);
        }
        return inputMqlSchema;
    }

    protected SchemaCache<Schema> getSchemaCache() {
        // This cast requires the expression-language context to also act as the schema cache;
        // otherwise it throws ClassCastException.
        return (SchemaCache<Schema>)this.getContext();
    }

    private BaseMqlInterpreterContext<Schema> getMqlInterpreterContext() {
        // This cast requires the interpreter context, whether created here or passed to the
        // constructor, to be a BaseMqlInterpreterContext over Avro Schema.
        return (BaseMqlInterpreterContext<Schema>)getOrCreateMqlInterpreterContext();
    }
}
