package org.talend.transform.io.utils;

import java.io.OutputStream;

/**
 * Discards what is written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    /**
     * Overridden so bulk writes skip the inherited per-byte loop.
     */
    @Override
    public void write(byte[] b, int off, int len) {
    }
}
