package org.talend.transform.io.edi.x12;

import java.util.List;

import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/**
 * Writes the ISA segment: always its 16 elements, each padded to its fixed size (ISA13, the
 * control number, with leading zeros, the others with trailing spaces). ISA11 and ISA16 carry the
 * repetition and component separators: a separator given there is used for the rest of the
 * interchange, and when they are empty the configured separators are written.
 */
public class X12IsaCompositeStateWriter extends X12CompositeStateWriter {

	/**
	 * Fixed widths of ISA01 to ISA16; the array length also fixes the element count at 16.
	 */
	private static final int[] ELEMENT_SIZES = { 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1 };

	/**
	 * 0-based index of ISA11.
	 */
	private static final int REPETITION_SEPARATOR_INDEX = 10;

	/**
	 * 0-based index of ISA13.
	 */
	private static final int CONTROL_NUMBER_INDEX = 12;

	/**
	 * 0-based index of ISA16.
	 */
	private static final int COMPONENT_SEPARATOR_INDEX = 15;

	private boolean _valueCreated;

	public X12IsaCompositeStateWriter(X12Configuration config, X12MutableDelimiters delimiters,
			EdiResultHandler resultHandler) {
		super(config, delimiters, resultHandler);
	}

	@Override
	public void initialize() {
		super.initialize();
		_valueCreated = false;
	}

	/**
	 * Builds the whole segment at the first component, so the elements that were not written are
	 * filled in too.
	 */
	@Override
	protected String getComponentValue(List<EdiComponent> componentvalues, int index) {
		String[] values = new String[ELEMENT_SIZES.length];
		for (int i = 0; i < componentvalues.size(); i++) {
			int sequenceNo = componentvalues.get(i)._sequenceNo;
			// Sequence numbers outside 1 to 16 are dropped.
			if (sequenceNo >= 1 && sequenceNo <= values.length) {
				values[sequenceNo - 1] = toEdiValue(componentvalues, i);
			}
		}

		String repetitionSeparator = values[REPETITION_SEPARATOR_INDEX];
		if (isEmpty(repetitionSeparator)) {
			// An empty ISA11 is written with the configured repetition separator.
			values[REPETITION_SEPARATOR_INDEX] = String.valueOf(getRepetitionSeparator());
		} else if (repetitionSeparator.length() == 1 && !Character.isLetterOrDigit(repetitionSeparator.charAt(0))) {
			// Older versions hold the standards identifier "U" here instead of a separator
			setRepetitionSeparator(repetitionSeparator.charAt(0));
		}
		String componentSeparator = values[COMPONENT_SEPARATOR_INDEX];
		// An empty ISA16 is written with the current component delimiter.
		if (isEmpty(componentSeparator)) {
			values[COMPONENT_SEPARATOR_INDEX] = String.valueOf(getDelimiter(SegmentState.COMPONENT));
		} else {
			// Only the first character of ISA16 is taken. It is set before the segment is
			// returned, so every later segment uses it.
			setDelimiter(SegmentState.COMPONENT, componentSeparator.charAt(0));
		}

		StringBuilder segment = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				segment.append(getDelimiter(SegmentState.ELEMENT));
			}
			// pad only lengthens, so a value longer than its size is written whole. E.g. control
			// number "42" gives "000000042", and ISA06 "ABC" gives "ABC" plus 12 spaces.
			segment.append(pad(values[i] == null ? "" : values[i], ELEMENT_SIZES[i], i == CONTROL_NUMBER_INDEX));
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

	/**
	 * With leadingZeros the zeros go in front, otherwise spaces go at the end, until the value
	 * reaches size.
	 */
	private static String pad(String value, int size, boolean leadingZeros) {
		StringBuilder padded = new StringBuilder(value);
		while (padded.length() < size) {
			if (leadingZeros) {
				padded.insert(0, '0');
			} else {
				padded.append(' ');
			}
		}
		return padded.toString();
	}
}
