package org.talend.transform.io;

/**
 * Describes where a writer is, for error messages.
 */
public interface SaxWriterContextStatus {

    /**
     * Called while a SaxWriterException is built. An exception thrown here replaces the one being
     * built.
     */
    String reportStatus();
}
