package org.talend.transform.io.edi.states;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Writes the elements and components of a segment. They are collected by the composite delegate
 * of the segment and written together, after the segment tag, when the segment ends.
 */
public class EdiElementStateWriter extends EdiStateWriter {

	private EdiCompositeDelegate _compositeDelegate;

	public EdiElementStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters,
			EdiResultHandler resultHandler, EdiCompositeDelegate compositeDelegate) {
		super(config, delimiters, resultHandler);
		_compositeDelegate = compositeDelegate;
	}

	public void setCompositeDelegate(EdiCompositeDelegate compositeDelegate) {
		_compositeDelegate = compositeDelegate;
	}

	/**
	 * Every event goes to the delegate; nothing reaches the result handler before terminate.
	 */
	@Override
	public void initialize() {
		_compositeDelegate.initialize();
	}

	@Override
	public void startState(Field field, SegmentState state, int sequenceNo) throws Exception {
		_compositeDelegate.startState(field, state, sequenceNo);
	}

	@Override
	public void endState(Field field, SegmentState state, int sequenceNo) throws Exception {
		_compositeDelegate.endState(field, state, sequenceNo);
	}

	@Override
	public void writeValue(String value) throws Exception {
		_compositeDelegate.writeValue(value);
	}

	/**
	 * Writes the collected elements, preceded by the element separator that follows the segment
	 * tag; a segment without element values gets neither.
	 */
	public void terminate() throws Exception {
		// An inactive delegate writes nothing, not even the separator.
		if (!_compositeDelegate.isActivated()) {
			return;
		}
		String value = _compositeDelegate.getCompositeValue();
		if (value != null && !value.isEmpty()) {
			_resultHandler.write(String.valueOf(getDelimiter(SegmentState.ELEMENT)));
			_resultHandler.write(value);
		}
	}
}
