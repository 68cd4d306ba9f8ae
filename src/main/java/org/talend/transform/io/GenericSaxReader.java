/*
 * Base for readers that build a SaxReader chain for each element from an IOConfig, holding the
 * configuration, cache provider, factory class loader and execution properties they share.
 * getSaxReader resolves an element's schema and configuration and creates the reader through the
 * element's factory. It then wraps the reader for trimming and nested elements and attaches this
 * reader's error handler. parse ignores the given InputSource, and setFeature ignores every
 * feature. A LocatorHolder is handed out so callers keep one Locator object whose position follows
 * whatever locator is set later.
 */
package org.talend.transform.io;

import java.io.IOException;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.XMLFilterImpl;

public abstract class GenericSaxReader extends XMLFilterImpl implements SourceXMLReader, DsqlSaxReader {

    private final IOConfig _ioConfig;

    private final IOConfigCacheProvider _cacheProvider;

    /**
     * Created once and never replaced, so the object from getLocator stays valid across setLocator
     * calls.
     */
    private final LocatorHolder _locatorHolder = new LocatorHolder();

    private final ClassLoader _factoryCl;

    private final Map<String, Object> _executionProperties;

    private boolean _ignoreSkipLines;
    
    private boolean _usedWithDsqlRuntime;

    public GenericSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl) {
        this._ioConfig = ioConfig;
        this._cacheProvider = cacheProvider;
        this._factoryCl = factoryCl;
        _executionProperties = executionProperties;
    }

    @Override
    public void setUsedWithDsqlRuntime(boolean usedWithDsqlRuntime) {
        _usedWithDsqlRuntime = usedWithDsqlRuntime;
    }

    @Override
    public boolean isUsedWithDsqlRuntime() {
        return _usedWithDsqlRuntime;
    }
    
    /**
     * NestedSaxFilter, when added, wraps the TrimSaxFilter, which wraps the factory's reader, so
     * the returned object is the outermost layer.
     */
    public SaxReader getSaxReader(String elemPath, ElementIOConfig elemIOConfig, Map<String, Object> executionProperties) {
        Schema schema = _cacheProvider.getSchemaFromConfig(elemPath, elemIOConfig);
        // The cached configuration is shared, so skip lines are ignored on a fresh one.
        RepConfiguration readerConfig = isIgnoreSkipLines()
                ? IOConfigUtils.getRepConfigurationFactory(elemIOConfig, _factoryCl).getConfiguration(elemIOConfig, schema)
                : _cacheProvider.getConfiguration(elemPath, elemIOConfig);
        // A null configuration skips the skip-lines flag here and the trim wrapper below.
        if (readerConfig != null) {
            readerConfig.setIgnoreSkipLines(isIgnoreSkipLines());
        }
        String recordPathToRoot = elemIOConfig.getRecordElementPath();
        if (recordPathToRoot == null) {
            // Without an explicit record path, falls back to the name AvroSchemaUtils reports as
            // the schema's original name.
            recordPathToRoot = AvroSchemaUtils.getOriginalName(schema);
        }
        SaxReaderFactory factory = IOConfigUtils.getReaderFactory(elemIOConfig, _factoryCl);
        // From here on, the reader in use is the object setRecordElementPathToRoot returns.
        SaxReader reader = factory.getReader(readerConfig, schema, executionProperties).setRecordElementPathToRoot(
                recordPathToRoot);
        if (reader instanceof DsqlSaxReader) {
            ((DsqlSaxReader) reader).setUsedWithDsqlRuntime(isUsedWithDsqlRuntime());
        }
        if (readerConfig != null && readerConfig.isTrimInput()) {
            reader = new TrimSaxFilter(reader);
        }
        Map<String, ElementIOConfig> nestedElems = elemIOConfig.getNestedElementIOConfigs();
        // An empty map is treated like null: no NestedSaxFilter is added.
        if (nestedElems != null && nestedElems.size() > 0) {
            reader = new NestedSaxFilter(reader, schema, nestedElems, executionProperties, _factoryCl);
        }
        // The wrappers pass the handler on to the reader they wrap.
        reader.setErrorHandler(getErrorHandler());
        return reader;
    }

    /**
     * Each feature request is accepted and ignored; none raises SAXNotRecognizedException or
     * SAXNotSupportedException.
     */
    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
    }

    public IOConfig getIOConfig() {
        return _ioConfig;
    }

    @Override
    public void parse(InputSource input) throws SAXException, IOException {
        // The InputSource argument is not used; parsing is left to the no-argument parse.
        parse();
    }

    public Locator getLocator() {
        return _locatorHolder;
    }

    public void setLocator(Locator locator) {
        _locatorHolder.setLocator(locator);
    }

    /**
     * Stands in for the current Locator; before one is set, line and column are 0 and both ids are
     * null.
     */
    public class LocatorHolder implements Locator {

        private Locator _locator;

        public int getColumnNumber() {
            return (_locator == null) ? 0 : _locator.getColumnNumber();
        }

        public int getLineNumber() {
            return (_locator == null) ? 0 : _locator.getLineNumber();
        }

        public String getPublicId() {
            return (_locator == null) ? null : _locator.getPublicId();
        }

        public String getSystemId() {
            return (_locator == null) ? null : _locator.getSystemId();
        }

        public Locator getLocator() {
            return _locator;
        }

        public void setLocator(Locator locator) {
            this._locator = locator;
        }
    }

    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }
    
    /**
     * getSaxReader reads this flag for each reader it builds, so it takes effect only on readers
     * built after it is set.
     */
    public void ignoreSkipLines(boolean ignoreSkipLines) {
        this._ignoreSkipLines = ignoreSkipLines;
    }

    public boolean isIgnoreSkipLines() {
        return _ignoreSkipLines;
    }
}
