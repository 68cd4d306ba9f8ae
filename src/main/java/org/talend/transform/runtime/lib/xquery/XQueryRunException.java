/*
 * Exception for failed XQuery runs. When the cause is a SaxonApiException wrapping a
 * TransformerException, the message is replaced by that inner message plus its source position.
 */
package org.talend.transform.runtime.lib.xquery;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.SaxonApiException;

import org.talend.transform.runtime.common.MapExecutionException;

public class XQueryRunException extends MapExecutionException {

    private static final long serialVersionUID = 1L;

    public XQueryRunException(String message, Throwable e) {
        super(addLocation(message, e), e);
    }

    public XQueryRunException(String message) {
        super(message);
    }

    public XQueryRunException(Throwable e) {
        super(addLocation(null, e), e);
    }

    private static String addLocation(String message, Throwable e) {
        if (e instanceof SaxonApiException && e.getCause() != null && e.getCause() instanceof TransformerException) {
            SourceLocator locator = ((TransformerException) e.getCause()).getLocator();
            if (locator != null)
                return e.getCause().getMessage() //
                        + " @[" + locator.getLineNumber() + ", " + locator.getColumnNumber() + "]";
            else
                return e.getCause().getMessage();
        }

        return message;
    }

}
