package org.talend.transform.mavro;

/**
 * A value that cannot be converted to or from its Mavro form.
 */
public class MavroException extends RuntimeException {

    /**
     * Unchecked, so conversion code need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public MavroException(String message) {
        super(message);
    }
}
