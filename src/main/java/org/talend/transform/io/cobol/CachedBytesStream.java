package org.talend.transform.io.cobol;

import java.io.IOException;
import java.util.Arrays;

/**
 * Keeps the bytes read through it from its parent, so that {@link #reset()} can replay them, for
 * instance to try another alternative of a choice from the same place. Bytes are read from the
 * parent only past the kept ones.
 */
public class CachedBytesStream implements BytesStream {

    private final BytesStream _parent;
    private final long _startOffset;
    private byte[] _cache = new byte[256];
    private int _size;
    private int _position;
    private long _offset;

    public CachedBytesStream(BytesStream parent) {
        _parent = parent;
        // Offsets stay in file terms: with a start of 1000 and 30 bytes served, getBytesRead gives
        // 1030, also after a replay.
        _startOffset = parent.getBytesRead();
        _offset = _startOffset;
    }

    @Override
    public int read(byte[] buf, int start, int len) throws IOException {
        _offset = _startOffset + _position;
        int count = Math.min(len, _size - _position);
        System.arraycopy(_cache, _position, buf, start, count);
        _position += count;
        // Kept bytes that ended a record end this read as they ended the first one
        if (count < len && !(count > 0 && _parent.isEor())) {
            // A negative count from the parent counts as no bytes, so the size and position never
            // go back.
            int read = Math.max(0, _parent.read(buf, start + count, len - count));
            if (_size + read > _cache.length) {
                // Growth at least doubles: 250 kept bytes plus 20 new ones in a 256 byte cache
                // give 512.
                _cache = Arrays.copyOf(_cache, Math.max(2 * _cache.length, _size + read));
            }
            System.arraycopy(buf, start + count, _cache, _size, read);
            _size += read;
            _position += read;
            count += read;
        }
        return count;
    }

    @Override
    public boolean isEof() {
        // End of file only after every kept byte has been replayed.
        return _position == _size && _parent.isEof();
    }

    @Override
    public boolean isEor() {
        return _position == _size && _parent.isEor();
    }

    @Override
    public long getOffset() {
        return _offset;
    }

    @Override
    public long getBytesRead() {
        return _startOffset + _position;
    }

    /**
     * Kept bytes stay, so the next read serves them again from the start.
     */
    @Override
    public void reset() {
        _position = 0;
        _offset = _startOffset;
    }

    /**
     * The parent stays open: it belongs to whoever created it.
     */
    @Override
    public void close() {
        // NO OP
    }

    @Override
    public String getSystemId() {
        return _parent.getSystemId();
    }

    @Override
    public String getPublicId() {
        return _parent.getPublicId();
    }
}
