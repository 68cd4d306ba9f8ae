/*
 * Unchecked exception raised when the DSQL Mavro adaptor cannot convert a datum or replay it as
 * SAX events, wrapping the checked cause where there is one.
 */
package org.talend.transform.runtime.dsql;

public class DSQLMapSaxAdaptorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DSQLMapSaxAdaptorException(String message, Throwable cause) {
        super(message, cause);
    }

    public DSQLMapSaxAdaptorException(String message) {
        super(message);
    }

    public DSQLMapSaxAdaptorException(Throwable cause) {
        super(cause);
    }
}
