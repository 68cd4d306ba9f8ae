package org.talend.transform.io;

import javax.xml.transform.Source;

/**
 * A reader of one input.
 */
public interface SingleSourceXMLReader extends SourceXMLReader {

    Source getSource();
}
