/*
 * Routes SAX writer errors and SAX parse problems into a DSQL status handler instead of throwing
 * them. Writer errors keep their own number and element path, while parse exceptions are recorded
 * with only the exception.
 */
package org.talend.transform.runtime.dsql;

import org.talend.transform.io.SaxWriterError;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DSQLMapSaxAdaptorBase implements SaxWriterErrorHandler, ErrorHandler {

    private final DSQLMapStatusHandler _statusHandler;

    public DSQLMapSaxAdaptorBase(DSQLMapStatusHandler statusHandler) {
        _statusHandler = statusHandler;
    }

    @Override
    public void error(SaxWriterError error) {
        _statusHandler.addError(error.getNumber(), error.getElementPath(), error);
    }

    @Override
    public void warning(SaxWriterError warning) {
        _statusHandler.addWarning(warning.getNumber(), warning.getElementPath(), warning);
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        _statusHandler.addWarning(exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        _statusHandler.addError(exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        // A fatal parse error is recorded as an ordinary error, and nothing here stops the parse.
        _statusHandler.addError(exception);
    }
}
