package org.talend.transform.io.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream whose reads always return 0.
 */
public class NullInputStream extends InputStream {

    /**
     * Create a new NullInputStream object.
     */
    public NullInputStream() {
        super();
    }

    /**
     * Never signals end of stream, so a reader that loops until -1 never stops.
     */
    @Override
    public int read() throws IOException {
        return 0;
    }
}
