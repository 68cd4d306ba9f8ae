/*
 * A mutable parameter object that gathers everything a DSQL script runner needs. Each setter
 * returns the same instance, so calls can be chained, and the runner base constructor reads every
 * value exactly once. Unset fields stay null, and allowJavaCall stays false.
 */
package org.talend.transform.runtime.dsql;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.common.monitor.ProgressMonitor;
import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.xml.sax.ContentHandler;

public class DSQLScriptRunnerParm {

    /**
     * SAX handler that receives the events of the result document.
     */
    private ContentHandler outputWriter;
    /**
     * One name yields both the DSQL root name and the Avro root record name in the runner.
     */
    private String inputRootName;
    private Schema inputRecordSchema;
    private String outputRootName;
    private Schema outputRecordSchema;
    private String dsqlScript;
    /**
     * Defaults to false, so Java calls from expressions stay disallowed unless this is set.
     */
    private boolean allowJavaCall;
    /**
     * Keys become interpreter global variables, with dots replaced by underscores and a dollar
     * sign prepended when missing; the whole map is also stored as an additional property.
     */
    private Map<String,Object> executionProperties;
    /**
     * Passed to the interpreter as an additional property keyed by the MapExecutionDatabase class
     * name; may stay null.
     */
    private MapExecutionDatabase databaseExecutor;
    /**
     * Receives the interpreter's execution status after each run and is also handed to the Mavro
     * adaptor.
     */
    private DSQLMapStatusHandler mapStatusHandler;
    /**
     * Raw monitor; the runner wraps it in a DSQLMapProgressMonitor only when it is non-null.
     */
    private ProgressMonitor progressMonitor;
    
    public DSQLScriptRunnerParm() {
        super();
    }
    
    public ContentHandler getOutputWriter() {
        return outputWriter;
    }
    
    /**
     * Returning this lets a caller chain every setter in a single expression.
     */
    public DSQLScriptRunnerParm setOutputWriter(ContentHandler outputWriter) {
        this.outputWriter = outputWriter;
        return this;
    }
    
    public String getInputRootName() {
        return inputRootName;
    }
    
    public DSQLScriptRunnerParm setInputRootName(String inputRootName) {
        this.inputRootName = inputRootName;
        return this;
    }
    
    public Schema getInputRecordSchema() {
        return inputRecordSchema;
    }
    
    public DSQLScriptRunnerParm setInputRecordSchema(Schema inputRecordSchema) {
        this.inputRecordSchema = inputRecordSchema;
        return this;
    }
    
    public String getOutputRootName() {
        return outputRootName;
    }
    
    public DSQLScriptRunnerParm setOutputRootName(String outputRootName) {
        this.outputRootName = outputRootName;
        return this;
    }
    
    public Schema getOutputRecordSchema() {
        return outputRecordSchema;
    }
    
    public DSQLScriptRunnerParm setOutputRecordSchema(Schema outputRecordSchema) {
        this.outputRecordSchema = outputRecordSchema;
        return this;
    }
    
    public String getDsqlScript() {
        return dsqlScript;
    }
    
    public DSQLScriptRunnerParm setDsqlScript(String dsqlScript) {
        this.dsqlScript = dsqlScript;
        return this;
    }
    
    public boolean isAllowJavaCall() {
        return allowJavaCall;
    }
    
    public DSQLScriptRunnerParm setAllowJavaCall(boolean allowJavaCall) {
        this.allowJavaCall = allowJavaCall;
        return this;
    }
    
    public Map<String, Object> getExecutionProperties() {
        return executionProperties;
    }

    public DSQLScriptRunnerParm setExecutionProperties(Map<String, Object> executionProperties) {
        this.executionProperties = executionProperties;
        return this;
    }

    public DSQLMapStatusHandler getMapStatusHandler() {
        return mapStatusHandler;
    }

    public DSQLScriptRunnerParm setMapStatusHandler(DSQLMapStatusHandler mapStatusHandler) {
        this.mapStatusHandler = mapStatusHandler;
        return this;
    }

    public ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    public DSQLScriptRunnerParm setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
        return this;
    }

    public MapExecutionDatabase getDatabaseExecutor() {
        return databaseExecutor;
    }

    public DSQLScriptRunnerParm setDatabaseExecutor(MapExecutionDatabase dbExec) {
        
        this.databaseExecutor = dbExec;        
        return this;
    }    

}
