/*
 * Serializes Avro data events into EDI text. Record and primitive start and end events, plus
 * primitive values, are forwarded to a state object built from the configuration, which writes
 * through a result handler bound to either a Writer or an OutputStream. startWriter must run
 * first, since it hands the result handler to the states. endWriter terminates the states before
 * closing the handler. Map and dimension events are ignored, and failures in the forwarded calls
 * after startWriter are rethrown as SaxWriterException with a message for each event.
 */
package org.talend.transform.io.edi;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.edi.states.EdiStateWriters;

/**
 * A SaxWriter for EDI IO.
 * It serializes an avro record into an edi content.
 */
public class EdiSaxWriter extends AbstractSaxWriter {

    private EdiStateWriters _statesWriter;

    private EdiConfiguration _configuration;

    private EdiResultHandler _resultHandler;

    /**
     * Shared setup for the public constructors, which then bind the output target on the result
     * handler. The states receive the handler only later, in startWriter.
     */
    private EdiSaxWriter(Schema schema, EdiConfiguration configuration) {
        super(schema, configuration);
        _configuration = configuration;
        _resultHandler = new EdiResultHandler(_configuration);
        _statesWriter = EdiStateWritersFactory.create(_configuration);
    }

    public EdiSaxWriter(Schema schema, EdiConfiguration configuration, Writer writer) {
        this(schema, configuration);
        _resultHandler.setWriter(writer);
    }

    public void addNewLineForSegment(boolean addNewLine) {
        _resultHandler.addNewLineForSegment(addNewLine);
    }

    public EdiSaxWriter(Schema schema, EdiConfiguration configuration, OutputStream outputStream) {
        this(schema, configuration);
        _resultHandler.setOutputStream(outputStream);
    }

    @Override
    public void startWriter() {
        _statesWriter.initialize(_resultHandler);
    }

    @Override
    public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            // A null parentInfo, as for a top-level record, passes a null field to the states.
            _statesWriter.startState(schema, (parentInfo == null) ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.startRec_err"), this, e);
        }
    }

    @Override
    public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            _statesWriter.endState(schema, (parentInfo == null) ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endRec_err"), this, e);
        }
    }

    @Override
    public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // maps are not written
    }

    @Override
    public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // maps are not written
    }

    @Override
    public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            _statesWriter.startState(schema, (parentInfo == null) ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.startPrimitive_err"), this, e);
        }
    }

    @Override
    public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            _statesWriter.endState(schema, (parentInfo == null) ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endPrimitive_err"), this, e);
        }
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            // Only the len characters from start are copied into the value; the rest of the array
            // is ignored.
            _statesWriter.writeValue(new String(chars, start, len));
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.writePrimitive_err"), this, e);
        }
    }

    @Override
    public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {

    }

    @Override
    public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {

    }

    @Override
    public void endWriter() {
        try {
            // The states terminate while the handler is still open. Closing it first would leave
            // terminate nothing to write through.
            _statesWriter.terminate();
            _resultHandler.close();
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endWriter_err"), this, e);
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        // Fields must reach this writer in schema order.
        return false;
    }

    public static String getControlNumberFilePath() {
        // Delegates to the static lookup in EdiStateWriters, so no writer instance is needed.
        return EdiStateWriters.getControlNumberFilePath();
    }

}
