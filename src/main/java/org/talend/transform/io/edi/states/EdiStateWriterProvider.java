package org.talend.transform.io.edi.states;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Turns the start, value and end events of the written fields into EDI output, and gives the
 * writer of each segment state.
 */
public interface EdiStateWriterProvider {

	/**
	 * Gives the handler the output is written to.
	 */
	void initialize(EdiResultHandler resultHandler);

	void terminate() throws Exception;

	void startState(Schema schema, Field field) throws Exception;

	void writeValue(String value) throws Exception;

	void endState(Schema schema, Field field) throws Exception;

	/**
	 * The writer of a state, or null when nothing is written for it.
	 */
	EdiStateWriter getWriter(SegmentState state);
}
