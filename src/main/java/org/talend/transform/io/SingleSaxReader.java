/*
 * Reads one XML source through a single SaxReader chosen from the I/O configuration. Construction
 * records the source and then validates the configuration. The source is either given by the
 * caller or derived from the configuration and execution properties. parse() picks the element
 * configuration, preferring the first map input configuration when one exists. It then obtains a
 * reader for that configuration, attaches this object's content handler and parses the stored
 * source.
 */
package org.talend.transform.io;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.Source;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigChecker;
import org.talend.transform.io.config.IOConfigUtils;
import org.xml.sax.SAXException;

public class SingleSaxReader extends GenericSaxReader implements SingleSourceXMLReader {

    /**
     * Fixed at construction; every parse() call reads this same source.
     */
    private final Source _source;

    public SingleSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, Source source) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl);
        _source = source;
        IOConfigChecker.check(ioConfig);
    }

    /**
     * Derives the source from the configuration and execution properties, then delegates to the
     * main constructor.
     */
    public SingleSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl) {
        this(ioConfig, executionProperties, cacheProvider, factoryCl,
                IOConfigUtils.getSource(ioConfig, executionProperties));
    }

    @Override
    public void parse() throws IOException, SAXException {
        final Map.Entry<String, ElementIOConfig> entry = IOConfigUtils.getElemIOConfigEntry(getIOConfig());
        final ElementIOConfig elementIoConfig = entry.getValue();
        SaxReader reader = null;

        // a map input configuration, when present, takes precedence over the element's own configuration
        final Map.Entry<String, ElementIOConfig> mapInputIoConfig = Optional
                .ofNullable(elementIoConfig.getMapInputElementIOConfig())
                .map(mapInputElementIoConfig -> mapInputElementIoConfig.entrySet().stream().findFirst().orElse(null))
                .orElse(null);

        // A non-null but empty map input configuration yields null here, so the element's own
        // configuration is used instead.
        if (mapInputIoConfig != null) {
            reader = getSaxReader(mapInputIoConfig.getKey(), mapInputIoConfig.getValue(), getExecutionProperties());
        } else {
            reader = getSaxReader(entry.getKey(), elementIoConfig, getExecutionProperties());
        }

        // The handler is set before parsing so that every event the parse produces reaches it.
        reader.setContentHandler(getContentHandler());
        reader.parse(_source);
    }

    public Source getSource() {
        return _source;
    }

}
