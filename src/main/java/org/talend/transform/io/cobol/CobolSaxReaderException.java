/*
 * Reader exception whose message is built from a message id plus the reader's formatted offset and
 * COBOL location; it carries the reader's public and system ids, line, column and offset.
 */
package org.talend.transform.io.cobol;

import org.talend.transform.io.SaxReaderException;

/**
 * Exception encountered while reading
 */
public class CobolSaxReaderException extends SaxReaderException {

    private static final long serialVersionUID = 1L;

    public CobolSaxReaderException(String msgId, CobolSaxReader reader, final String cobolLocation, final String... args) {
        this(msgId, reader, null, cobolLocation, args);
    }

    public CobolSaxReaderException(String msgId, CobolSaxReader reader, Exception e, final String cobolLocation, final String... args) {
        super(getMessage(msgId, reader, cobolLocation, args), //
                reader.getPublicId(), //
                reader.getSystemId(), reader.getLineNumber(), //
                reader.getColumnNumber(), reader.getLongOffset(), e, cobolLocation, 0xD9);
    }

    private static String getMessage(String msgId, CobolSaxReader reader, final String cobolLocation, final String... args) {
        // Message arguments are the formatted offset, then the COBOL location, then the caller's
        // arguments; for args {"x"} this gives {offset, location, "x"}.
        Object[] agArgs = new String[args.length + 2];
        agArgs[0] = reader.getFormattedOffet();
        agArgs[1] = cobolLocation;
        System.arraycopy(args, 0, agArgs, 2, args.length);

        return Messages.getMessage(msgId, agArgs);
    }

}
