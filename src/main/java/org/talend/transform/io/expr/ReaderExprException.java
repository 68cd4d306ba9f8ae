/*
 * The unchecked exception these interpreters throw for a missing expression, a parse failure or a
 * value conversion error, wrapping the underlying cause where there is one.
 */
package org.talend.transform.io.expr;

public class ReaderExprException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReaderExprException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReaderExprException(String message) {
        super(message);
    }

    public ReaderExprException(Throwable cause) {
        super(cause);
    }
}
