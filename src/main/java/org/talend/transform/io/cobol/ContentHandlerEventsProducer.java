package org.talend.transform.io.cobol;

import org.xml.sax.SAXException;

/**
 * Sends the events at once through the reader to its content handler and keeps the offset of the
 * last one for the reader's locator.
 */
public class ContentHandlerEventsProducer implements EventsProducer {

    private final CobolSaxReader _reader;
    /**
     * Offset of the last start or end element; character events do not change it.
     */
    private long _offset;

    public ContentHandlerEventsProducer(CobolSaxReader reader) {
        _reader = reader;
    }

    public long getOffset() {
        return _offset;
    }

    @Override
    public void startElement(String name, long offset) throws SAXException {
        _offset = offset;
        // Sent straight to the reader, so an alternative that later fails cannot withdraw these
        // events; the cached producer holds them back for that.
        _reader.startElement(name);
    }

    @Override
    public void characters(String name, String value) throws SAXException {
        _reader.characters(name, value);
    }

    @Override
    public void endElement(String name, long offset) throws SAXException {
        _offset = offset;
        _reader.endElement(name);
    }

    /**
     * Nothing is held back.
     */
    @Override
    public void emit() {
        // NO OP
    }

    /**
     * Events already sent cannot be taken back.
     */
    @Override
    public void reset() {
        // NO OP
    }
}
