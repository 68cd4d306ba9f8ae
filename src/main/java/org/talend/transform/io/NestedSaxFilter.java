/*
 * Forwards SAX events from a wrapped reader to the downstream handler while tracking the element
 * path inside the main record. When an element whose path was configured as nested starts, the
 * filter creates a reader for that element's own representation and buffers the element's text
 * instead of forwarding it. At the element's end the buffered text is parsed by that reader, which
 * emits events straight to this filter's content and error handlers with document and root-element
 * events suppressed. Factories, schemas, configurations and record paths for each nested path are
 * prepared once in the constructor and looked up by XPath during parsing.
 */
package org.talend.transform.io;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroLocationUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Passes SAX events through, collecting the text of configured nested elements and parsing it with
 * the nested element's own reader.
 */
public class NestedSaxFilter extends FilterSaxReader implements SaxReader, DsqlSaxReader {

    /**
     * Name taken from the main schema through AvroSchemaUtils.getOriginalName; the first start tag
     * with this local name turns on path tracking.
     */
    private final String    _mainSaxRootElement;

    /**
     * This map and the next three share the same XPath keys and are filled together in
     * setUpNestedElement, so a key in _nestedConfigs means the others have an entry for it too.
     */
    private final Map<String, SaxReaderFactory> _nestedFactories;

    private final Map<String, Schema>           _nestedSchemas;

    private final Map<String, RepConfiguration> _nestedConfigs;

    private final Map<String, String>           _nestedRecordPathToRoots;

    /**
     * Passed unchanged to every nested reader that a factory creates.
     */
    private final Map<String, Object>           _executionProperties;

    /**
     * Recreated on each parse call, so nothing carries over between documents.
     */
    private XPathLocationBuilder                _xpathLocation;

    /**
     * Non-null only while inside a nested element; its presence makes characters buffer text
     * instead of forwarding it.
     */
    private SaxReader                           _nestedSaxReader;

    /**
     * Null until the first text chunk of the current nested element arrives.
     */
    private char[]                              _nestedBuffer;

    private boolean                             _recordStarted;

    /**
     * Copied into each nested reader that implements DsqlSaxReader when its element starts.
     */
    private boolean                             _usedWithDsqlRuntime;

    /**
     * Each nested schema string is parsed here, so an invalid schema fails at construction rather
     * than during parse. If two Avro locations map to the same XPath, the later one in the map's
     * iteration order replaces the earlier.
     */
    public NestedSaxFilter(SaxReader saxReader, Schema mainReaderSchema,
            Map<String, ElementIOConfig> nestedElems, Map<String, Object> executionProperties,
            ClassLoader factoryCl) {
        super(saxReader);
        _executionProperties = executionProperties;
        _nestedFactories = new HashMap<>();
        _nestedSchemas = new HashMap<>();
        _nestedConfigs = new HashMap<>();
        _nestedRecordPathToRoots = new HashMap<>();
        _mainSaxRootElement = AvroSchemaUtils.getOriginalName(mainReaderSchema);
        nestedElems.entrySet().forEach(entry -> setUpNestedElement(mainReaderSchema, entry.getKey(),
                entry.getValue(), factoryCl));
    }

    /**
     * Set this before parse, because the flag is read only when a nested element starts.
     */
    @Override
    public void setUsedWithDsqlRuntime(boolean used) {
        _usedWithDsqlRuntime = used;
    }

    @Override
    public boolean isUsedWithDsqlRuntime() {
        return _usedWithDsqlRuntime;
    }

