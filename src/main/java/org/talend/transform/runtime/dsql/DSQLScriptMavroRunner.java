/*
 * Runs a DSQL script against one input document held in the in-memory Mavro form. A caller first
 * gets a SaxWriter from getSaxWriter and streams the input into it, which fills a fresh
 * ObjectResult buffer. executeScript then turns that buffer into a MavroContainer, evaluates it
 * with an interpreter built by the base class, and streams the result as SAX events to the output
 * writer. The buffer field is the state shared between the two calls, so each executeScript needs
 * a getSaxWriter call before it. Cancellation is checked after the conversion and again after the
 * evaluation, and either check skips the remaining steps.
 */
package org.talend.transform.runtime.dsql;

import java.util.LinkedList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreter;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public class DSQLScriptMavroRunner extends DSQLScriptRunnerBase {
    private ObjectResult _inputObjectResult;
    /**
     * Built once from the status handler in the constructor and reused for every run; it converts
     * SAX input to Mavro and Mavro output back to SAX.
     */
    private final DSQLMavroSaxAdaptor _mavroAdaptor;
    
    public DSQLScriptMavroRunner(DSQLScriptRunnerParm parms) {
        super(parms);
        _mavroAdaptor = new DSQLMavroSaxAdaptor(getMapStatusHandler());
    }

    @Override
    public MqlInterpreterContext createMqlInterpreterContext() {
        // The expression-language context is initialised first, then wrapped in the Mavro-specific
        // context. The value factory is bound to that wrapping context, so expression values are
        // created against the same context the interpreter runs with.
        ExprLangContext dselcontext = new ExprLangContext();
        ExprInterpreterImpl.initContext(dselcontext);
        MqlInterpreterContext interpreterContext = new MavroMqlInterpreterContext(dselcontext);
        interpreterContext.getExprLangContext().setExprValueFactory(new MqlExprValueFactoryImpl(interpreterContext));
        
        return interpreterContext;
    }

    @Override
    public MqlInterpreter<?> createMqlInterpreter(MqlInterpreterContext context, Schema inputSchema, Schema outputSchema) {
        // The cast requires a context made by createMqlInterpreterContext above; any other
        // MqlInterpreterContext fails with a ClassCastException.
        MavroMqlInterpreter mqlInterpreter = new MavroMqlInterpreter((MavroMqlInterpreterContext)context);
        mqlInterpreter.setInputSchema(inputSchema);
        mqlInterpreter.setOutputSchema(outputSchema);
        return mqlInterpreter;
    }

    @Override
    public SaxWriter getSaxWriter() {
        _inputObjectResult = new ObjectResult(); // Create a new buffer on each call
        // The writer fills the buffer just created, and executeScript reads from it, so calling
        // this again before executeScript discards any input written so far.
        return _mavroAdaptor.getMavroWriter(getInputRecordSchema(), _inputObjectResult);
    }

    @Override
    public void executeScript() {
        MavroContainer inputDatum = _mavroAdaptor.toMavroDatum(getInputAvroRootRecordName(), getInputDsqlRootName(), getInputRecordSchema(), _inputObjectResult);
        // Clearing the field releases the buffer once it is converted; calling executeScript again
        // without a new getSaxWriter call passes null to toMavroDatum.
        _inputObjectResult = null;
        // A cancelled run returns without writing anything to the output writer.
        if (isCanceled()) {
            return;
        }
        
        MavroContainer outputDatum = executeInterpreter(inputDatum);
        inputDatum = null; // Help GC
        if (isCanceled()) {
            return;
        }
        
        _mavroAdaptor.fromMavroDatum(outputDatum, getOutputWriter(), getOutputRecordSchema());
    }

    private MavroContainer executeInterpreter(MavroContainer inputDatum) {
        // Each run builds a new interpreter through the base class, which attaches the script, the
        // schemas and the additional properties.
        MavroMqlInterpreter mqlInterpreter = (MavroMqlInterpreter)createMqlInterpreter();
        try {
            mqlInterpreter.setInput(getInputDsqlRootName(), inputDatum);
            mqlInterpreter.setOutputName(getOutputDsqlRootName());
            // Execution properties must become global variables before evaluation so the script
            // can read them.
            setExecutionProperties(mqlInterpreter);
            
            // When a progress monitor exists it is passed to the evaluation; otherwise the
            // overload without one is used.
            Object value = (getProgressMonitor() == null ? mqlInterpreter.evalAsPayload(): mqlInterpreter.evalAsPayload(getProgressMonitor()));
            if (value instanceof MavroArray) {
                return (MavroContainer)value; // "Normal case"
            }
            
            // The DSQL script returns a single element that is not wrapped in an array, so do this...
            SchemaBuilder.TypeBuilder<Schema> typeBuilder = SchemaBuilder.builder();
            SchemaBuilder.ArrayBuilder<Schema> arrayBuilder = typeBuilder.array();
            
            List<Object> items = new LinkedList<>();
            items.add(value);
            
            // A non-array result is wrapped in a one-item array whose items use the output
            // record schema, so the output side always receives an array.
            MavroArray<Object> mavroArray = new MavroArray<>(arrayBuilder.items(getOutputRecordSchema()), items);
            return mavroArray;
        }
        finally {
            // Runs in finally, so the interpreter's execution status reaches the status handler
            // even when evaluation throws.
            setExecutionStatus(mqlInterpreter);
        }
    }
    

}
