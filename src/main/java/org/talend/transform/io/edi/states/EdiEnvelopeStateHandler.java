package org.talend.transform.io.edi.states;

import static org.talend.transform.io.edi.states.EdiStates.SegmentState.ELEMENT;
import static org.talend.transform.io.edi.states.EdiStates.SegmentState.SEGMENT;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema.Field;
import org.talend.transform.io.edi.states.EdiStates.ControlNumberGenerateFn;
import org.talend.transform.io.edi.states.EdiStates.EdiSegment;
import org.talend.transform.io.edi.states.EdiStates.EnvelopeSegmentInfo;
import org.talend.transform.io.edi.states.EdiStates.EnvelopeState;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

/*
 * Helper class to handle envelopes when writing a data object.
 */
public  class EdiEnvelopeStateHandler{
	
	/**
	 * One entry per open envelope; the flags record which deferred values were already emitted so
	 * forced end writes do not repeat them.
	 */
	class EnvelopeStackElem {
		EnvelopeState _state;
		String _controlNumber;
		int _controlCount;
		boolean _endSegmentStartCalled = false;
		boolean _startControlNumberWritten = false;
		boolean _endControlNumberWritten = false;
		boolean _controlCountWritten = false;
		
		public EnvelopeStackElem(EnvelopeState state) {
			_state = state;
			_controlCount = 0;
		}
	}
	
	/**
	 * Innermost open envelope is on top; generateControlNumber reads the entry just below an
	 * envelope as its parent.
	 */
	Stack<EnvelopeStackElem> _envelopeStack = new Stack<EnvelopeStackElem>();
	/**
	 * Records, per envelope state, whether the last generation produced a control number;
	 * insertion order is kept.
	 */
	Map<EnvelopeState, Boolean> _envelopeStateControlStatus;
	private EdiStateWriterProvider _writerProvider;
	
	public EdiEnvelopeStateHandler(EdiStateWriterProvider writerProvider) {
		_writerProvider = writerProvider;
		_envelopeStateControlStatus = new LinkedHashMap<EnvelopeState,Boolean>();
	}
	
	/*
	 * Handle an envelope start segment: a new envelope entry is pushed on the stack
	 * and the enclosing counting envelope is updated.
	 */
	private void startEnvelope(EnvelopeState state, Field field){
		EnvelopeStackElem newEnvelope = new EnvelopeStackElem(state);
		
		// The enclosing counting envelope counts this envelope's segments: two when its end
		// segment carries no count element, otherwise one.
		EnvelopeStackElem topCountingEnvelope = getTopCountingEnvelope();
		if (topCountingEnvelope != null && state.isInnerState(topCountingEnvelope._state)) {
			EnvelopeSegmentInfo endSegmentInfo = state.getEndSegmentInfo();
			if ( endSegmentInfo._envCountElementSeqNo == -1) {
				// count start and end segments
				topCountingEnvelope._controlCount += 2;
			}
			else {
				topCountingEnvelope._controlCount += 1;
			}
		}
		// An envelope that counts its own control segments starts at 2 so its header and trailer
		// are included.
		if (state._countControlSegments) {
			// control segments are counted
			newEnvelope._controlCount += 2;
		}
		_envelopeStack.push(newEnvelope);
	}

	/*
	 * Handle envelope boundaries.
	 * Envelope state processing depends on whether we are entering state or leaving it.
	 * If an outer envelope is opened before an inner one is closed, we add the closing segment for the open inner envelopes.
	 * If startState is true: 
	 *   If the segment starts an new envelope, a new envelope entry is added to the top of the stack.
	 *   Otherwise, the end segment of the top envelope is marked as started. 
	 * Else
	 *   If the segment ends the envelope, the top envelope is closed and removed. 
	 */
	public void handleEnvelopeSegment(EnvelopeState envelopeState, EdiSegment segment, Field field, boolean  startState) throws Exception {
		if (startState) {
			// Opening an outer envelope first closes any deeper envelopes still open, writing
			// their end segments.
			closePreviousEnvelopes(envelopeState);
			if  (envelopeState.isEnvelopeStart(segment)) {
				startEnvelope(envelopeState, field);
			}
			else {
				// container is closed, EndSegment called but EndSegmentInfo info is not started
				_envelopeStack.peek()._endSegmentStartCalled = true;
			}
		}
		else if (envelopeState.isEnvelopeEnd(segment) && !startState) {
			// envelope closed
			endEnvelope(envelopeState, field);
		}
	}
	
