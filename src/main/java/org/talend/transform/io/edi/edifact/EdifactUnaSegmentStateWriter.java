package org.talend.transform.io.edi.edifact;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.states.EdiStateWriter;
import org.talend.transform.io.edi.states.EdiStates;

public class EdifactUnaSegmentStateWriter extends EdiStateWriter {

	// ensure delimiters are only emitted once.
	private boolean _delimitersEmitted = false;

	public EdifactUnaSegmentStateWriter(EdifactConfiguration config, EdifactMutableDelimiters delimiters,
			EdiResultHandler resultHandler) {
		super(config, delimiters, resultHandler);
	}

	@Override
	public void initialize() {
		// NOTHING TO DO
	}

	@Override
	public void startState(Schema.Field field, EdiStates.SegmentState state, int sequenceNo) throws Exception {

		// With emission on, the UNA comes from the current delimiters and any UNA in the model is
		// ignored; with it off, only a model field named UNA writes the tag.
		if (getEdiConfiguration().isEmitUnaSegment()) {
			// emit delimiters if necessary
			EdifactMutableDelimiters delimiters = getMutableDelimiters();
			emitUnaSegment(delimiters);
		} else {
			// UNA segment is part of model if specified, just write its tag
			// when UNA is processed.
			if (field != null && field.name().equals(EdifactStateWriters.UNA_SEGMENT)) {
				_resultHandler.write(EdifactStateWriters.UNA_SEGMENT);
			}
		}
	}

	@Override
	public void endState(Schema.Field field, EdiStates.SegmentState state, int sequenceNo) throws Exception {
		// terminate the segment at its own end unless the delimiters were already emitted.
		if (!_delimitersEmitted && field != null && field.name().equals(EdifactStateWriters.UNA_SEGMENT)) {
			_resultHandler.endSegment();
		}
	}

	@Override
	public void writeValue(String value) throws Exception {
		// values are only written when the UNA segment was not emitted from
		// the configured delimiters.
		if (!_delimitersEmitted) {
			_resultHandler.write(value);
		}
	}

	/**
	 * Runs at most once per writer instance; later UNA starts return at once.
	 */
	private void emitUnaSegment(EdifactMutableDelimiters delimiters) throws Exception {
		if (_delimitersEmitted) {
			return;
		}

		// emit separator sequence from the current delimiters
		char[] delimitersArray = { delimiters.getComponentSeparator(), delimiters.getElementSeparator(),
				delimiters.getDecimalPoint(), delimiters.getReleaseChar(), ' ' // unused
		};

		// Tag and delimiter characters are written as separate values, followed by the segment
		// terminator.
		_resultHandler.write(EdifactStateWriters.UNA_SEGMENT);
		_resultHandler.write(new String(delimitersArray));
		_resultHandler.endSegment();
		_delimitersEmitted = true;
	}

	@Override
	public EdifactMutableDelimiters getMutableDelimiters() {
		return (EdifactMutableDelimiters) super.getMutableDelimiters();
	}

	@Override
	public EdifactConfiguration getEdiConfiguration() {
		return (EdifactConfiguration) super.getEdiConfiguration();
	}
}
