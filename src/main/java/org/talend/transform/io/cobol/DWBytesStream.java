package org.talend.transform.io.cobol;

import java.io.IOException;

/**
 * IBM variable blocked data: each block or record starts with a 4 byte descriptor word whose first
 * two bytes give, big endian, its length including the word itself. This stream serves the bytes
 * of one descriptor at a time and reads the next word when they are used up. Over the file it
 * serves blocks (block descriptor words); over such a stream it serves records (record descriptor
 * words).
 */
public class DWBytesStream implements BytesStream {

    private static final int DW_LENGTH = 4;

    private final BytesStream _parent;
    private int _remaining;
    private boolean _eof;

    public DWBytesStream(BytesStream parent) {
        _parent = parent;
    }

    @Override
    public int read(byte[] buf, int start, int len) throws IOException {
        // A loop, so descriptors of length 4, with no data, are skipped. At the end of the file
        // this returns 0, not -1.
        while (_remaining == 0) {
            if (_eof || !readDescriptorWord()) {
                return 0;
            }
        }
        // A read never goes past the current block or record
        int wanted = Math.min(len, _remaining);
        int count = Math.max(0, _parent.read(buf, start, wanted));
        _remaining -= count;
        // A short read at the parent's end of file ends this stream too, even inside a descriptor.
        if (count < wanted && _parent.isEof()) {
            _eof = true;
        }
        return count;
    }

    private boolean readDescriptorWord() throws IOException {
        byte[] dw = new byte[DW_LENGTH];
        int count = _parent.read(dw, 0, DW_LENGTH);
        if (count <= 0) {
            _eof = true;
            return false;
        }
        // A word cut short by the end of the file is an error, unlike a clean end between words.
        if (count < DW_LENGTH) {
            throw new IOException(Messages.getMessage("DWBytesStream.IncompleteDescriptorWord", _parent.getOffset())); //$NON-NLS-1$
        }
        // Only the first two bytes give the length; the other two are read but not used. Bytes
        // 0x01 0x00 give 256, so 252 data bytes follow.
        int length = ((dw[0] & 0xFF) << 8) | (dw[1] & 0xFF);
        if (length < DW_LENGTH) {
            throw new IOException(Messages.getMessage("DWBytesStream.InvalidDescriptorWord", _parent.getOffset(), length)); //$NON-NLS-1$
        }
        _remaining = length - DW_LENGTH;
        return true;
    }

    @Override
    public boolean isEof() {
        return _eof;
    }

    /**
     * Also true before the first descriptor is read and after the last one is used up.
     */
    @Override
    public boolean isEor() {
        return _remaining == 0;
    }

    @Override
    public long getOffset() {
        return _parent.getOffset();
    }

    @Override
    public long getBytesRead() {
        return _parent.getBytesRead();
    }

    /**
     * Bytes already read cannot be replayed, so reset does nothing here.
     */
    @Override
    public void reset() {
        // NO OP
    }

    @Override
    public void close() throws IOException {
        _parent.close();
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
