package org.talend.transform.io.db;

/**
 * Failure to configure a database or to run an SQL statement on it.
 */
public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    /**
     * Keeps the SQLException or IOException as the cause.
     */
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
