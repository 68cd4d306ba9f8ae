package org.talend.transform.io.cobol;

/**
 * Bookkeeping shared by the byte streams: ids, offset of the last read, bytes read and end of file.
 * Records are not known here, so {@link #isEor()} is false.
 */
public abstract class BytesStreamBase implements BytesStream {

    private final String _systemId;
    private final String _publicId;
    /**
     * The offset and count start at zero and eof at false until a subclass sets them.
     */
    private long _offset;
    private long _bytesRead;
    private boolean _eof;

    /**
     * Both ids are stored as given and only handed back by the getters.
     */
    protected BytesStreamBase(String systemId, String publicId) {
        _systemId = systemId;
        _publicId = publicId;
    }

    @Override
    public long getOffset() {
        return _offset;
    }

    protected void setOffset(long offset) {
        _offset = offset;
    }

    @Override
    public long getBytesRead() {
        return _bytesRead;
    }

    protected void setBytesRead(long bytesRead) {
        _bytesRead = bytesRead;
    }

    @Override
    public boolean isEof() {
        return _eof;
    }

    protected void setEof(boolean eof) {
        _eof = eof;
    }

    @Override
    public boolean isEor() {
        return false;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }
}
