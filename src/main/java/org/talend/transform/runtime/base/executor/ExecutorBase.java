package org.talend.transform.runtime.base.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Result;

import org.talend.transform.io.GenericSaxReader;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SingleSaxWriter;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCache;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.runtime.base.map.executor.MapExecutorConfigBase;
import org.talend.transform.runtime.common.CommonExecutor;
import org.talend.transform.runtime.common.ExecutionPropertiesUtils;
import org.talend.transform.runtime.common.LoggingLevel;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.ResourceLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * Keeps, per resource id, the configuration of each resource set up on the executor and the cache
 * of its IO configurations, and builds the readers and writers of its runs.
 */
public abstract class ExecutorBase<T extends CommonExecutor, V extends MapExecutorConfigBase> implements CommonExecutor {

    /**
     * Both maps are keyed by resource id and may be used from several threads. ConcurrentHashMap
     * rejects a null id.
     */
    private final Map<String, V> _executorConfigs = new ConcurrentHashMap<>();

    private final Map<String, IOConfigCacheProvider> _cacheProviders = new ConcurrentHashMap<>();

    private final ClassLoader _factoryClassLoader;

    private LoggingLevel _loggingLevel = LoggingLevel.NONE;

    private SeverityLevel _exceptionThreshold;

    protected ExecutorBase() {
        // Map resources and factory classes are looked up through the loader of the thread that
        // creates the executor, else through the executor's own loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The loader is fixed at construction; later calls from other threads still use it.
        _factoryClassLoader = cl != null ? cl : getClass().getClassLoader();
    }

    public abstract V createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation);

    protected abstract T self();

    /**
     * Reads the configuration of the resource, once per resource id.
     */
    public void setUp(ResourceLocation resourceLocation) {
        // The check and the put are separate steps, so two concurrent first calls may both build a
        // configuration; the last one stored is kept.
        if (!_executorConfigs.containsKey(resourceLocation.getId())) {
            setUp(resourceLocation, createExecutorConfig(getFactoryClassLoader(), resourceLocation));
        }
    }

    /**
     * Sets the configuration of the resource, replacing any earlier one and its cache.
     */
    public void setUp(ResourceLocation resourceLocation, V executorConfig) {
        // Every configuration gets a new cache, so IO configurations cached for a replaced one are
        // not reused.
        _cacheProviders.put(resourceLocation.getId(), new IOConfigCache(getFactoryClassLoader()));
        _executorConfigs.put(resourceLocation.getId(), executorConfig);
    }

    public V getExecutorConfig(ResourceLocation resourceLocation) {
        return _executorConfigs.get(resourceLocation.getId());
    }

    public IOConfig getInConfig(ResourceLocation resourceLocation) {
        // Throws NullPointerException when the resource has not been set up.
        return getExecutorConfig(resourceLocation).getInConfig();
    }

    public IOConfig getOutConfig(ResourceLocation resourceLocation) {
        return getExecutorConfig(resourceLocation).getOutConfig();
    }

    public IOConfigCacheProvider getIOConfigCacheProvider(ResourceLocation resourceLocation) {
        return _cacheProviders.get(resourceLocation.getId());
    }

    public ClassLoader getFactoryClassLoader() {
        return _factoryClassLoader;
    }

    /**
     * Passes the reader options of the execution properties to the reader, or to the reader that a
     * filter wraps.
     */
    public void setReaderParams(MapExecutionCommand command, SourceXMLReader reader) {
        XMLReader r = reader;
        // Filters are unwrapped until a GenericSaxReader is found. A filter with no parent, or a
        // reader of any other kind, ends the walk and nothing is set.
        while (!(r instanceof GenericSaxReader) && r instanceof XMLFilter) {
            r = ((XMLFilter) r).getParent();
        }
        if (r instanceof GenericSaxReader) {
            ((GenericSaxReader) r).ignoreSkipLines(ExecutionPropertiesUtils.ignoreSkipLines(command.getExecutionProperties()));
        }
    }

    /**
     * Makes the reader report its warnings and errors into the command's execution status.
     */
    public SourceXMLReader addErrorHandler(SourceXMLReader reader, MapExecutionCommand command) {
        // Replaces any error handler already set on the reader; the same reader is returned.
        reader.setErrorHandler(new ExecutorWriterErrorHandler(command));
        return reader;
    }

    public ContentHandler getSingleSaxWriter(IOConfig outConfig, IOConfigCacheProvider cacheProvider, ClassLoader cl,
            Result result, Map<String, Object> executionProperties, SaxWriterErrorHandler writerErrorHandler) {
        return new SingleSaxWriter(outConfig, executionProperties, cacheProvider, cl, result, writerErrorHandler);
    }

    public String getVersion() {
        // Null when the package has no implementation version in its manifest.
        return getClass().getPackage().getImplementationVersion();
    }

    @Override
    public T setLoggingLevel(LoggingLevel level) {
        _loggingLevel = level;
        return self();
    }

    @Override
    public T setLoggingLevel(String level) {
        return setLoggingLevel(LoggingLevel.toLoggingLevel(level));
    }

    public SeverityLevel getExceptionThreshold() {
        // Null until a threshold is set.
        return _exceptionThreshold;
    }

    @Override
    public T setExceptionThreshold(SeverityLevel threshold) {
        _exceptionThreshold = threshold;
        return self();
    }

    @Override
    public boolean isEclipseRuntime() {
        return false;
    }

    @Override
    public void cleanUp() {
        // Afterwards every resource must be set up again before use; lookups return null until
        // then.
        _executorConfigs.clear();
        _cacheProviders.clear();
    }
}
