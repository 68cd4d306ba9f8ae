package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A reader of one representation: it parses a Source and reports its content as SAX events, named
 * after the Avro schema it was built for.
 */
public interface SaxReader extends XMLReader {

    /**
     * Takes a Source instead of an InputSource, so in-memory inputs such as ObjectSource can be
     * read.
     */
    void parse(Source input) throws IOException, SAXException;

    /**
     * Setters return a SaxReader for chaining. A FilterSaxReader returns its wrapped reader, so
     * the result may not be the object called.
     */
    SaxReader setXmlNamespace(String xmlNamespace);

    String getXmlNamespace();

    SaxReader setXmlNamespacePrefix(String xmlNamespacePrefix);

    String getXmlNamespacePrefix();

    void startDocument() throws SAXException;

    void endDocument() throws SAXException;

    void startElement(String localName) throws SAXException;

    void endElement(String localName) throws SAXException;

    void characters(String localName, String value) throws SAXException;

    /**
     * The path "a/b/rec" makes a and b the elements that enclose all records, and rec the name of
     * each record element.
     */
    SaxReader setRecordElementPathToRoot(String recordPathToRoot);

    String getRecordElementName();

    /**
     * When set, no document events are sent, so the events can be inserted into another document.
     */
    boolean isNoDocumentHandling();

    void setNoDocumentHandling(boolean noDocumentHandling);

    /**
     * When set, the start and end events of the outermost element are not sent.
     */
    boolean isNoRootElementEvents();

    void setNoRootElementEvents(boolean noRootElementEvents);
}
