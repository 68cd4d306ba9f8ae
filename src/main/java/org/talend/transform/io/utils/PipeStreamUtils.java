package org.talend.transform.io.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class PipeStreamUtils {

    /**
     * Writes the data that the returned stream gives.
     */
    public interface PipeProducer {
        void execute(OutputStream out) throws IOException;
    }

    /**
     * Runs the producer in its own thread and returns the stream of what it writes. If the
     * producer fails, reading the end of the stream throws its exception.
     */
    public static InputStream get(PipeProducer producer) throws IOException {
        ProducerInputStream in = new ProducerInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        Thread thread = new Thread(() -> {
            try {
                producer.execute(out);
            } catch (IOException | RuntimeException e) {
                // Kept before the close, so the reader sees it when the stream ends.
                in._failure = e;
            } finally {
                try {
                    // Closing always, even after a failure, lets the reader reach end of stream.
                    out.close();
                } catch (IOException e) {
                    // the reader is gone
                }
            }
        }, "pipe-producer");
        // Daemon, so a producer blocked on a full pipe does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return in;
    }

    private static class ProducerInputStream extends PipedInputStream {

        /**
         * Volatile because the producer thread sets it and the reading thread checks it.
         */
        private volatile Exception _failure;

        ProducerInputStream() {
            // 64 KiB buffer; the producer blocks whenever it is full until the reader drains it.
            super(64 * 1024);
        }

        @Override
        public synchronized int read() throws IOException {
            return checkEnd(super.read());
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            return checkEnd(super.read(b, off, len));
        }

        private int checkEnd(int result) throws IOException {
            // The failure surfaces only at end of stream, after the bytes written before it are
            // read.
            if (result == -1 && _failure != null) {
                throw _failure instanceof IOException ? (IOException) _failure : new IOException(_failure);
            }
            return result;
        }
    }
}
