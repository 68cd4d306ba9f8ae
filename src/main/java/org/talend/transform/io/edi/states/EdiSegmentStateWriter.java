/*
 * Writes segment boundaries to the result handler. A start writes the segment name and resets the
 * element delegate, and an end terminates the delegate and ends the segment. The `_segmentStarted`
 * flag pairs each end with a start. Values are not written here, since `writeValue` does nothing;
 * element content goes through the delegate.
 */
package org.talend.transform.io.edi.states;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Helper class for writing segments that come from either Segment or 
 *  EnvelopeSegment state.
 */
public class EdiSegmentStateWriter extends EdiStateWriter {
	protected EdiElementStateWriter _elementStateDelegate;

	/**
	 * Set only by `startState(String)` and cleared by every `endState`, so a second end, or an end
	 * after a start with a null field, writes nothing.
	 */
	protected boolean _segmentStarted = false;
	
	
	public EdiSegmentStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler, 
			EdiElementStateWriter elementStateDelegate) {
		super(config, delimiters, resultHandler);
		_elementStateDelegate = elementStateDelegate;
	}

	public void setElementStateDelegate(EdiElementStateWriter elementStateWriterDelegate) {
		_elementStateDelegate = elementStateWriterDelegate;
	}

	public EdiElementStateWriter getElementStateDelegate() {
		return _elementStateDelegate;
	}

	public void initialize() {
	}

	@Override
	public void startState(Field field, SegmentState state, int sequenceNo) throws Exception {
		// A null field starts nothing and leaves `_segmentStarted` false, so the matching
		// `endState` is skipped too.
		if (field != null) {
			startState(getSegmentName(field.name()));
		}
	}
	
	public void startState(String segmentName) throws Exception {
		_resultHandler.write(segmentName);
		_elementStateDelegate.initialize();
		_segmentStarted = true;
	}

	/**
	 * Keeps up to the first three characters and stops at the first one that is not a letter or
	 * digit: "N1-loop" gives "N1", "ISA_x" gives "ISA", "AB" gives "AB", and "" gives "".
	 */
	private static String getSegmentName(String segmentName) {
		for (int i = 0; i < (segmentName.length() >= 3 ? 3 : segmentName.length()); i++) {
			char c = segmentName.charAt(i);
			if (!Character.isLetterOrDigit(c))
				return segmentName.substring(0, i);
		}
		return segmentName.length() >= 3 ? segmentName.substring(0, 3) : segmentName;
	}

    @Override
    public void writeValue(String value) {
        // do nothing
    }

    @Override
	public void endState(Field field, SegmentState state, int sequenceNo) throws Exception {
		if (_segmentStarted) {
			_elementStateDelegate.terminate();
			_resultHandler.endSegment();
		}
		// Cleared even when no segment was started, so the flag is false after any end.
		_segmentStarted = false;
	}
}
