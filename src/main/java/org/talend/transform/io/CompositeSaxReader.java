/*
 * Merges several sources into one SAX event stream under a single document and root element. Each
 * constructor resolves a map from configuration keys to sources and checks those keys against the
 * configuration. parse walks the entries in map order. The first entry's reader opens the document
 * and a root element named by that entry's record element name; that entry's own source is not
 * parsed. Each later reader is put into no-document-handling mode and parses its source into the
 * same content handler, optionally wrapped in an extra element. The first reader then closes the
 * root element and the document.
 */
package org.talend.transform.io;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Source;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigChecker;
import org.talend.transform.io.config.IOConfigUtils;
import org.xml.sax.SAXException;

public class CompositeSaxReader extends GenericSaxReader {
    
    private final Map<String, Source> _sources;

    public CompositeSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, Map<String, Source> sources) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl);

        // Sources are resolved from the given map, and the check validates their keys against the
        // configuration.
        _sources = IOConfigUtils.getSourcesForConfig(ioConfig, sources, executionProperties);
        IOConfigChecker.check(_sources.keySet(), ioConfig);
    }
    
    public CompositeSaxReader( IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl);
        // Sources are resolved from the configuration and execution properties alone.
        _sources = IOConfigUtils.getSources( ioConfig, executionProperties );
        IOConfigChecker.check(_sources.keySet(), ioConfig);
    }

    public CompositeSaxReader(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader cl, Source source) {
        super(ioConfig, executionProperties, cacheProvider, cl);

        // Sources are resolved for the configuration from a single source.
        _sources = IOConfigUtils.getSourcesForConfig(ioConfig, source, executionProperties);
        IOConfigChecker.check(_sources.keySet(), ioConfig);

    }

    @Override
    public void parse() throws SAXException, IOException {
        SaxReader wrapperReader = null;
        String rootElementName = null;
        // The map's iteration order decides which entry becomes the wrapper and the order in which
        // sources appear in the output.
        for (Map.Entry<String, Source> entry : _sources.entrySet()) {
            ElementIOConfig elemIOConfig = IOConfigUtils.getElementIOConfig(getIOConfig(), entry.getKey());
            SaxReader reader = getSaxReader(entry.getKey(), elemIOConfig, getExecutionProperties());
            // Every reader writes to the composite's handler, so all events form one stream.
            reader.setContentHandler(getContentHandler());
            if (wrapperReader == null) {
                wrapperReader = reader;
                // the first reader starts the document and the root element that wraps all other sources
                wrapperReader.startDocument();
                // The root element takes the record element name of the first entry only.
                rootElementName = IOConfigUtils.getRecordElementName(elemIOConfig);

                wrapperReader.startElement( rootElementName );


            } else {
                // set the no document handling flag to true, so document will not been
                // started.
                reader.setNoDocumentHandling(true);
                // keys with more than three segments are wrapped in an element named after the third one
                String[] levels = entry.getKey().split("/");
                String parentNode = null;
                // Example: the key "a/b/c/d" splits into four levels, so its output is wrapped in
                // an element "c"; "a/b/c" has only three levels, so it gets no wrapper.
                if (levels.length > 3) {
                    parentNode = levels[2];
                }

                // start the node and set it as parent

                if (parentNode != null) {
                    // The wrapper element is opened through the first reader, not the child
                    // reader, and is closed the same way after the child finishes parsing.
                    wrapperReader.startElement( parentNode );
                }

                // With document handling off, the child emits only its elements, which then nest
                // inside the root element and any wrapper.
                reader.parse(entry.getValue());
                if (parentNode != null) {
                    wrapperReader.endElement( parentNode );
                }
            }
        }

        // close the wrapper
        wrapperReader.endElement( rootElementName );
        // The document is ended through the reader that started it.
        wrapperReader.endDocument();
    }

}
