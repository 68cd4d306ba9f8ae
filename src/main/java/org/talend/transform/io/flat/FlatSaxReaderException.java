/*
 * Carries a flat reader's position into a SaxReaderException. The message is looked up by id, with
 * the reader's offset and the element path put in front of the caller's arguments. Public id,
 * system id, line, column and offset are all read from the reader when the exception is built.
 */
package org.talend.transform.io.flat;

import org.talend.transform.io.SaxReaderException;

/**
 * Implementation of a SAX Parse exception that can report a identifyingPath
 *
 */
public class FlatSaxReaderException extends SaxReaderException {

    private static final long serialVersionUID = 1L;

    public FlatSaxReaderException(String msgId, FlatSaxReader reader, String identifyingPath, int errorNum, String... args) {
        this(msgId, reader, null, identifyingPath, errorNum, args);
    }

    public FlatSaxReaderException(String msgId, FlatSaxReader reader, Exception e, String identifyingPath, int errorNum,
            String... args) {
        // The reader must be non-null, and its location is captured at construction time.
        super(getMessage(msgId, reader, identifyingPath, args), reader.getPublicId(), reader.getSystemId(),
                reader.getLineNumber(), reader.getColumnNumber(), reader.getLongOffset(), e, identifyingPath, errorNum);
    }

    private static String getMessage(String msgId, FlatSaxReader reader, String identifyingPath, String... args) {
        // For args {"x"} at offset 123, the message arguments are ["123 (0x7B)", identifyingPath,
        // "x"].
        Object[] agArgs = new String[args.length + 2];
        agArgs[0] = getFormattedLong(reader.getLongOffset());
        agArgs[1] = identifyingPath;
        System.arraycopy(args, 0, agArgs, 2, args.length);
        return Messages.getMessage(msgId, agArgs);
    }

    public static String getFormattedLong(long l) {
        // Shows the value in decimal and in hexadecimal, so 255 gives "255 (0xFF)".
        return String.format("%d (0x%X)", new Object[] { l, l });
    }
}
