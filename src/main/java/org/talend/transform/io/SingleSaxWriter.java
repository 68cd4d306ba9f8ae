/*
 * Writes SAX events to a single Result through one SaxWriter built from the configured element.
 * The constructor validates the configuration, takes its single element path and configuration,
 * and creates an initial writer. Each event is forwarded to the current writer. When a started
 * element's path equals the configured path, the writer may be replaced using that element's
 * attributes before the event is passed on. Start events reach the superclass before the writer,
 * and end events reach the writer before the superclass.
 */
package org.talend.transform.io;

import java.util.Map;

import javax.xml.transform.Result;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigChecker;
import org.talend.transform.io.config.IOConfigUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SingleSaxWriter extends GenericSaxWriter {

    private final String _elemPath;

    private final ElementIOConfig _elemIOConfig;

    private final Result _result;

    /**
     * Not final because startElement can swap it for another writer; getCurrentSaxWriter reports
     * whichever writer is current.
     */
    private SaxWriter _writer;

    public SingleSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, Result result,
            SaxWriterErrorHandler writerErrorHandler) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl, writerErrorHandler);
        IOConfigChecker.check(ioConfig);

        final Map.Entry<String, ElementIOConfig> entry = IOConfigUtils.getElemIOConfigEntry(getIOConfig());
        _elemPath = entry.getKey();
        _elemIOConfig = entry.getValue();
        _result = result;
        _writer = newSaxWriter(_elemPath, _elemIOConfig, executionProperties, result);
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        _writer.characters(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        _writer.endDocument();
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        _writer.endElement(uri, localName, qName);
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        _writer.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The superclass sees the element first, so getElementPath is read after it has handled
        // this start event.
        super.startElement(uri, localName, qName, attributes);
        if (_elemPath.equals(getElementPath())) {

            // get or create the writer to set as a new filter content handler.
            _writer = getOrCreateWriter(_writer, _result, _elemPath, _elemIOConfig, attributes);
        }
        // Runs for every element, so the element that triggered a swap is written by the new
        // writer.
        _writer.startElement(uri, localName, qName, attributes);
    }

    @Override
    public SaxWriter getCurrentSaxWriter() {
        return _writer;
    }
}
