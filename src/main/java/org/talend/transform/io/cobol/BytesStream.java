package org.talend.transform.io.cobol;

import java.io.IOException;

/**
 * Source of the bytes of a COBOL file, aware of the end of the file and, for variable records, of
 * the end of the current record.
 */
public interface BytesStream {

    /**
     * Reads up to len bytes; fewer are returned at the end of the file or of a variable record.
     */
    int read(byte[] buf, int start, int len) throws IOException;

    /**
     * True once the stream has nothing more to give; after a short read it tells the end of the
     * file from the end of a record.
     */
    boolean isEof();

    /**
     * True when the bytes of the current record are all read.
     */
    boolean isEor();

    /**
     * Offset in the file where the last read started.
     */
    long getOffset();

    /**
     * Position just past the last byte handed out; a cached stream takes it as its start offset.
     */
    long getBytesRead();

    /**
     * Goes back to where the stream started, where the stream can replay its bytes.
     */
    void reset();

    void close() throws IOException;

    String getSystemId();

    String getPublicId();
}
