package org.talend.transform.io;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A reader that knows its own input.
 */
public interface SourceXMLReader extends XMLReader {

    void parse() throws IOException, SAXException;
}
