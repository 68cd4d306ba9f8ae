/*
 * Base for the level writers, holding the configuration, the mutable delimiters and the result
 * handler that subclasses write to. Subclasses supply `initialize`, `startState`, `endState` and
 * `writeValue`. The protected helpers read or change the delimiter that goes with each
 * `SegmentState`.
 */
package org.talend.transform.io.edi.states;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

public abstract class EdiStateWriter {
	private final EdiConfiguration _config;
	private final MutableEdiDelimiters<?> _delimiters;
	protected EdiResultHandler _resultHandler;
	
	protected static final int START_SEQNO = 1;
	
	public EdiStateWriter(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler) {
		_config = config;
		_delimiters = delimiters;
		_resultHandler = resultHandler;
	}

	public abstract void initialize();

	/**
	 * No-op by default, so a subclass overrides it only if it needs it.
	 */
	public void terminateStateOnly() throws Exception {}

	public abstract void startState(Field field, SegmentState state, int sequenceNo) throws Exception;
	
	public abstract void endState(Field field, SegmentState state, int sequenceNo) throws Exception;

	public abstract void writeValue(String value) throws Exception;
	
	/**
	 * Returns 0 when there are no delimiters or the state is not `SEGMENT`, `ELEMENT` or
	 * `COMPONENT`. The 0 means "no delimiter", and `createDelimiters` turns it into an empty
	 * string.
	 */
	protected char getDelimiter(SegmentState state) {
		if (_delimiters == null)
			return 0;
		switch(state) {
		case SEGMENT:
			return _delimiters.getSegmentTerminator();
		case ELEMENT:
			return _delimiters.getElementSeparator();
		case COMPONENT:
			return _delimiters.getComponentSeparator();
		}
		return 0;
	}

	/**
	 * Unlike the getter, this does not check for null delimiters. Any state other than the three
	 * is ignored.
	 */
	protected void setDelimiter(SegmentState state, char value) {
		switch(state) {
		case SEGMENT:
			_delimiters.setSegmentTerminator(value);			
			break;
		case ELEMENT:
			_delimiters.setElementSeparator(value);			
			break;
		case COMPONENT:
			_delimiters.setComponentSeparator(value);			
		}
	}

	protected void setRepetitionSeparator(char value) {
		_delimiters.setRepetitionSeparator(value);
	}

	protected char getRepetitionSeparator() {
		if (_delimiters == null)
			return 0;
		return _delimiters.getRepetitionSeparator();
	}

	/**
	 * Repeats the delimiter `delimiterCount` times: ('+', 3) gives "+++". A 0 delimiter, or a
	 * count of zero or less, gives "".
	 */
	protected static String createDelimiters(char delimiter, int delimiterCount) {
		StringBuffer sb = new StringBuffer();
		if (delimiter != 0) {
			for (int i = 0; i < delimiterCount; i ++) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	public MutableEdiDelimiters<?> getMutableDelimiters() {
		return _delimiters;
	}

	public EdiConfiguration getEdiConfiguration() {
		return _config;
	}


}