    private void setUpNestedElement(Schema mainReaderSchema, String avroLoc,
            ElementIOConfig elemIOConfig, ClassLoader factoryCl) {
        Schema schema = new Schema.Parser().parse(elemIOConfig.getSchemaAsString());
        String xpath = AvroLocationUtils.toXPathLocation(avroLoc, mainReaderSchema);
        SaxReaderFactory factory = IOConfigUtils.getReaderFactory(elemIOConfig, factoryCl);

        _nestedSchemas.put(xpath, schema);
        _nestedFactories.put(xpath, factory);
        _nestedConfigs.put(xpath, factory.getConfiguration(elemIOConfig, schema));
        // With no configured record path, the nested schema's own original name is used, e.g. a
        // schema named Order gives Order.
        String recordPathToRoot = elemIOConfig.getRecordElementPath();
        if (recordPathToRoot == null) {
            recordPathToRoot = AvroSchemaUtils.getOriginalName(schema);
        }
        _nestedRecordPathToRoots.put(xpath, recordPathToRoot);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        // Resetting the location and flag here lets one filter parse several documents. The filter
        // registers itself as the handler before parsing, so every event passes through its
        // overrides.
        _xpathLocation = new XPathLocationBuilder();
        getTargetSaxReader().setContentHandler(this);
        _recordStarted = false;
        getTargetSaxReader().parse(input);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        // The root element itself is pushed, so every tracked XPath begins with the main root
        // name.
        String saxName = getLocalName(localName, qName);
        if (!_recordStarted && _mainSaxRootElement.equals(saxName)) {
            _recordStarted = true;
        }
        if (_recordStarted) {
            _xpathLocation.startElement(getLocalName(localName, qName));
            String xpath = getXPathLocation();
            // The nested reader is set up before the start tag is forwarded, so the start tag
            // still reaches downstream unchanged.
            if (_nestedConfigs.containsKey(xpath)) {
                startNestedElement(xpath);
            }
        }
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Inside a nested element the text is held back for the nested reader rather than passed
        // on.
        if (_nestedSaxReader == null) {
            super.characters(ch, start, length);
        } else {
            charactersNested(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The nested parse runs before the end tag is forwarded, so its events land inside the
        // element in the output.
        if (_nestedSaxReader != null) {
            endNestedElement();
            _nestedSaxReader = null;
        }
        super.endElement(uri, localName, qName);
        // The emptiness check comes before the pop: an end tag arriving when the location is
        // already empty clears the record flag, and any other end tag removes one level.
        if (_xpathLocation.isEmpty()) {
            _recordStarted = false;
        } else {
            _xpathLocation.endElement();
        }
    }

    private void startNestedElement(String xpath) {
        SaxReaderFactory f = _nestedFactories.get(xpath);
        Schema schema = _nestedSchemas.get(xpath);
        // A fresh reader is created for each occurrence of the element.
        _nestedSaxReader = f.getReader(_nestedConfigs.get(xpath), schema,
                _executionProperties);
        _nestedSaxReader.setRecordElementPathToRoot(_nestedRecordPathToRoots.get(xpath));
        if (_nestedSaxReader instanceof DsqlSaxReader) {
            ((DsqlSaxReader) _nestedSaxReader).setUsedWithDsqlRuntime(isUsedWithDsqlRuntime());
        }
        // Clears text left over from an earlier occurrence.
        _nestedBuffer = null;
    }

    /**
     * SAX may split one text node across several calls and may reuse its array afterwards, so each
     * chunk is copied. Example: chunks of 5 and then 3 characters give an 8-character buffer
     * holding both in order.
     */
    private void charactersNested(char[] ch, int start, int length) {
        if (_nestedBuffer == null) {
            _nestedBuffer = new char[length];
            System.arraycopy(ch, start, _nestedBuffer, 0, length);
        } else {
            char[] newBuffer = new char[_nestedBuffer.length + length];
            System.arraycopy(_nestedBuffer, 0, newBuffer, 0, _nestedBuffer.length);
            System.arraycopy(ch, start, newBuffer, _nestedBuffer.length, length);
            _nestedBuffer = newBuffer;
        }
    }

    private void endNestedElement() throws SAXException {
        // An element with no text produces no nested events at all.
        if (_nestedBuffer == null) {
            return;
        }
        try {
            _nestedSaxReader.setContentHandler(getContentHandler());
            _nestedSaxReader.setErrorHandler(getErrorHandler());
            _nestedSaxReader.setNoDocumentHandling(true);
            _nestedSaxReader.setNoRootElementEvents(true);
            // The location still includes this element here, because endElement pops it only after
            // this call, so the error message names the nested element.
            _nestedSaxReader.parse(new StreamSource(new CharArrayReader(_nestedBuffer)));
            _nestedBuffer = null;
        } catch (IOException e) {
            throw new SAXException(Messages.getMessage("NestedSaxFilter.NestedReaderIOException",
                    getXPathLocation(), e.getMessage()), e);
        }
    }

    private String getXPathLocation() {
        return _xpathLocation.get();
    }

    private String getLocalName(String localName, String qName) {
        // Uses the qualified name when the parser leaves the local name empty, as one that is not
        // namespace-aware does.
        return localName.isEmpty() ? qName : localName;
    }

}
