/*
 * Forwards each SAX event unchanged to the one handler held at the time. Subclasses override
 * single events and call the super method only for the events they let through, as
 * StreamingXMLWriter does. Apart from the locator, nothing is buffered, so a handler set partway
 * through a document receives only the events sent after the switch.
 */
package org.talend.transform.runtime.base.map.executor;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Passes every event to a content handler that can be changed between events. The document locator
 * comes before the first event, so it is kept and given to each handler that is set.
 */
public class WrapperContentHandler implements ContentHandler {

    /**
     * Target of every forwarded event. Only setDocumentLocator checks it for null, so it must be
     * set before any other event arrives.
     */
    private ContentHandler _contentHandler;

    private Locator _locator;

    /**
     * Replaces the previous handler without sending it any closing events. The kept locator is
     * passed on only once one has arrived.
     */
    public void setContentHandler(ContentHandler contentHandler) {
        _contentHandler = contentHandler;
        if (_locator != null) {
            _contentHandler.setDocumentLocator(_locator);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // Kept even when no handler is set yet, so that a later setContentHandler can still hand
        // it over.
        _locator = locator;
        if (_contentHandler != null) {
            _contentHandler.setDocumentLocator(locator);
        }
    }

    /**
     * With no handler set, this and every following forward throws NullPointerException.
     */
    @Override
    public void startDocument() throws SAXException {
        _contentHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        _contentHandler.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        _contentHandler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        _contentHandler.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        _contentHandler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        _contentHandler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _contentHandler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        _contentHandler.ignorableWhitespace(ch, start, length);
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
