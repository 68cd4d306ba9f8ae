/*
 * Holds the per-run configuration shared by DSQL script runners and builds a ready-to-run
 * interpreter from it. The constructor copies every value from a DSQLScriptRunnerParm once,
 * deriving both a DSQL-form and an Avro-form name from each root name. createMqlInterpreter()
 * turns the record schemas into input and output DSQL schemas and asks the subclass for a context
 * and an interpreter through the two abstract factory methods. It then attaches the script, the
 * Java-call setting, the transform functions and extra properties. Subclasses call
 * setExecutionProperties before evaluation and setExecutionStatus afterwards.
 */
package org.talend.transform.runtime.dsql;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;
import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.dsql.function.TransformFunctionProvider;
import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.xml.sax.ContentHandler;

public abstract class DSQLScriptRunnerBase implements DSQLScriptRunner {

    private final String _inputDsqlRootName ;
    private final String _outputDsqlRootName;
    private final Schema _inputRecordSchema;
    private final Schema _outputRecordSchema;
    /**
     * The Avro record names come from the same root names as the DSQL names above, converted with
     * AvroUtils.toAvroName instead of DSQLNamingUtils.
     */
    private final String _inputAvroRootRecordName;
    private final String _outputAvroRootRecordName;
    private final String _dsqlScript;
    private final boolean _isAllowJavaCall;
    private final ContentHandler _outputWriter;
    private final DSQLMapProgressMonitor _progressMonitor;
    private final Map<String, Object> _executionProperties;
    private final MapExecutionDatabase _databaseExecutor; 
    private final DSQLMapStatusHandler _mapStatusHandler;

    public DSQLScriptRunnerBase(DSQLScriptRunnerParm parms) {
        _outputWriter = parms.getOutputWriter();
        // The raw monitor is wrapped only when one is supplied; null means no monitor, and
        // isCanceled then reports false.
        _progressMonitor = (parms.getProgressMonitor() == null ? null : new DSQLMapProgressMonitor(parms.getProgressMonitor()));
        _executionProperties = parms.getExecutionProperties();
        _databaseExecutor = parms.getDatabaseExecutor();
        
        _mapStatusHandler = parms.getMapStatusHandler();
        _inputDsqlRootName = DSQLNamingUtils.toDSQLName(parms.getInputRootName());
        _outputDsqlRootName = DSQLNamingUtils.toDSQLName(parms.getOutputRootName());
        _inputRecordSchema = parms.getInputRecordSchema();
        _outputRecordSchema = parms.getOutputRecordSchema();
        _inputAvroRootRecordName = AvroUtils.toAvroName(parms.getInputRootName());
        _outputAvroRootRecordName = AvroUtils.toAvroName(parms.getOutputRootName());
        _dsqlScript = parms.getDsqlScript();
        _isAllowJavaCall = parms.isAllowJavaCall();
    }

    @Override
    public MqlInterpreter<?> createMqlInterpreter() {
        // Schemas are rebuilt on every call because each call produces a new, independent
        // interpreter.
        Schema inputDsqlSchema = DSQLSchemaUtils.toInputSchema(_inputAvroRootRecordName, _inputDsqlRootName, _inputRecordSchema);
        Schema outputDsqlSchema = DSQLSchemaUtils.toOutputSchema(_outputAvroRootRecordName, _outputDsqlRootName, _outputRecordSchema);
        
        MqlInterpreterContext context = createMqlInterpreterContext();
        // The Java-call permission is set on the context before the interpreter is created from
        // it.
        context.getExprLangContext().setJavaCallAllowed(_isAllowJavaCall);
        // putAll adds the transform functions to the functions the context already holds,
        // replacing any entry with the same name.
        context.getExprLangContext().getFunctions().putAll(TransformFunctionProvider.get());
        MqlInterpreter<?> mqlInterpreter = createMqlInterpreter(context, inputDsqlSchema, outputDsqlSchema);
        mqlInterpreter.setScript(_dsqlScript);
        
        MqlAdditionalProperties props = context.getAdditionalProperties();
        // Keyed by the class name so code reading the additional properties can find the database
        // executor; the value is null when none was supplied.
        props.putProperty(MapExecutionDatabase.class.getName(), _databaseExecutor); // May be null
        props.putProperty("org.talend.transform.runtime.execution.properties", _executionProperties); // May be null

        return mqlInterpreter;
    }

    public abstract MqlInterpreterContext createMqlInterpreterContext();
    
    public abstract MqlInterpreter<?> createMqlInterpreter(MqlInterpreterContext context, Schema inputSchema, Schema outputSchema);

    @Override
    public boolean isCanceled() {
        // Without a monitor a run can never be reported as cancelled.
        return _progressMonitor == null ? false: _progressMonitor.isCanceled();
    }

    public ContentHandler getOutputWriter() {
        return _outputWriter;
    }

    public DSQLMapProgressMonitor getProgressMonitor() {
        return _progressMonitor;
    }

    public String getInputDsqlRootName() {
        return _inputDsqlRootName;
    }

    public String getOutputDsqlRootName() {
        return _outputDsqlRootName;
    }

    public Schema getInputRecordSchema() {
        return _inputRecordSchema;
    }

    public Schema getOutputRecordSchema() {
        return _outputRecordSchema;
    }

    public String getInputAvroRootRecordName() {
        return _inputAvroRootRecordName;
    }

    public String getOutputAvroRootRecordName() {
        return _outputAvroRootRecordName;
    }
    
    /**
     * Each entry is published as a global variable whose name goes through toDSELVarName; a null
     * map sets no variables.
     */
    public void setExecutionProperties(MqlInterpreter<?> interpreter) {
        if (_executionProperties != null) {
            _executionProperties
            .forEach((k,v)->interpreter.setGlobalVariable(toDSELVarName(k), v));
        }
    }
    
    public void setExecutionStatus(MqlInterpreter<?> interpreter) {
        // Copies the execution status held by the interpreter's context to the status handler,
        // which must have been supplied in the parameters.
        _mapStatusHandler.setStatus(interpreter.getContext().getExecutionStatus());
        
    };
    
    // Replace dots with underscores and prepend "$" if missing
    public String toDSELVarName(String name) {
        if (name == null) {
            return name;
        }
        // For example "job.run.id" becomes "$job_run_id", and "$a.b" becomes "$a_b" without a
        // second dollar sign.
        name = name.replace('.', '_');
        return (name.startsWith("$") ? name: new StringBuilder().append("$").append(name).toString());
    }
    
    public DSQLMapStatusHandler getMapStatusHandler() {
        return _mapStatusHandler;
    }


}
