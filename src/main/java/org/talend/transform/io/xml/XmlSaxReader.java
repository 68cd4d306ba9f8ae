package org.talend.transform.io.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;

import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reader for XML data: the document is parsed with a namespace-aware JAXP parser and its
 * events are passed on as they come, through this reader so that the no-document and no-root
 * modes apply.
 */
public class XmlSaxReader extends AbstractSaxReader {

    /**
     * One namespace-aware factory per reader; each parse call creates a fresh parser from it.
     */
    private final SAXParserFactory _parserFactory;

    public XmlSaxReader() {
        _parserFactory = SAXParserFactory.newInstance();
        _parserFactory.setNamespaceAware(true);
    }

    /**
     * Parses a stream or SAX source; the configured encoding applies to a byte stream that does
     * not state its own.
     */
    @Override
    public void parse(Source source) throws IOException, SAXException {
        // Source kinds that cannot be converted come back as null and are rejected with a
        // SAXException.
        InputSource input = SourceUtils.toInputSource(source);
        if (input == null) {
            throw new SAXException(Messages.getMessage("XmlSaxReader.UnsupportedSource", source.getClass().getName()));
        }
        // A character stream is already decoded, so the configured encoding only fills in for a
        // byte source that names none.
        if (input.getEncoding() == null && input.getCharacterStream() == null && getEncoding() != null) {
            input.setEncoding(getEncoding());
        }
        XMLReader parser;
        try {
            parser = _parserFactory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        // Content events always go through the forwarder. The error, entity and DTD handlers are
        // set only when configured, otherwise the parser's defaults apply.
        parser.setContentHandler(new XmlEventForwarder());
        if (getErrorHandler() != null) {
            parser.setErrorHandler(getErrorHandler());
        }
        if (getEntityResolver() != null) {
            parser.setEntityResolver(getEntityResolver());
        }
        if (getDTDHandler() != null) {
            parser.setDTDHandler(getDTDHandler());
        }
        parser.parse(input);
    }

    /**
     * Receives the parser's events and passes them on to the content handler of this reader.
     */
    private class XmlEventForwarder extends DefaultHandler {

        @Override
        public void setDocumentLocator(Locator locator) {
            // The reader records the locator in every mode.
            setLocator(locator);
            // a document read in no-document mode is part of another one, whose locator stays
            if (!isNoDocumentHandling() && _contentHandler != null) {
                _contentHandler.setDocumentLocator(locator);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            // Routed through the reader's own methods so that the no-document mode decides what
            // the content handler receives.
            XmlSaxReader.this.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            XmlSaxReader.this.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            // Prefix mappings, processing instructions and skipped entities bypass both modes.
            // They assume a content handler has been set.
            _contentHandler.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            _contentHandler.endPrefixMapping(prefix);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            XmlSaxReader.this.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            XmlSaxReader.this.endElement(uri, localName, qName);
        }

        /**
         * Text directly inside a root element whose events are not sent is not sent either.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (isEmitStartAndEndElement()) {
                _contentHandler.characters(ch, start, length);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (isEmitStartAndEndElement()) {
                _contentHandler.ignorableWhitespace(ch, start, length);
            }
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            _contentHandler.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            _contentHandler.skippedEntity(name);
        }
    }
}
