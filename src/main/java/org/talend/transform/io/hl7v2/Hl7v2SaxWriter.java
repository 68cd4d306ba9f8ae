/*
 * Turns the SAX-style events of an Avro schema walk into HL7 v2 output. It forwards record and
 * primitive start/end events and primitive values to a state-writer machine, which emits through a
 * result handler bound to either a byte stream or a character writer. Map and dimension events are
 * ignored. startWriter must run first because it initializes the state writers with the
 * configuration and handler. endWriter must run last because it closes the handler.
 */
package org.talend.transform.io.hl7v2;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.hl7v2.states.Hl7v2ResultHandler;
import org.talend.transform.io.hl7v2.states.Hl7v2StateWriters;

public class Hl7v2SaxWriter extends AbstractSaxWriter {

	private static final Logger _log = LoggerFactory.getLogger(Hl7v2SaxWriter.class);

	private long _startTime;

	private Hl7v2RepConfiguration _configuration;

	private Hl7v2StateWriters _stateWriters;

	private Hl7v2ResultHandler _resultHandler;

	/**
	 * Setup shared by both public constructors; the result handler has no output target until the
	 * calling constructor assigns a stream or writer.
	 */
	private Hl7v2SaxWriter(Schema avroSchema, Hl7v2RepConfiguration configuration) {
		super(avroSchema, configuration);
		_configuration = configuration;
		_stateWriters = new Hl7v2StateWriters();
		_resultHandler = new Hl7v2ResultHandler(configuration);
	}

	public Hl7v2SaxWriter(Schema avroSchema, Hl7v2RepConfiguration configuration, OutputStream outputStream) {
		this(avroSchema, configuration);
		_resultHandler.setOutputStream(outputStream);
	}

	public Hl7v2SaxWriter(Schema avroSchema, Hl7v2RepConfiguration configuration, Writer writer) {
		this(avroSchema, configuration);
		_resultHandler.setWriter(writer);
	}

	@Override
    public void startWriter() {
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder("Writing ").append(getRootSchema().getName()).append(" started").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		_startTime = System.currentTimeMillis();
		// Binds the state writers to the configuration and result handler; the later start, end
		// and value events go to these same state writers.
		_stateWriters.initialize(_configuration, _resultHandler);
	}

	@Override
	public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		// The enclosing field is passed with the schema, or null when no parent info is given.
		_stateWriters.startState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		_stateWriters.endState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		_stateWriters.startState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		_stateWriters.endState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void writePrimitive(Schema schema, char[] value, int start, int len, SaxWriterEventInfo.ParentInfo parentInfo) {
		// Only the len characters beginning at start are copied into the String handed to the
		// state writers.
		_stateWriters.writeValue(new String(value, start, len));
	}

	@Override
	public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void endWriter() {
		long endTime = System.currentTimeMillis();
		if (_log.isDebugEnabled()) {
			// The duration is measured from the _startTime recorded in startWriter.
			_log.debug(new StringBuilder("Writing ").append(getRootSchema().getName()).append(" end. Duration ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(endTime - _startTime).append("ms").toString()); //$NON-NLS-1$
		}
		// Closing the handler finishes output; no further events are expected after this.
		_resultHandler.close();
	}

	@Override
	public boolean acceptsOutOfOrderFields() {
		// Returning false tells the base writer that this writer does not take fields out of
		// schema order.
		return false;
	}

}
