package org.talend.transform.io.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream whose reads always report end of stream.
 */
public class NullInputStream extends InputStream {

    /**
     * Create a new NullInputStream object.
     */
    public NullInputStream() {
        super();
    }

    /**
     * Always signals end of stream, so a reader that loops until -1 stops at once.
     */
    @Override
    public int read() throws IOException {
        return -1;
    }
}
