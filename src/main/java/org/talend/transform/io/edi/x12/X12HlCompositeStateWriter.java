package org.talend.transform.io.edi.x12;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Writes an HL segment of a loop whose numbers come from the HL stack: an empty HL01 gets the
 * number of the loop, an empty HL02 the number of the enclosing HL loop (none for a top HL).
 */
public class X12HlCompositeStateWriter extends X12CompositeStateWriter {

	/**
	 * 1-based element position of HL01, the number of this loop.
	 */
	private static final int ID_SEQNO = 1;

	/**
	 * 1-based element position of HL02, the number of the enclosing loop.
	 */
	private static final int PARENT_ID_SEQNO = 2;

	private final X12StateWriters.HlSegment _hlSegment;

	private boolean _valueCreated;

	public X12HlCompositeStateWriter(X12Configuration config, X12MutableDelimiters delimiters,
			EdiResultHandler resultHandler, X12StateWriters.HlSegment hlSegment) {
		super(config, delimiters, resultHandler);
		_hlSegment = hlSegment;
	}

	@Override
	public void initialize() {
		super.initialize();
		// Cleared for each segment, so the next HL segment is built again from its own components.
		_valueCreated = false;
	}

	/**
	 * Builds the whole segment at the first component, so HL01 and HL02 are written even when the
	 * data object has no such elements.
	 */
	@Override
	protected String getComponentValue(List<EdiComponent> componentvalues, int index) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < componentvalues.size(); i++) {
			int sequenceNo = componentvalues.get(i)._sequenceNo;
			// Sequence numbers below 1 are ignored. Gaps are filled with null and written as empty
			// elements.
			if (sequenceNo >= 1) {
				while (values.size() < sequenceNo) {
					values.add(null);
				}
				values.set(sequenceNo - 1, toEdiValue(componentvalues, i));
			}
		}
		// Makes sure HL01 and HL02 have slots even when the data object has neither element.
		while (values.size() < PARENT_ID_SEQNO) {
			values.add(null);
		}
		// A value given in the data wins over the number from the stack.
		if (isEmpty(values.get(ID_SEQNO - 1))) {
			values.set(ID_SEQNO - 1, String.valueOf(_hlSegment._sequenceNumber));
		}
		// A parent number of 0 or less marks a top HL, whose HL02 stays empty.
		if (isEmpty(values.get(PARENT_ID_SEQNO - 1)) && _hlSegment._parentSequenceNumber > 0) {
			values.set(PARENT_ID_SEQNO - 1, String.valueOf(_hlSegment._parentSequenceNumber));
		}

		StringBuilder segment = new StringBuilder();
		// E.g. values [1, null, "20"] give "1**20" with '*' as the element delimiter; nulls still
		// get their delimiter.
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				segment.append(getDelimiter(SegmentState.ELEMENT));
			}
			if (values.get(i) != null) {
				segment.append(values.get(i));
			}
		}
		// Stays true until the next initialize.
		_valueCreated = true;
		return segment.toString();
	}

	@Override
	protected boolean areCompositesValueCreated() {
		return _valueCreated;
	}

	/**
	 * Nothing goes before the first element, since the whole segment is built at once.
	 */
	@Override
	protected String getValuesForEmptySequence(char delimiter, int previousSeqId, int compSeqId) {
		return "";
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
