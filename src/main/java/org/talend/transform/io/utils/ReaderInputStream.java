/*
 * Adapts a Reader to an InputStream. Characters are read into a char buffer and encoded with the
 * default charset into a byte buffer, and each read hands out bytes from that buffer, calling fill
 * whenever it is empty. Malformed or unmappable characters are replaced, so they do not raise an
 * error.
 */
package org.talend.transform.io.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * The bytes of the characters of a Reader, encoded with the platform charset.
 */
public class ReaderInputStream extends InputStream {

    private final Reader _reader;

    private final CharsetEncoder _encoder;

    private final CharBuffer _chars = CharBuffer.allocate(4096);

    private final ByteBuffer _bytes = ByteBuffer.allocate(8192);

    private boolean _endOfInput;

    private boolean _flushed;

    public ReaderInputStream(Reader reader) {
        _reader = reader;
        _encoder = Charset.defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Both buffers are kept in read mode. Flipping a new buffer gives it a limit of 0, so it
        // starts empty and the first read calls fill.
        _chars.flip();
        _bytes.flip();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        // The mask turns byte 0xFF into 255, so it cannot be mistaken for the -1 end marker.
        return n == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // A fill can produce no bytes, for example when the reader's characters end on half of a
        // surrogate pair. The loop therefore repeats until bytes are available or the encoder has
        // flushed.
        while (!_bytes.hasRemaining()) {
            if (_flushed) {
                return -1;
            }
            fill();
        }
        int n = Math.min(len, _bytes.remaining());
        _bytes.get(b, off, n);
        return n;
    }

    /**
     * Reads more characters, keeping those not encoded yet, and encodes them into the byte buffer.
     */
    private void fill() throws IOException {
        if (!_endOfInput) {
            _chars.compact();
            int n = _reader.read(_chars.array(), _chars.position(), _chars.remaining());
            if (n == -1) {
                _endOfInput = true;
            } else {
                _chars.position(_chars.position() + n);
            }
            _chars.flip();
        }
        _bytes.compact();
        CoderResult result = _encoder.encode(_chars, _bytes, _endOfInput);
        // The encoder is flushed only after encode has taken every character with endOfInput set.
        // _flushed becomes true only when the flush also fits in the byte buffer; until then, read
        // keeps calling fill.
        if (_endOfInput && result.isUnderflow()) {
            _flushed = _encoder.flush(_bytes).isUnderflow();
        }
        _bytes.flip();
    }

    @Override
    public void close() throws IOException {
        _reader.close();
    }
}
