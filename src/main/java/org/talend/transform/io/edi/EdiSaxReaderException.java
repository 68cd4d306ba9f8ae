/*
 * Carries an EDI reading failure with its identifying path, error number and locator; the wrapping
 * constructor reuses the cause's message.
 */
package org.talend.transform.io.edi;

import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.edi.parser.EdiLocator;

/** Subclass of SaxReaderException for EDI exceptions that are signaled during reading phases. */
public class EdiSaxReaderException extends SaxReaderException {

    private static final long serialVersionUID = 1L;

    public EdiSaxReaderException(Exception e, String identifyingPath, int errorNum, EdiLocator locator) {
        super(e.getMessage(), locator, e, identifyingPath, errorNum);
    }

    /**
     * This constructor has no underlying cause.
     */
    public EdiSaxReaderException(String msg, String identifyingPath, int errorNum, EdiLocator locator) {
        super(msg, locator, identifyingPath, errorNum);
    }
}
