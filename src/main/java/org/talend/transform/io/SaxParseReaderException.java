/*
 * Turns an unchecked SaxReaderException into a checked SAXParseException. It copies the message
 * and location into SAX form and keeps the original, to which it delegates path and error-number
 * queries.
 */
package org.talend.transform.io;

import org.xml.sax.SAXParseException;

public class SaxParseReaderException extends SAXParseException implements ElementParseException {

    private static final long serialVersionUID = 1L;

    private final SaxReaderException _readerException;

    /**
     * readerException must be non-null. It is kept as a field rather than passed to the SAX
     * superclass as a cause.
     */
    public SaxParseReaderException(SaxReaderException readerException) {
        super(readerException.getMessage(), readerException.getPublicId(),
                readerException.getSystemId(), readerException.getLineNumber(),
                readerException.getColumnNumber());
        _readerException = readerException;
    }

    @Override
    public String getIdentifyingPath() {
        return _readerException.getIdentifyingPath();
    }

    @Override
    public int getErrorNum() {
        return _readerException.getErrorNum();
    }

    public SaxReaderException getReaderException() {
        return _readerException;
    }

}
