package org.talend.transform.io.edi;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The output of an EDI writer. Segments end with the segment terminator the configuration holds
 * at that moment, optionally followed by a new line.
 */
public class EdiResultHandler {

    private final EdiConfiguration _config;

    /**
     * Null until setWriter or setOutputStream is called; write before then throws
     * NullPointerException.
     */
    private Writer _writer;

    private boolean _addNewLineForSegment;

    public EdiResultHandler(EdiConfiguration config) {
        _config = config;
    }

    public void setWriter(Writer writer) {
        _writer = writer;
    }

    /**
     * Text is encoded with the configured encoding, US-ASCII when none is set.
     */
    public void setOutputStream(OutputStream outputStream) {
        // An unknown encoding name throws from Charset.forName. Buffered output only reaches the
        // stream once close flushes it.
        _writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName(_config.getEncodingOrDefault())));
    }

    public void addNewLineForSegment(boolean addNewLine) {
        _addNewLineForSegment = addNewLine;
    }

    public void write(String text) throws IOException {
        _writer.write(text);
    }

    public void endSegment() throws IOException {
        // Read on every call, so a terminator changed during the document applies from the next
        // segment on.
        _writer.write(_config.getSegmentTerminator());
        if (_addNewLineForSegment) {
            _writer.write('\n');
        }
    }

    public void close() throws IOException {
        _writer.close();
    }
}
