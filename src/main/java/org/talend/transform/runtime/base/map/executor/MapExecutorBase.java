/*
 * Runs transformation maps for callers that address them by a map instance id, keeping one map
 * location per instance and one execution command per pair of instance and calling thread. A
 * single run builds a reader from the input IO config and a writer from the output IO config,
 * wraps both for streaming when the input is streamed, then calls the subclass hooks in the order
 * prolog, execute, epilog. Exceptions raised during a run are folded into the command's execution
 * status instead of propagating. When a map's config names a next map, the first map writes to a
 * temporary file that the next map then reads, and both statuses are merged. checkStatus decides
 * whether a status only gets logged or is turned into an exception, based on the exception
 * threshold.
 */
package org.talend.transform.runtime.base.map.executor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.CompositeSaxReader;
import org.talend.transform.io.CompositeSaxWriter;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SingleSaxReader;
import org.talend.transform.io.SingleSaxWriter;
import org.talend.transform.io.SingleSourceXMLReader;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.runtime.base.executor.ExecutorBase;
import org.talend.transform.runtime.base.executor.ExecutorWriterErrorHandler;
import org.talend.transform.runtime.base.status.ExecutionStatus;
import org.talend.transform.runtime.common.CommonExecutor;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorCallback;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.MapLocations;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.ResourceLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXParseException;

/**
 * Subclasses supply the config creation and the four execution hooks, and this base class wires
 * readers, writers, status and chaining around them.
 */
