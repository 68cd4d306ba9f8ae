/*
 * Buffers bytes until a newline, then logs the buffered bytes as one debug message. Close logs a
 * last line that has no newline.
 */
package org.talend.transform.io.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Writes each line it receives to the debug log.
 */
public class LogOutputStream extends OutputStream {

    private final Logger _log;

    private final ByteArrayOutputStream _line = new ByteArrayOutputStream();

    public LogOutputStream(Logger log) {
        _log = log;
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            logLine();
        } else if (b != '\r') {
            _line.write(b);
        }
    }

    @Override
    public synchronized void close() {
        logLine();
    }

    private void logLine() {
        // Empty lines, such as the one between two newlines, are not logged.
        if (_line.size() > 0) {
            _log.debug(_line.toString());
            _line.reset();
        }
    }
}
