package org.talend.transform.io.hl7v2.states;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;

/**
 * Turns the schema events of a message into HL7 v2 text. Records under the message or its groups
 * whose name is a segment id (three capitals or digits, e.g. PID) are segments; the fields of a
 * segment are placed by their talend.field.seqno (else one after the previous field), records
 * inside them are composites (components, then sub-components) and a field that starts again is
 * repeated. Separators are written only before a non-empty value, so empty and missing trailing
 * fields leave no delimiters.
 */
public class Hl7v2StateWriters {

	private static final String SEQNO_PROP = "talend.field.seqno"; //$NON-NLS-1$

	private static final Pattern SEGMENT_ID = Pattern.compile("[A-Z][A-Z0-9]{2}"); //$NON-NLS-1$

	/**
	 * Header segments whose first two fields are the field separator and the encoding characters.
	 */
	private static final Pattern HEADER_SEGMENT_ID = Pattern.compile("MSH|BHS|FHS"); //$NON-NLS-1$

	private enum Kind {
		GROUP, SEGMENT, COMPOSITE, VALUE, SKIP
	}

	private static class State {

		private final Kind _kind;

		/**
		 * Separator written before a child of a segment or composite.
		 */
		private final char _separator;

		/**
		 * Separator of the composites opened below this state.
		 */
		private final char _childSeparator;

		private boolean _header;

		/**
		 * Position and field of the last child started.
		 */
		private int _position;

		private Field _field;

		private int _written;

		/**
		 * Separators that must precede the value of the open child.
		 */
		private int _needed;

		/**
		 * Repetition separators written and needed for the current field.
		 */
		private int _repeatsWritten;

		private int _repeatsNeeded;

		State(Kind kind, char separator, char childSeparator) {
			_kind = kind;
			_separator = separator;
			_childSeparator = childSeparator;
		}
	}

	private Hl7v2RepConfiguration _config;

	private Hl7v2ResultHandler _handler;

	private final Deque<State> _states = new ArrayDeque<>();

	/**
	 * Clears states left open, so one instance can write several messages.
	 */
	public void initialize(Hl7v2RepConfiguration config, Hl7v2ResultHandler handler) {
		_config = config;
		_handler = handler;
		_states.clear();
	}

	/**
	 * Start and end calls must pair, as endState pops one state each. The first start is always
	 * the message and becomes a group whatever its type.
	 */
	public void startState(Schema schema, Field field) {
		State parent = _states.peek();
		if (parent == null) {
			_states.push(new State(Kind.GROUP, ' ', ' '));
			return;
		}
		switch (parent._kind) {
		case GROUP:
			startInGroup(schema);
			break;
		case SEGMENT:
		case COMPOSITE:
			// The same field starting again is a repetition: the position stays and one more
			// repetition separator becomes pending.
			if (field != null && field.equals(parent._field)) {
				// an array field gives one start per item
				parent._repeatsNeeded++;
			} else {
				int position = getSequenceNo(field);
				// Example: fields with seqno 1, none and 5 get positions 1, 2 and 5.
				parent._position = position > 0 ? position : parent._position + 1;
				parent._field = field;
				// a field is preceded by a separator, a component only from the second one on
				parent._needed = parent._kind == Kind.SEGMENT ? parent._position : parent._position - 1;
				parent._repeatsWritten = 0;
				parent._repeatsNeeded = 0;
			}
			// Header fields 1 and 2 get a SKIP state, so their values are dropped.
			if (parent._header && parent._position <= 2) {
				// written from the configuration when the segment started
				_states.push(new State(Kind.SKIP, ' ', ' '));
			} else {
				startChild(parent, schema);
			}
			break;
		default:
			// Anything under a value or a skipped node is skipped, with its whole subtree.
			_states.push(new State(Kind.SKIP, ' ', ' '));
		}
	}

	private void startInGroup(Schema schema) {
		if (schema.getType() == Schema.Type.RECORD) {
			String name = AvroSchemaUtils.getOriginalName(schema);
			if (SEGMENT_ID.matcher(name).matches()) {
				State segment = new State(Kind.SEGMENT, _config.getFieldSeparator(), _config.getComponentSeparator());
				_handler.write(name);
				if (HEADER_SEGMENT_ID.matcher(name).matches()) {
					segment._header = true;
					_handler.write(_config.getFieldSeparator());
					_handler.write(_config.getComponentSeparator());
					_handler.write(_config.getRepetitionSeparator());
					_handler.write(_config.getEscapeCharacter());
					_handler.write(_config.getSubComponentSeparator());
					// The header text counts as fields 1 and 2, so field 3 adds one separator:
					// MSH|^~\&|x.
					segment._written = 2;
				}
				_states.push(segment);
			} else {
				// Records whose name is not a segment id are groups and write nothing themselves.
				_states.push(new State(Kind.GROUP, ' ', ' '));
			}
		} else {
			// Non-record children of a group are skipped.
			_states.push(new State(Kind.SKIP, ' ', ' '));
		}
	}

	/**
	 * Opens a field or component under a segment or composite.
	 */
	private void startChild(State parent, Schema schema) {
		if (schema.getType() == Schema.Type.RECORD) {
			// A composite under a segment separates its parts with ^, one under a composite with
			// &.
			_states.push(new State(Kind.COMPOSITE, parent._childSeparator, _config.getSubComponentSeparator()));
		} else {
			_states.push(new State(Kind.VALUE, ' ', ' '));
		}
	}

	public void endState(Schema schema, Field field) {
		State state = _states.pop();
		if (state._kind == Kind.SEGMENT) {
			_handler.write(_config.getSegmentTerminator());
		}
	}

	public void writeValue(String value) {
		State state = _states.peek();
		// Pending separators stay counted until a non-empty value arrives.
		if (state == null || state._kind != Kind.VALUE || value.isEmpty()) {
			return;
		}
		// the separators pending in every open state, outermost first
		for (Iterator<State> it = _states.descendingIterator(); it.hasNext();) {
			State open = it.next();
			// The written counts make each separator go out once, however many values follow in
			// the same state.
			for (; open._written < open._needed; open._written++) {
				_handler.write(open._separator);
			}
			for (; open._repeatsWritten < open._repeatsNeeded; open._repeatsWritten++) {
				_handler.write(_config.getRepetitionSeparator());
			}
		}
		_handler.write(escape(value));
	}

	private String escape(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);
		char escape = _config.getEscapeCharacter();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			String sequence = null;
			if (c == _config.getFieldSeparator()) {
				sequence = "F"; //$NON-NLS-1$
			} else if (c == _config.getComponentSeparator()) {
				sequence = "S"; //$NON-NLS-1$
			} else if (c == _config.getSubComponentSeparator()) {
				sequence = "T"; //$NON-NLS-1$
			} else if (c == _config.getRepetitionSeparator()) {
				sequence = "R"; //$NON-NLS-1$
			} else if (c == escape) {
				sequence = "E"; //$NON-NLS-1$
			} else if (c == '\r' || c == '\n') {
				// a line break would end the segment: written as hexadecimal data
				sequence = c == '\r' ? "X0D" : "X0A"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (sequence == null) {
				sb.append(c);
			} else {
				// Example: a|b is written as a\F\b, and a CR as \X0D\.
				sb.append(escape).append(sequence).append(escape);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the talend.field.seqno of the field, 0 when it has none
	 */
	private static int getSequenceNo(Field field) {
		String seqNo = field == null ? null : field.getProp(SEQNO_PROP);
		// A non-numeric seqno throws NumberFormatException.
		return seqNo == null || seqNo.isEmpty() ? 0 : Integer.parseInt(seqNo);
	}
}
