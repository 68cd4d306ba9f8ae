package org.talend.transform.io.edi;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.edi.model.EdiLoop;

/**
 * Options of the EDI representation. Implementations also hold the delimiters, which may change
 * while a document is read or written.
 */
public interface EdiConfiguration extends RepConfiguration {

    /**
     * May be unset; the writer uses getEncodingOrDefault instead.
     */
    String getEncoding();

    /**
     * The encoding, or the EDI default when none is set.
     */
    String getEncodingOrDefault();

    /**
     * The current segment terminator.
     */
    char getSegmentTerminator();

    /**
     * The main loop of the EDI model, built from the schema.
     */
    EdiLoop getLoop();

    /**
     * Set from the Avro schema by EdiSaxReaderFactory.createRepConfiguration.
     */
    void setLoop(EdiLoop loop);
}