	/**
	 * Pops while the top envelope's ordinal is greater than the new one. The loop peeks again
	 * after each pop, so the stack must keep an envelope at or below that ordinal, or peek throws
	 * EmptyStackException.
	 */
	private void closePreviousEnvelopes(EnvelopeState envelopeState) throws Exception {
		if (_envelopeStack.isEmpty())
			return;
		EnvelopeStackElem topEnvelope = _envelopeStack.peek();
		// if envelope of parent envelope is started, previous envelopes are closed
		while (envelopeState.getOrdinal() < topEnvelope._state.getOrdinal()) {
			// A null field makes the segment writer skip its own start, so writeEndSegment starts
			// the end segment by name when it was never begun.
			writeEndSegment(topEnvelope, null); // force segment write because segment may not be started for missing segments.
			_envelopeStack.pop();
			topEnvelope = _envelopeStack.peek();
		}
	}

	/*
	 * Handle a control number value for a segment element.
	 * Control number writing is intercepted because it should be deferred until control number is known.
	 * Start and stop control numbers may be equal.
	 */
	public boolean handleEnvelopeSegmentElement(Field field, EdiSegment segment, int elementPos, String value) throws Exception {
		// Assumes an envelope is open; an empty stack makes peek throw.
		EnvelopeStackElem topEnvelope = _envelopeStack.peek();
		if (topEnvelope._state.isEnvelopeStart(segment)) {
			return handleEnvelopeStartSegment(field, topEnvelope, elementPos, value, /* forceSegmentWrite */ false);
		}
		else if (topEnvelope._state.isEnvelopeEnd(segment)) {
			return handleEnvelopeEndSegment(field, topEnvelope, elementPos, value, /* forceSegmentWrite */ false);
			
		}
		// False means the value was not intercepted and the caller writes it normally.
		return false;
	}
	
	/*
	 * Write control number for segment element.
	 */
	private boolean handleEnvelopeStartSegment(Field field, EnvelopeStackElem envelopeInfo, int elementPos, String value, boolean forceSegmentWrite) throws Exception {
		int envControlElementPos = envelopeInfo._state.getStartSegmentInfo()._envControlElementSeqNo;
		// Fires once, at the control element or the first position after it, so a skipped element
		// still gets its control number.
		if (elementPos >= envControlElementPos && ! envelopeInfo._startControlNumberWritten) {
			// start control number is null if it has not been generated yet.
			envelopeInfo._controlNumber = getControlNumber(envelopeInfo, value, /* startEnvelope */ true);
			return envelopeInfo._startControlNumberWritten = writeMandatoryValue(field, ELEMENT, 
					envControlElementPos, envelopeInfo._controlNumber, forceSegmentWrite);
		}
		return false;
	}
	
	private String getControlNumber(EnvelopeStackElem envelopeInfo, String value, boolean startEnvelope) {
		// An explicit non-empty value wins; for an end segment, the number already written in the
		// start segment is reused, so both match.
		if (value != null && !value.isEmpty()) {
			return value;
		}
		if (!startEnvelope && envelopeInfo._startControlNumberWritten) {
			return envelopeInfo._controlNumber;
		}
		return generateControlNumber(envelopeInfo);
	}
	
	private String generateControlNumber(EnvelopeStackElem envelopeInfo) {
		ControlNumberGenerateFn generateFn = envelopeInfo._state._controlGenerateFn;
		if (generateFn == null)
			return null;
		// The outermost envelope has no parent, so generation gets "0" and a count of 0.
		String upperLevelControlNum = "0";
		int upperLevelCount = 0;
		int index = _envelopeStack.indexOf(envelopeInfo);
		if (index > 0) {
			EnvelopeStackElem prevEnvelopeInfo = _envelopeStack.get(index-1);
			upperLevelControlNum = prevEnvelopeInfo._controlNumber;
			upperLevelCount = prevEnvelopeInfo._controlCount;
		}

		String controlNumber = generateFn.generate(upperLevelControlNum, upperLevelCount);
		_envelopeStateControlStatus.put(envelopeInfo._state, controlNumber != null);
		return controlNumber;
	}

	/*
	 * Write control number and control count for segment element.
	 */
	private boolean handleEnvelopeEndSegment(Field field, EnvelopeStackElem envelopeInfo, 
			int elementPos, String value, boolean forceSegmentWrite) throws Exception {
		EnvelopeSegmentInfo endSegment = envelopeInfo._state.getEndSegmentInfo();
		boolean written = false;
		// Each value is written once; the returned flag reflects whichever write ran last.
		if (elementPos >= endSegment._envControlElementSeqNo && ! envelopeInfo._endControlNumberWritten) {
			written = envelopeInfo._endControlNumberWritten = 
					writeMandatoryValue(field, ELEMENT, endSegment._envControlElementSeqNo, 
									getControlNumber(envelopeInfo, value, /* startEnvelope */ false), forceSegmentWrite);
		}
		if (endSegment._envCountElementSeqNo != -1 && elementPos >= endSegment._envCountElementSeqNo && ! envelopeInfo._controlCountWritten) {
			written = envelopeInfo._controlCountWritten = 
				writeMandatoryValue(field, ELEMENT, endSegment._envCountElementSeqNo,
						(value != null && !value.isEmpty()) ? value : String.valueOf(envelopeInfo._controlCount),
						forceSegmentWrite);
			
		}
		return written;
	}

