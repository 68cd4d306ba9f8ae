/*
 * Runs a DSQL script as a map. setUp or createExecutorConfig builds a config that holds the input
 * and output IOConfigs and the script text, and prepares the shared database executor. execute
 * fetches that config by map location and gathers schemas, root names, command options and a
 * per-run status handler into a runner parameter object. It then installs a script handler on the
 * reader, so parsing the input feeds the runner, which runs the script when the input document
 * ends. executeToStream runs the same path inside a pipe producer, and close and cleanUp release
 * the database executor.
 */
package org.talend.transform.runtime.dsql;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.DsqlSaxReader;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.utils.PipeStreamUtils;
import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.base.map.executor.MapExecutorBase;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.ResourceLocation;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class DSQLMapExecutor extends MapExecutorBase<DSQLMapExecutor, DSQLMapExecutorConfig>
    implements MapExecutor, Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(DSQLMapExecutor.class);

    /**
     * One database executor per instance, shared by every run of this executor and released by
     * close and cleanUp.
     */
    private MapExecutionDatabase _databaseExecutor = new MapExecutionDatabase();

    public DSQLMapExecutor() {
        // createNew builds fresh instances through this constructor, so each one logs its version
        // at debug level.
        LOG.debug(Messages.getMessage("DSQLMapExecutor.Greetings", getVersion()));
    }

    /**
     * Configures the executor from in-memory settings rather than classpath resources, and stores
     * the DSQL text as given. Database properties are applied only when present, so a null or
     * empty map leaves the database executor untouched. Returns this for chaining.
     */
    public MapExecutor setUp(
            String mapInstanceId,
            MapLocation mapLocation,
            IOConfig inProps,
            IOConfig outProps,
            Map<String, Properties> databaseProperties,
            NextMapConfig nextMapConfig,
            String dsql) {
        super.setUp(mapInstanceId, mapLocation, new DSQLMapExecutorConfig(inProps, outProps, nextMapConfig, dsql));
        if (databaseProperties != null && !databaseProperties.isEmpty()) {
            _databaseExecutor.setUp(databaseProperties);
        }
        return self();
    }

    @Override
    public DSQLMapExecutorConfig createExecutorConfig(
            ClassLoader cl,
            ResourceLocation resourceLocation,
            MapExecutionStatus status) {
        // Points the database executor at the resource location, using the same class loader that
        // the config uses to read the DSQL source.
        _databaseExecutor.setUp(cl, resourceLocation);
        return new DSQLMapExecutorConfig(cl, resourceLocation.getProjectName(), resourceLocation.getPath());
    }

    @Override
    public void execute(MapExecutionCommand command, SourceXMLReader reader, ContentHandler writer) {
        try {
            MapLocation mapLocation = command.getMapLocation();
            DSQLMapExecutorConfig config = getExecutorConfig(mapLocation);
            IOConfigCacheProvider cacheProvider = getIOConfigCacheProvider(mapLocation);
            IOConfig inConfig = config.getInConfig();
            IOConfig outConfig = config.getOutConfig();
            // A fresh status handler per run routes script and SAX diagnostics into this command's
            // execution status.
            DSQLMapStatusHandler statusHandler = new DSQLMapStatusHandler(mapLocation, command.getExecutionStatus());
            DSQLScriptRunnerParm parms = new DSQLScriptRunnerParm()
                    .setOutputWriter(writer)
                    .setInputRootName(inConfig.getRootName())
                    .setInputRecordSchema(inConfig.getSchema(cacheProvider))
                    .setOutputRootName(outConfig.getRootName())
                    .setOutputRecordSchema(outConfig.getSchema(cacheProvider))
                    .setDsqlScript(config.getDSQL())
                    .setAllowJavaCall(command.isAllowJavaCall())
                    .setExecutionProperties(command.getExecutionProperties())
                    .setDatabaseExecutor(_databaseExecutor)
                    .setMapStatusHandler(statusHandler)
                    .setProgressMonitor(command.getProgressMonitor());

            // Only the Mavro-based runner is created, and the reader's events reach it through the
            // script handler.
            DSQLScriptRunner runner = createDSQLScriptRunner(parms);
            DSQLMapScriptHandler scriptHandler = new DSQLMapScriptHandler(runner);
            // The script handler becomes the reader's content handler, so parse drives the whole
            // run, including script execution at end of document.
            reader.setContentHandler(scriptHandler);
            reader.parse();
        } catch (IOException | SAXException e) {
            // Checked I/O and SAX failures are rethrown as an unchecked MapExecutionException that
            // keeps the message and cause.
            throw new MapExecutionException(e.getMessage(), e);
        }
    }

    private DSQLScriptRunner createDSQLScriptRunner(DSQLScriptRunnerParm parms) {
        return new DSQLScriptMavroRunner(parms);
    }

    @Override
    public InputStream executeToStream(
            MapExecutionCommand command,
            SourceXMLReader reader,
            OutputStreamCallback callback) throws IOException {
        // The producer writes the mapped result into the pipe's output stream, and the caller
        // reads it from the returned stream.
        return PipeStreamUtils.get(new PipeStreamUtils.PipeProducer() {

            @Override
            public void execute(OutputStream out) throws IOException {
                // starting is called before execution and done is called in finally, so done runs
                // even when execute fails. Execution failures are handed to the callback instead
                // of propagating.
                callback.starting();
                try {
                    DSQLMapExecutor.this.execute(command, reader, callback.getWriter(out));
                } catch (Exception e) {
                    callback.setException(e);
                } finally {
                    try {
                        callback.done();
                    } catch (MapExecutionException e) {
                        // Only a failure from done escapes, converted to IOException because the
                        // producer method declares only that type.
                        throw new IOException(e);
                    }
                }
            }
        });
    }

    @Override
    public SourceXMLReader getGenericReader(MapExecutionCommand command, IOConfig inConfig) {
        SourceXMLReader genericReader = super.getGenericReader(command, inConfig);
        // A DsqlSaxReader is marked as used with the DSQL runtime, and any other reader type is
        // returned unchanged.
        if (genericReader instanceof DsqlSaxReader) {
            ((DsqlSaxReader) genericReader).setUsedWithDsqlRuntime(true);
        }

        return genericReader;
    }

    @Override
    public void close() {
        _databaseExecutor.close();
    }

    @Override
    public void cleanUp() {
        // Base cleanup runs first, then the shared database executor is released, the same release
        // that close performs.
        super.cleanUp();
        _databaseExecutor.close();
    }

    @Override
    public void executionProlog(MapExecutionCommand command, MapExecutionStatus status) {
        // Do nothing
    }

    @Override
    public void executionEpilog(MapExecutionCommand command, MapExecutionStatus status) {
        // Do nothing
    }

    @Override
    public void freeExecutionResources(MapExecutionCommand command) {
        // Do nothing
    }

    @Override
    public MapExecutor createNew() {
        return new DSQLMapExecutor();
    }

    @Override
    protected DSQLMapExecutor self() {
        // Returning this lets the base class's fluent methods keep the concrete executor type.
        return this;
    }

    @Override
    public boolean isStandardRuntime() {
        return false;
    }

    @Override
    public boolean isDSQLRuntime() {
        // Marks this executor as the DSQL runtime, and isStandardRuntime reports false.
        return true;
    }
}
