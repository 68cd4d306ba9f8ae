/*
 * Reader exception for IDoc parsing that carries the Locator position and a schema path, with or
 * without a cause. Both constructors pass the same numeric code, 217, to the parent.
 */
package org.talend.transform.io.idocs;

import org.talend.transform.io.SaxReaderException;
import org.xml.sax.Locator;

/**
 * SAX Parser/Reader exception
 * 
 */
public class SapIDocsSaxReaderException extends SaxReaderException {

    private static final long serialVersionUID = 1L;

    public SapIDocsSaxReaderException(String message, Locator locator, String identifyingPath) {
        super(message, locator, identifyingPath, 217);
    }

    public SapIDocsSaxReaderException(String message, Locator locator, Exception e, String identifyingPath) {
        super(message, locator, e, identifyingPath, 217);
    }
}
