/*
 * Reads an InputStream as a BytesStream, filling each requested range fully unless the end of the
 * stream comes first, and keeps count of the offset and bytes read.
 */
package org.talend.transform.io.cobol;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link BytesStream} implementation for {@link InputStream}
 */
public class InputBytesStream extends BytesStreamBase implements Closeable {

    public static final int EOF = -1;

    private final InputStream _is;

    /**
     * @param is input stream data will be read from
     * @param systemId
     * @param publicId
     */
    public InputBytesStream(InputStream is, String systemId, String publicId) {
        super(systemId, publicId);
        this._is = is;
    }

    @Override
    public int read(byte[] buf, int start, int len) throws IOException {
        int remaining = len;
        // InputStream.read may return fewer bytes than asked, so this loops until len bytes arrive
        // or the stream ends. Example: len 10 with reads of 6, then -1, returns 6 and sets EOF.
        while (remaining > 0) {
            int location = len - remaining;
            int count = _is.read(buf, start + location, remaining);
            if (EOF == count) { // EOF
                setEof(true);
                break;
            }
            remaining -= count;
        }

        int read = len - remaining;

        // The offset marks where this read began; bytesRead then advances by the bytes actually
        // read.
        setOffset(getBytesRead());
        setBytesRead(getBytesRead() + read);

        return read;
    }

    /**
     * A plain InputStream cannot rewind, so reset does nothing.
     */
    @Override
    public void reset() {
        // NO OP
    }

    @Override
    public void close() throws IOException {
        if (_is != null) {
            _is.close();
        }
    }

}
