/*
 * Wraps writer failures in an unchecked exception whose message carries the writer's status.
 */
package org.talend.transform.io;

/**
 * A failure while writing. The message ends with the status of the writer at the time.
 */
public class SaxWriterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SaxWriterException(String message, SaxWriterContextStatus status) {
        super(withStatus(message, status));
    }

    public SaxWriterException(String message, SaxWriterContextStatus status, Throwable cause) {
        super(withStatus(message, status), cause);
    }

    public SaxWriterException(SaxWriterContextStatus status, Throwable cause) {
        // The cause's toString, which gives its class name and message, serves as the message.
        super(withStatus(cause == null ? null : cause.toString(), status), cause);
    }

    private static String withStatus(String message, SaxWriterContextStatus status) {
        if (status == null) {
            return message;
        }
        // Message "Bad date" with status "/rec/date" gives "Bad date [/rec/date]"; a null status
        // leaves the message untouched.
        return message + " [" + status.reportStatus() + "]";
    }
}
