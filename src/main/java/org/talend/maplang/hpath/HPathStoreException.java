package org.talend.maplang.hpath;

/**
 * Error raised by a path store.
 */
public class HPathStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HPathStoreException(String message) {
        super(message);
    }

    public HPathStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
