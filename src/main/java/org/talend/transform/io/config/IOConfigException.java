package org.talend.transform.io.config;

/**
 * Unchecked error in an IO configuration or in the sources and results it names.
 */
public class IOConfigException extends RuntimeException {

    /**
     * Stays 1, since the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public IOConfigException(String message) {
        super(message);
    }

    /**
     * Used to wrap IO and reflection failures; the message then comes from the cause's toString.
     */
    public IOConfigException(Throwable cause) {
        super(cause);
    }

    public IOConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
