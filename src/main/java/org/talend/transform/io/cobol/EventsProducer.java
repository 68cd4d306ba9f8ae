package org.talend.transform.io.cobol;

import org.xml.sax.SAXException;

/**
 * Receives the elements read from a COBOL file, with the file offsets where they start and end.
 */
public interface EventsProducer {

    void startElement(String name, long offset) throws SAXException;

    void characters(String name, String value) throws SAXException;

    /**
     * The end offset lets a consumer know where the element's bytes stop.
     */
    void endElement(String name, long offset) throws SAXException;

    /**
     * Passes on the events held back, if any.
     */
    void emit() throws SAXException;

    /**
     * Drops the events held back, if any.
     */
    void reset();
}
