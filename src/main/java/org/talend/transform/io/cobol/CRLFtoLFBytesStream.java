package org.talend.transform.io.cobol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns each CR LF pair into a single LF and leaves a lone CR in place. Offsets and byte counts
 * follow the bytes consumed from the underlying stream, not the bytes returned.
 */
public class CRLFtoLFBytesStream extends InputBytesStream {
    private final InputStream _is;
    private int _cached = -1;
    /**
     * For example, reading "A\r\nB" returns 3 bytes while this counter reaches 4.
     */
    private long _isBytesRead; // Number of bytes read from the InputStream 
                              //   regardless of the CRLF to LF transformations
    
    public CRLFtoLFBytesStream(InputStream is) {
        this(is, null, null);
    }

    public CRLFtoLFBytesStream(InputStream is, String systemId, String publicId) {
        super(is, systemId, publicId);
        _is = is;
    }

    @Override
    public int read(byte[] buf, int start, int len) throws IOException {
        // The offset is recorded before reading, as a count of raw bytes, so converted pairs do
        // not shift positions.
        setOffset(_isBytesRead);

        int i=0;
        // Stops at len bytes, at the end of buf, or at end of stream, whichever comes first.
        for (; (i < len) && ((start+i) < buf.length); ++i) {
            int c = read();
            if (c == -1)
                break;
            buf[start+i] = (byte)c;
        }
        
        setBytesRead(_isBytesRead);
        
        return ((i == 0) && isEof()) ? -1 : i; // Per InputStream read contract, only return -1 when no bytes read AND eof is reached
    }
    
    public int read() throws IOException {
        if (isEof())
            return -1;

        int c = _is.read();
        if (c == -1) {
            setEof(true);
            // When the stream ends, the end-of-stream flag is set and a CR held back while
            // checking for LF is flushed here. If nothing was held back, the value is -1.
            return _cached; // Return the cached byte, if any. Next call to read will return -1
        }

        ++_isBytesRead;
        
        if (_cached == -1) {
            if (c == 0x0D) { // First, check if we can detect a CRLF combination 
                _cached = c;
                // The CR is held and the next byte is read to decide whether it forms a CR LF
                // pair.
                return read(); // Recursively read to check if next byte is an LF byte 
            }
            else {
                return c; // If not, return the byte as is
            }
        }
        else {
            if ((c == 0x0A) && (_cached == 0x0D)) {
                _cached = -1;
                return c; // Discard the CR byte and return an LF byte
            }
            else {
                int cached = _cached;
                // A CR followed by another CR keeps the second CR held so it can still pair with a
                // following LF.
                _cached = c; // Cache byte that hasn't been discarded and return cached byte
                return cached;
            }
        }
    }
}