	private boolean writeMandatoryValue(Field field, SegmentState state, int elementPos, String value, boolean forceSegmentWrite) throws Exception {
		EdiStateWriter stateWriter = _writerProvider.getWriter(state);
		if (stateWriter == null)
			return false;
		// Forced writes wrap the value in its own element start and end because no element is open
		// for it.
		if (forceSegmentWrite) {
			stateWriter.startState(field, state, elementPos);
		}
		stateWriter.writeValue(value);
		if (forceSegmentWrite) {
			stateWriter.endState(field, state, elementPos);
		}
		return true;
	}

	/**
	 * Any non-envelope segment adds one to the innermost envelope whose end segment has a count
	 * element.
	 */
	public void handleGenericSegment() {
		if (_envelopeStack.isEmpty())
			return;
		EnvelopeStackElem topCountingEnvelope = getTopCountingEnvelope();
		if (topCountingEnvelope != null) {
			topCountingEnvelope._controlCount ++;
		}
	}
		
	/**
	 * Searches from the top down; null when no open envelope has a count element (seq no -1).
	 */
	private EnvelopeStackElem getTopCountingEnvelope() {
		EnvelopeStackElem topCountingEnvelope = null;
		for (int i = _envelopeStack.size()-1; i >= 0; i --) {
			EnvelopeStackElem stackElem = _envelopeStack.get(i);
			EnvelopeSegmentInfo endSegmentInfo = (EnvelopeSegmentInfo) stackElem._state._endSegment.getSegmentInfo();
			if ( endSegmentInfo._envCountElementSeqNo != -1) {
				topCountingEnvelope = stackElem;
				break;
			}
		}
		return topCountingEnvelope;
	}

	/*
	 * Handle segments leading to EnvelopeState end segment: if end start segment is not processed, write the EnvelopeState end segment
	 * mandatory elements.
	 * End segment element value can be set based on start segment element values.
	 */
	private void endEnvelope(EnvelopeState state, Field field) throws Exception {
		EnvelopeStackElem topEnvelope = _envelopeStack.peek();
		// A different state on top means inner envelopes are still open; they are closed first.
		// topEnvelope is read again after that so it is the one being ended.
		if (!topEnvelope._state.equals(state)) {
			closePreviousEnvelopes(state);
			topEnvelope = _envelopeStack.peek();
		}
		writeEndSegment(topEnvelope, field);
		_envelopeStack.pop();
	}

	private void writeEndSegment(EnvelopeStackElem topEnvelope, Field field) throws Exception {
		// Skipped once the end control number was written, since the end segment was already
		// emitted by normal element writes.
		if (topEnvelope._endControlNumberWritten)
			return;
		EdiSegmentStateWriter segmentStateWriter = (EdiSegmentStateWriter)_writerProvider.getWriter(SEGMENT);
		if (segmentStateWriter != null) {
			if (! topEnvelope._endSegmentStartCalled) {
				// end envelope segment is not written yet, write or terminate it.
				String endSegmentName = topEnvelope._state._endSegment.getSegmentInfo()._name;
				segmentStateWriter.startState(endSegmentName);
			}
			EdiSegment endSegment = topEnvelope._state._endSegment;
			EnvelopeSegmentInfo envSegmentInfo = (EnvelopeSegmentInfo) endSegment.getSegmentInfo();
			// Count before control number, each forced with an empty value so defaults are used.
			handleEnvelopeEndSegment(field, topEnvelope, envSegmentInfo._envCountElementSeqNo, "", true);
			handleEnvelopeEndSegment(field, topEnvelope, envSegmentInfo._envControlElementSeqNo, "", true);
			segmentStateWriter.endState(field, SEGMENT, 0);
		}
	}


	/**
	 * Closes all remaining envelopes innermost first, each forced to write its end segment.
	 */
	public void endEnvelopes() throws Exception {
		while (! _envelopeStack.isEmpty()) {
			EnvelopeStackElem topEnvelope = _envelopeStack.peek();
			// close all envelopes that are still open
			writeEndSegment(topEnvelope, null); // force segment write because segment may not be started for missing segments.
			_envelopeStack.pop();
		}
	}

	
}
