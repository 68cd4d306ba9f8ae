package org.talend.transform.runtime.base.executor;

/**
 * Failure to read the configuration of an executor resource.
 */
public class ExecutorConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExecutorConfigException(Throwable cause) {
        super(cause);
    }
}