public abstract class MapExecutorBase<T extends CommonExecutor, V extends MapExecutorConfigBase>
        extends ExecutorBase<T, V> implements MapExecutor  {

    private static final Logger LOG = LoggerFactory.getLogger(MapExecutorBase.class);

    /**
     * One MiB (1024 * 1024 = 1048576 bytes) of buffering is used for both the output stream and
     * the input stream on the intermediary file of a chained run.
     */
    private static final int INTERMEDIARY_FILE_BUFFER_SIZE = 1024 * 1024;

    /**
     * Passed as the suffix argument of Files.createTempFile, so the intermediary file names end
     * with it.
     */
    private static final String INTERMEDIARY_FILE_PREFIX = ".tmp";

    /**
     * Passed as the prefix argument of Files.createTempFile.
     */
    private static final String INTERMEDIARY_FILE_NAME = "org.talend.transform.runtime.map.executor";

    /**
     * Keyed by the map thread id (instance id, "_", thread id), so each thread gets its own
     * command per instance. It is a concurrent map because several threads insert and remove
     * entries.
     */
    private Map<String, MapExecutionCommand> _executionCommands = new ConcurrentHashMap<>();
    /**
     * Maps an instance id to the location given at setUp. getExecutionCommand reads it when it
     * lazily creates a command.
     */
    private MapLocations _mapLocations = new MapLocations();


    @Override
    public MapExecutor setUp(String mapInstanceId, MapLocation mapLocation) throws MapConfigurationException {
        // The base class registers the location first, and only then is the instance bound to it.
        super.setUp(mapLocation);
        return setUpInstance(mapInstanceId, mapLocation);
    }

    /**
     * Same as the other setUp, but it hands the base class a config that was already built.
     */
    public MapExecutor setUp(String mapInstanceId, MapLocation mapLocation, V executorConfig) {
        super.setUp(mapLocation, executorConfig);

        return setUpInstance(mapInstanceId, mapLocation);

    }

    private MapExecutor setUpInstance(String mapInstanceId, MapLocation mapLocation) {

        // Registering again under an existing instance id replaces its location.
        _mapLocations.put(mapInstanceId, mapLocation);
        // Update the map location on the command if one already exists for this map instance and thread.
        MapExecutionCommand command = _executionCommands.get(getMapThreadId(mapInstanceId));

        if (command != null) {
            // Only the calling thread's command is re-pointed. Commands that other threads created
            // earlier for this instance keep the old location.
            command.setMapLocation(mapLocation);
        }
        return this;
    }


    // The map thread id is a composition of the map instance id and the current thread id
    public String getMapThreadId(String mapInstanceId) {
        // Instance "m1" on thread 17 gives "m1_17". String.valueOf turns a null instance id into
        // "null_17", not an exception.
        return new StringBuilder(String.valueOf(mapInstanceId)).append("_").append(Long.toString(Thread.currentThread().getId())).toString();
    }


    @Override
    public V createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation) {

        if (LOG.isDebugEnabled())  {
            LOG.debug("Set up map: {}", resourceLocation);
        }

        // Problems found while the config is built collect in this fresh status rather than being
        // thrown one by one.
        final MapExecutionStatus status = new ExecutionStatus();
        V config = createExecutorConfig(cl, resourceLocation, status);

        if (LOG.isDebugEnabled())  {
            LOG.debug("{}", config.toString());
        }

        // The supplier builds the exception only if checkStatus decides to throw. Below the
        // threshold, the status is only logged and the config is still returned.
        checkStatus(status, new Supplier<RuntimeException>() {
            @Override public RuntimeException get() {
                return new MapConfigurationException(status.toString());
            }
        });

        return config;
    }


    @Override
    public MapExecutionCommand createMapExecutionCommand(MapLocation mapLocation) {
        // The command is not registered in _executionCommands here. Registration happens only in
        // getExecutionCommand.
        MapExecutionCommandImpl command = new MapExecutionCommandImpl(this, mapLocation);
        return command;
    }


    public MapExecutionStatus execute(MapExecutionCommand command) throws MapConfigurationException, MapExecutionException {

        MapLocation mapLocation = command.getMapLocation();

        V config = getExecutorConfig(mapLocation);

        // A null config means setUp was never called for this location, so nothing can run.
        if (config == null) {
            throw new MapConfigurationException(Messages.getMessage("MapExecutorBase.MapNotSetup", mapLocation));
        }

        NextMapConfig nextMapConfig = config.getNextMapConfig();

        // Without a next-map config the map runs on its own. Otherwise the command's own output is
        // redirected into a chain.
        if (nextMapConfig == null) {
            return executeSingle(command);
        }
        else  {
            return executeInChain(nextMapConfig, command);
        }
    }

    private MapExecutionStatus executeSingle(MapExecutionCommand command) throws MapConfigurationException,
    MapExecutionException {

        MapLocation mapLocation = command.getMapLocation();

        long startTime = System.currentTimeMillis();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Execute map {}, starting at {}", mapLocation, new Date());
        }

        IOConfig inConfig = getInConfig(mapLocation);

        // The same streaming status object goes to both the reader wrapper and the writer wrapper,
        // so the two can coordinate through it.
        StreamingStatus streamingStatus = StreamingStatus.create(command.getExecutionProperties());

        // The reader and writer are built before the prolog runs, so failures while building them
        // are thrown directly and not recorded in a status.
        SourceXMLReader reader = getReader(command, inConfig, streamingStatus);
        ContentHandler writer = getWriter(command, inConfig, getOutConfig(mapLocation), streamingStatus);


        // The prolog installs a fresh execution status on the command. It must run before the try
        // block, because reportException and the epilog both write into that status.
        executionProlog(command);

        try {

            setReaderParams(command, reader);

            execute(command, reader, writer);

            // Call the success handler in case of a success execution
            if (command.getResultCallback() != null) {
                // A callback is installed only by setObjectResult(id, callback), which also sets
                // an ObjectResult, so the cast holds on that path.
                ObjectResult result = (ObjectResult)command.getResult();
                command.getResultCallback().setResult(result.getObject());
            }

        }
        catch(Exception e) {
            // The exception is recorded as a status item rather than rethrown. Whether the caller
            // sees an exception is decided later by the epilog's checkStatus.
            reportException(command, e);
        }
        finally {
            // The epilog runs on success and on failure alike, and it may throw
            // MapExecutionException when the recorded severity exceeds the threshold.
            executionEpilog(command, startTime);
        }


        return command.getExecutionStatus();

    }


    private MapExecutionStatus executeInChain(NextMapConfig nextMapConfig, MapExecutionCommand command)
            throws MapConfigurationException, MapExecutionException {

        // The next map is addressed by project name and relative path taken from the chaining
        // config.
        MapLocation nextMapLocation = new MapLocation(nextMapConfig.getProjectName(), nextMapConfig.getRelativePath());

        // The caller's targets are saved here, because the first map's output is redirected to the
        // intermediary file and the final targets go to the next map.
        Result finalResult = command.getResult();
        Map<String, Result> finalResults = command.getResults();

        // The file exists from this point on, and the outer finally deletes it whatever happens.
        File intermediaryFile = intermediaryFile();
        try {
            StreamResult intermediaryResult = intermediaryResult(intermediaryFile);
            command.setResult(intermediaryResult);

            MapExecutionStatus execStatus;
            try {
                execStatus = executeSingle(command);
            } finally {
                // The file is complete only once closed; the command gets back its own target even on failure.
                command.setResult(finalResult);
                closeIntermediary(intermediaryResult.getOutputStream());
            }

            // When the first map did not succeed, the next map is skipped and its status is
            // returned as is. The intermediary file is still deleted.
            if (!execStatus.isOK()) {
                return execStatus;
            }

            // The next command is fresh and not registered per thread. It shares only the
            // execution properties with the first command.
            MapExecutionCommand nextCommand = new MapExecutionCommandImpl(this, nextMapLocation)
                    .setExecutionProperties(command.getExecutionProperties());

            // The next map reads the intermediary file and writes to the caller's original result
            // or results.
            MapExecutionStatus chainedStatus = executeChainedMap(nextCommand,
                    intermediaryFile,
                    finalResult, finalResults);

            // Restores the caller's original targets on the command.
            command.setResults(finalResults);


            // The next map's items are appended to the first map's status. Each run's prolog adds
            // one INFO item, so a two-map chain returns at least two INFO items.
            execStatus.getStatusItems().addAll(chainedStatus.getStatusItems());

            return execStatus;
        } finally {
            // A failed deletion is only logged at debug level and never fails the run.
            if (!intermediaryFile.delete()) {
                LOG.debug("Could not delete intermediary file {}", intermediaryFile);
            }
        }
    }


    private MapExecutionStatus executeChainedMap(MapExecutionCommand nextCommand,
            File intermediaryFile,
            Result finalResult,
            Map<String, Result> finalResults)
                    throws MapConfigurationException, MapExecutionException {

        // Sets up the next map through the inherited single-argument setUp, so its config exists
        // when execute looks it up.
        setUp(nextCommand.getMapLocation());
        // The stream is opened only now, after the first map's output stream was closed and
        // flushed.
        StreamSource intermediarySource = intermediarySource(intermediaryFile);
        nextCommand.setSource(intermediarySource);
        nextCommand.setResult(finalResult);
        nextCommand.setResults(finalResults);

        final MapExecutionStatus execStatus;
        try {
            // This calls the public execute, so a next map that has its own next-map config starts
            // another chain level with its own intermediary file.
            execStatus = execute(nextCommand);
        } finally {
            // The input stream is closed even when the next map throws.
            closeIntermediary(intermediarySource.getInputStream());
        }
        // Reached only when execute returns normally.
        freeExecutionResources(nextCommand);

        return execStatus;

    }


    private StreamResult intermediaryResult(File intermediaryFile) throws MapConfigurationException {
        try {
            // FileOutputStream truncates the empty temp file. If it cannot be opened, the run
            // fails with a configuration exception before any map executes.
            OutputStream os = new FileOutputStream(intermediaryFile);
            os = new BufferedOutputStream(os, INTERMEDIARY_FILE_BUFFER_SIZE);
            return new StreamResult(os);
        } catch (FileNotFoundException e) {
            throw new MapConfigurationException(Messages.getMessage("MapExecutorBase.CannotCreateIntermediaryFile"), e);
        }
    }

    private StreamSource intermediarySource(File intermediaryFile) throws MapConfigurationException {
        try {
            InputStream is = new FileInputStream(intermediaryFile);
            is = new BufferedInputStream(is, INTERMEDIARY_FILE_BUFFER_SIZE);
            // The file URI is given as the system id, so readers can resolve relative references
            // and report locations against it.
            return new StreamSource(is, intermediaryFile.toURI().toString());

        } catch (FileNotFoundException e) {
            throw new MapConfigurationException(Messages.getMessage("MapExecutorBase.CannotCreateIntermediaryFile"), e);
        }
    }

    private void closeIntermediary(Closeable stream) {
        try {
            // For the output side, closing flushes the 1 MiB buffer, so the intermediary file is
            // complete only after this call.
            stream.close();
        } catch (IOException e) {
            // MapExecutionException is thrown here without a throws clause, so it is unchecked and
            // propagates through the enclosing finally blocks.
            throw new MapExecutionException(Messages.getMessage("MapExecutorBase.CannotCloseIntermediaryFile"), e);
        }
    }

    private File intermediaryFile() throws MapConfigurationException {
        try {
            // The file is created in the default temporary directory, with a name built from the
            // prefix, a generated part and the suffix.
            Path tempFile = Files.createTempFile(INTERMEDIARY_FILE_NAME, INTERMEDIARY_FILE_PREFIX);
            // The temporary file is removed by executeInChain once the chained run is over.
            return tempFile.toFile();

        } catch (IOException e) {
            throw new MapConfigurationException(Messages.getMessage("MapExecutorBase.CannotCreateIntermediaryFile"), e);
        }
    }


    /**
     * Streams the map output as an InputStream produced by the subclass. The prolog, the epilog
     * and exception reporting run only when the subclass calls back through the
     * OutputStreamCallback.
     */
    public InputStream executeToStream(MapExecutionCommand command) {

        MapLocation mapLocation = command.getMapLocation();

        // Captured when this method is called, so the elapsed time the epilog logs covers the time
        // from this call until done is signalled.
        long startTime = System.currentTimeMillis();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Execute map {} to stream, starting at {}", mapLocation, new Date());
        }

        IOConfig inConfig = getInConfig(mapLocation);
        IOConfig outConfig = getOutConfig(mapLocation);

        IOConfigCacheProvider writerCacheProvider = getIOConfigCacheProvider(mapLocation);

        Map<String, Object> executionProperties = command.getExecutionProperties();

        StreamingStatus streamingStatus = StreamingStatus.create(executionProperties);

        SourceXMLReader reader = getReader(command, inConfig, streamingStatus);

        // One error handler instance serves every writer the callback creates for this command.
        SaxWriterErrorHandler writerErrorHandler = new ExecutorWriterErrorHandler(command);

        try {

            return executeToStream(command, reader, new OutputStreamCallback() {

                @Override
                public void starting() {
                    executionProlog(command);
                }

                @Override
                public void done() throws MapExecutionException {
                    executionEpilog(command, startTime);
                }

                @Override
                public ContentHandler getWriter(OutputStream out) {
                    // A writer is built on demand for whatever OutputStream the subclass supplies.
                    // Streaming wrapping follows the same rule as getWriter.
                    return getWriterForStream(inConfig, outConfig, executionProperties,
                            writerCacheProvider, out, streamingStatus,
                            writerErrorHandler);
                }

                @Override
                public void setException(Exception e) {
                    reportException(command, e);
                }
            });

        } catch (IOException e) {
            // Checked I/O failures from the subclass surface as configuration exceptions.
            throw new MapConfigurationException(e);
        }
    }


    public void executionProlog(MapExecutionCommand command) {

        MapLocation mapLocation = command.getMapLocation();

        // Each run replaces the command's status, so items from a previous run on the same command
        // are dropped.
        final MapExecutionStatus status = new ExecutionStatus();
        // Every run starts with one INFO item that names the map's resource path.
        StatusItem si = status.addItem(SeverityLevel.INFO, 328);
        si.addDescription(201, Messages.getMessage("MapExecutorBase.Map", mapLocation.getResourcePath()));
        command.setExecutionStatus(status);

        // The subclass hook runs after the status is installed, so it can add its own items to it.
        executionProlog(command, status);
    }


    public void executionEpilog(MapExecutionCommand command, long startTime) throws MapExecutionException {
        MapLocation mapLocation = command.getMapLocation();
        if (LOG.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            LOG.debug("Execute map {}, ended at {}. Elapse time: {} ms",
                    new Object[]{ mapLocation, new Date(), (endTime - startTime) });

            LOG.debug("Execution Status {}", command.getExecutionStatus());
        }

        final MapExecutionStatus status = command.getExecutionStatus();

        // The subclass hook runs before the threshold check, so items it adds count toward the
        // decision to throw.
        executionEpilog(command, status);

        // Throws MapExecutionException carrying the status text only if the highest severity is
        // above the threshold. Otherwise the status is only logged.
        checkStatus(status, new Supplier<RuntimeException>() {
            @Override public RuntimeException get() {
                return new MapExecutionException(status.toString());
            }
        });

    }


    protected SourceXMLReader getReader(MapExecutionCommand command, IOConfig inConfig, StreamingStatus streamingStatus) {

        SourceXMLReader reader = getGenericReader(command, inConfig);

        // Only a single-source reader is wrapped for streaming. Composite readers stay unwrapped
        // even when the input config is streaming.
        if (IOConfigUtils.isStreaming(inConfig) && reader instanceof SingleSourceXMLReader) {
            reader = new StreamingXMLReader(IOConfigUtils.getStreamElemPath(inConfig), (SingleSourceXMLReader)reader, streamingStatus);
        }

        // The error handler is attached after any streaming wrapper.
        return addErrorHandler(reader, command);

    }

    protected ContentHandler getWriter(MapExecutionCommand command, IOConfig inConfig, IOConfig outConfig, StreamingStatus streamingStatus) {

        ContentHandler writer = getGenericWriter(command, outConfig);

        // Whether to stream is decided by the input config, but the stream element path comes from
        // the output config.
        if (IOConfigUtils.isStreaming(inConfig)) {
            return new StreamingXMLWriter(writer, IOConfigUtils.getStreamElemPath(outConfig), streamingStatus);
        }

        return writer;
    }

    protected ContentHandler getWriterForStream(IOConfig inConfig, IOConfig outConfig,
            Map<String, Object> executionProperties, IOConfigCacheProvider cacheProvider,
            OutputStream out, StreamingStatus streamingStatus, SaxWriterErrorHandler writerErrorHandler) {

        // The writer targets the supplied stream directly instead of the command's result.
        ContentHandler writer = getGenericWriterForStream(outConfig, executionProperties, cacheProvider, out, writerErrorHandler);

        if (IOConfigUtils.isStreaming(inConfig)) {
            return new StreamingXMLWriter(writer, IOConfigUtils.getStreamElemPath(outConfig), streamingStatus);
        }

        return writer;
    }


    protected ContentHandler getGenericWriterForStream(IOConfig outConfig,
            Map<String, Object> executionProperties, IOConfigCacheProvider cacheProvider,
            OutputStream out, SaxWriterErrorHandler writerErrorHandler) {

        // A fresh StreamResult wraps the given stream, so each writer owns its own result around
        // that stream.
        return new SingleSaxWriter(outConfig,
                executionProperties,
                cacheProvider,
                getFactoryClassLoader(),
                new StreamResult(out),
                writerErrorHandler);
    }


    /**
     * The writer is chosen in this order: for a multi output config, the results map if set, else
     * the single result if set, else neither. A non-multi config always gets a single writer fed
     * with command.getResult().
     */
    public ContentHandler getGenericWriter(MapExecutionCommand command, IOConfig outConfig) {

        ClassLoader cl = getFactoryClassLoader();
        // The cache provider here is looked up by the command's resource location, while the
        // reader side looks it up by the map location.
        IOConfigCacheProvider cacheProvider = getIOConfigCacheProvider(command.getResourceLocation());

        SaxWriterErrorHandler writerErrorHandler = new ExecutorWriterErrorHandler(command);

        if (IOConfigUtils.isMulti(outConfig)) {

            if (command.getResults() == null) {

                if (command.getResult() == null) {
                    return new CompositeSaxWriter(outConfig,
                            command.getExecutionProperties(),
                            cacheProvider,
                            cl,
                            writerErrorHandler);
                }
                return new CompositeSaxWriter(outConfig,
                        command.getExecutionProperties(),
                        cacheProvider,
                        cl,
                        command.getResult(),
                        writerErrorHandler);
            }

            return new CompositeSaxWriter(outConfig,
                    command.getExecutionProperties(),
                    cacheProvider,
                    cl,
                    command.getResults(),
                    writerErrorHandler);
        }

        return getSingleSaxWriter(outConfig,
                cacheProvider,
                cl,
                command.getResult(),
                command.getExecutionProperties(),
                writerErrorHandler);
    }


    /**
     * The reader is chosen in this order: the single source, then the sources map, then no source
     * at all. The input config decides between a composite reader and a single reader at each
     * step.
     */
    public SourceXMLReader getGenericReader(MapExecutionCommand command, IOConfig inConfig) {

        IOConfigCacheProvider cacheProvider = getIOConfigCacheProvider(command.getMapLocation());
        ClassLoader cl = getFactoryClassLoader();

        Source source = command.getSource();
        if (source != null) {
            // A single source still gets a composite reader when the input config carries a map
            // input element config.
            if (IOConfigUtils.hasMapInputElementIOConfig(inConfig)) {
                return new CompositeSaxReader(inConfig,
                        command.getExecutionProperties(),
                        cacheProvider,
                        cl,
                        source);
            } else {
                return new SingleSaxReader(inConfig,
                        command.getExecutionProperties(),
                        cacheProvider,
                        cl,
                        source);
            }
        }

        if (command.getSources() != null) {
            return new CompositeSaxReader(inConfig,
                    command.getExecutionProperties(),
                    cacheProvider,
                    cl,
                    command.getSources());

        }

        // With no sources given, more than one element config, for example two, yields a composite
        // reader. One config or none yields a single reader.
        if (inConfig.getElementIOConfigs().size() > 1) {
            return new CompositeSaxReader(inConfig,
                    command.getExecutionProperties(),
                    cacheProvider,
                    cl);
        }

        return new SingleSaxReader(inConfig,
                command.getExecutionProperties(),
                cacheProvider,
                cl);

    }

    public abstract V createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation, MapExecutionStatus status);

    public abstract void executionProlog(MapExecutionCommand command, MapExecutionStatus status);

    public abstract void execute(MapExecutionCommand command, SourceXMLReader reader, ContentHandler writer);

    public abstract void executionEpilog(MapExecutionCommand command, MapExecutionStatus status);

    public abstract InputStream executeToStream(MapExecutionCommand command, SourceXMLReader reader,
            OutputStreamCallback callback) throws IOException;


    public abstract void freeExecutionResources(MapExecutionCommand command);


    /**
     * An OK status returns silently. With a null threshold nothing is ever thrown, and the status
     * is only logged.
     */
    public void checkStatus(final MapExecutionStatus status, Supplier<RuntimeException> se) {

        SeverityLevel sl = status.getHighestSeverityLevel();
        if (sl.isOK()) {
            return;
        }

        if (getExceptionThreshold() != null) {
            // The comparison is strict: a severity equal to the threshold is logged, not thrown.
            if (sl.isGreaterThan(getExceptionThreshold())) {
                throw se.get();
            }
        }

        // Severity is inferior to the error threshold, we just issue a log
        switch(status.getHighestSeverityLevel()){
        case INFO:
            if (LOG.isInfoEnabled()) {
                LOG.info(status.toString());
            }
            break;
        case WARN:
            if (LOG.isWarnEnabled()) {
                LOG.warn(status.toString());
            }
            break;
        // Every level other than INFO and WARN is logged as an error, without checking whether
        // error logging is enabled.
        default:
            LOG.error(status.toString());
            break;
        }

    }


    /*
     * Report any uncaught exception into the execution status.
     * A SaxReaderException is reported as an error in the status.
     * Any other exception is reported as a fatal item on the status.
     */
    public void reportException(MapExecutionCommand command, Exception e) {

        // A MapExecutionException is unwrapped one cause at a time. For example, one wrapping a
        // SaxReaderException is recorded as an ERROR item with offset and line data, not as FATAL.
        if (e instanceof SaxReaderException) {
            reportSaxReaderException(command, (SaxReaderException)e);
        }
        else if (e instanceof MapExecutionException) {

            // In case the MapExecutionException has a cause, we unbox it and report the cause instead.

            if (e.getCause() != null) {
                // The recursion continues until it reaches a SaxReaderException, or an exception
                // that is not a MapExecutionException, or one with no cause.
                reportException(command, (Exception) e.getCause());
            }
            else  {
                reportGenericException(command, e);
            }
        }
        else  {
            reportGenericException(command, e);
        }
    }


    private void reportSaxReaderException(MapExecutionCommand command, SaxReaderException sre) {
        if (exceptionAlreadyReported(command.getExecutionStatus(), sre)) {
            return;
        }

        // The item uses the reader's own error number and ERROR severity, not the FATAL generic
        // code.
        StatusItem si = command.getExecutionStatus().addItem(SeverityLevel.ERROR, sre.getErrorNum());
        si.addDescription(201, sre.getMessage());
        // The long offset is cast to int before it is stored on the item.
        si.setByteOffset(((((int) sre.getOffset()))));
        si.setSide(1);

        // When the SaxReaderException carries an identifying path, it is added to the status item.
        if (sre.getIdentifyingPath() != null && !sre.getIdentifyingPath().isEmpty()) {
            si.addDescription(Messages.getMessage("MapExecutorBase_ReadElement"), sre.getIdentifyingPath());
            si.addNode(102, ModelType.MAP.getNumValue(), command.getResourceLocation().getFilePath(),
                    ModelType.MAP_ELEMENT.getNumValue(), sre.getIdentifyingPath());
        }
        si.setLineNumber(sre.getLineNumber());
        si.setColumnNumber(sre.getColumnNumber());
        si.setSystemId(sre.getSystemId());
    }


    private void reportGenericException(MapExecutionCommand command, Exception e) {
        if (exceptionAlreadyReported(command.getExecutionStatus(), e)) {
            return;
        }

        // The exception is attached to the item, and that is what exceptionAlreadyReported later
        // scans.
        StatusItem si = command.getExecutionStatus().addItem(SeverityLevel.FATAL, 202, e);

        // The description is added only when a message exists. Its absence does not stop the item
        // from being recorded.
        if (e.getMessage() != null) {
            si.addDescription(200, e.getMessage());
        }

        // For parse errors, the position from the parser is copied onto the item.
        if (e instanceof SAXParseException) {
            SAXParseException se = (SAXParseException)e;
            si.setLineNumber(se.getLineNumber());
            si.setColumnNumber(se.getColumnNumber());
            si.setSystemId(se.getSystemId());
        }

    }


    private boolean exceptionAlreadyReported(MapExecutionStatus es, Exception e) {
        // A new exception is skipped when any existing item's exception appears somewhere in its
        // cause chain. For example, if an item holds exception X and the new exception wraps X, no
        // second item is added.
        return es.getStatusItems().stream().anyMatch(si -> containsClause(e, si.getException()));
    }


    private boolean containsClause(Throwable container, Throwable cause) {

        // A null container or cause, or a chain that runs out, ends the walk with no match.
        if (container == null  || cause == null) {
            return false;
        }

        // Matching starts at the container's causes: the container itself is never compared with
        // the item's exception.
        if (container == cause) {
            return false;
        }

        if (container.getCause() == cause) {
            return true;
        }

        // Moves one level down the container's cause chain and tries again.
        return containsClause(container.getCause(), cause);
    }


    @Override
    public void cleanUp() {
        // Both registries are cleared after the base cleanup, so every instance must be set up
        // again before commands can find a location.
        LOG.debug("Clean up all resources");
        super.cleanUp();
        _mapLocations.clear();
        _executionCommands.clear();
    }


    public Map<String, MapExecutionCommand> getExecutionCommands() {
        // Returns the live map, so removals through it affect the registry directly.
        return _executionCommands;
    }


    public MapLocations getMapLocations() {
        return _mapLocations;
    }

    // ====================================================================
    // Implementation of MapExecutor
    // ====================================================================

    @Override
    public MapExecutionStatus execute(String mapInstanceId) throws MapConfigurationException, MapExecutionException {
        // The command for this instance on the calling thread is created on first use and reused
        // afterwards.
        return getExecutionCommand(mapInstanceId).execute();
    }

    @Override
    public InputStream executeToStream(String mapInstanceId) throws MapConfigurationException  {
        return getExecutionCommand(mapInstanceId).executeToStream();
    }

    @Override
    public void freeExecutionResources(String mapInstanceId) {
        // Only the calling thread's command is dropped. The next call creates a new command, so
        // sources, results and properties set earlier must be set again.
        getExecutionCommands().remove(getMapThreadId(mapInstanceId));
    }

    @Override
    public MapExecutor setObjectResult(String mapInstanceId, MapExecutorCallback callback) {
        // A fresh ObjectResult is installed before the callback, and executeSingle later passes
        // its object to the callback.
        setObjectResult(mapInstanceId, new ObjectResult());
        getExecutionCommand(mapInstanceId).setResultCallback(callback);
        return this;
    }

    @Override
    public MapExecutor setObjectResult(String mapInstanceId, Object objectResult) {
        getExecutionCommand(mapInstanceId).setObjectResult(objectResult);
        return this;
    }

    @Override
    public MapExecutor setObjectSource(String mapInstanceId, Object objectSource) {
        getExecutionCommand(mapInstanceId).setObjectSource(objectSource);
        return this;
    }

    @Override
    public MapExecutor setSources(String mapInstanceId, Map<String, Source> sources) {
        getExecutionCommand(mapInstanceId).setSources(sources);
        return this;
    }

    @Override
    public MapExecutor setResult(String mapInstanceId, Result result) {
        getExecutionCommand(mapInstanceId).setResult(result);
        return this;
    }

    @Override
    public MapExecutor setResults(String mapInstanceId, Map<String, Result> results) {
        getExecutionCommand(mapInstanceId).setResults(results);
        return this;
    }


    @Override
    public MapExecutor setExecutionProperties(String mapInstanceId, Map<String, Object> props) {
        getExecutionCommand(mapInstanceId).setExecutionProperties(props);
        return this;
    }


    @Override
    public MapExecutor setSource(String mapInstanceId, Source source) {
        getExecutionCommand(mapInstanceId).setSource(source);
        return this;
    }


    @Override
    public MapExecutionStatus getLastExecutionStatus(String mapInstanceId) {
        // Returns null when the calling thread has not yet created a command for this instance,
        // instead of creating one.
        MapExecutionCommand command = getExecutionCommands().get(getMapThreadId(mapInstanceId));
        if (command == null) {
            return null;
        }
        return command.getExecutionStatus();
    }

    private MapExecutionCommand getExecutionCommand(String mapInstanceId) {

        String mapThreadId = getMapThreadId(mapInstanceId);

        // The get and the put are not atomic, but the key embeds the current thread id, so two
        // threads calling this method never share a key.
        MapExecutionCommand command = getExecutionCommands().get(mapThreadId);
        if (command != null) {
            return command;
        }

        // The command is bound to the location that setUp registered for this instance id.
        command = createMapExecutionCommand(getMapLocation(mapInstanceId));

        getExecutionCommands().put(mapThreadId, command);

        return command;
    }


    private MapLocation getMapLocation(String mapInstanceId) {
        // The lookup goes by instance id alone and does not depend on the thread, unlike the
        // command lookup.
        return getMapLocations().get(mapInstanceId);
    }

}
