package org.talend.maplang.mql.interpreter.impl;

/**
 * Raised when the evaluation is canceled through the progress monitor.
 */
public class MqlInterpreterCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can unwind the evaluation through methods that declare no exception.
     */
    public MqlInterpreterCanceledException() {
        super();
    }
}
