package org.talend.transform.io.config;

/**
 * Unchecked exception, so callers need not declare it; the name ties it to a representation that
 * has been deleted.
 */
public class DeletedRepException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DeletedRepException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeletedRepException(String message) {
        super(message);
    }

    public DeletedRepException(Throwable cause) {
        super(cause);
    }

}
