package org.talend.transform.io;

/**
 * Receives the problems a writer finds in the events it writes.
 */
public interface SaxWriterErrorHandler {

    /**
     * No checked exception is declared, so a handler can stop writing only with an unchecked one.
     */
    void warning(SaxWriterError warning);

    void error(SaxWriterError error);
}
