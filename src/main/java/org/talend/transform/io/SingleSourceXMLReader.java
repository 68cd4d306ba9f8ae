package org.talend.transform.io;

/**
 * A reader of one input.
 */
public interface SingleSourceXMLReader extends SourceXMLReader {
}
