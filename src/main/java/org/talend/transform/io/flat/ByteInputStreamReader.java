package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads a byte stream as characters without decoding: each byte becomes the char of the same value (0-255), as
 * binary flat data is scanned.
 */
public class ByteInputStreamReader extends Reader {

    private final InputStream _in;

    private byte[] _bytes = new byte[0];

    public ByteInputStreamReader(InputStream in) {
        _in = in;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // The buffer grows to the largest len asked for and is then reused.
        if (_bytes.length < len) {
            _bytes = new byte[len];
        }
        // At end of stream n is -1, so the loop copies nothing and -1 is returned.
        int n = _in.read(_bytes, 0, len);
        for (int i = 0; i < n; i++) {
            // The mask keeps byte -1 as char 255, not as 0xFFFF.
            cbuf[off + i] = (char) (_bytes[i] & 0xFF);
        }
        return n;
    }

    @Override
    public int read() throws IOException {
        // InputStream.read already returns 0 to 255, or -1 at end of stream.
        return _in.read();
    }

    @Override
    public void close() throws IOException {
        _in.close();
    }
}
