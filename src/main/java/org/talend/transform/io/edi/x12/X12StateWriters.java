/*
 * Specializes the generic EDI writers for X12. It maps Avro field names to X12 segment kinds and
 * maps envelope start and end segments to envelope states with their control-number generators.
 * Before each segment starts, it swaps the composite writer used by the shared element writer for
 * an ISA, HL or default one, depending on the current segment. HL loops keep a stack of sequence
 * and parent numbers: an entry is pushed when an HL loop starts and popped after it ends. The
 * sequence counter goes back to 1 when a segment starts while that stack exists but is empty.
 */
package org.talend.transform.io.edi.x12;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;
import org.talend.transform.io.edi.states.EdiElementStateWriter;
import org.talend.transform.io.edi.states.EdiSegmentStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriters;
import org.talend.transform.io.edi.states.EdiStates;
import org.talend.transform.runtime.common.RuntimeSupport;

public class X12StateWriters extends EdiStateWriters {

	private static final String ISA_SEGMENT = "ISA";
	private static final String IEA_SEGMENT = "IEA";
	private static final String GS_SEGMENT = "GS";
	private static final String GE_SEGMENT = "GE";
	private static final String ST_SEGMENT = "ST";
	private static final String SE_SEGMENT = "SE";
	private static final String LS_SEGMENT = "LS";
	private static final String LE_SEGMENT = "LE";
	private static final String HL_SEGMENT = "HL";
	
	/**
	 * The int argument gives the nesting depth, from interchange (1) down to loop control (4). The
	 * constructor without a generator leaves the loop-control envelope with no control-number
	 * generator.
	 */
	public enum X12EnvelopeStates {
		INTERCHANGE_ENV(X12Segments.INTERCHANGE_START, X12Segments.INTERCHANGE_END, 1, false, new X12InterchangeGenerateControlFn()),
		FUNCTIONALGRP_ENV(X12Segments.FUNCTIONALGRP_START, X12Segments.FUNCTIONALGRP_END, 2, false, new EdiStateWriters.GroupGenerateControlFn()),
		TRANSACTIONSET_ENV(X12Segments.TRANSACTIONSET_START, X12Segments.TRANSACTIONSET_END, 3, true, new TransactionControlGenerateFn()),
        LOOPCONTROL_ENV(X12Segments.LOOP_START, X12Segments.LOOP_END, 4, false);

		EdiStates.EnvelopeState _envelopeState;
		X12EnvelopeStates(EdiStates.EdiSegment startSegment, EdiStates.EdiSegment endSegment, int ordinal, boolean countControlSegments){
			_envelopeState = new EdiStates.EnvelopeState(startSegment, endSegment, ordinal, countControlSegments);
		}
		X12EnvelopeStates(EdiStates.EdiSegment startSegment, EdiStates.EdiSegment endSegment, int ordinal, boolean countControlSegments, EdiStates.ControlNumberGenerateFn generateFn){
			_envelopeState = new EdiStates.EnvelopeState(startSegment, endSegment, ordinal, countControlSegments);
			_envelopeState._controlGenerateFn = generateFn;
		}
		/**
		 * Matches a segment against either end of each envelope. Detail and HL segments match
		 * none, so the result is null for them.
		 */
		static EdiStates.EnvelopeState get(EdiStates.EdiSegment ediSegment){
			for(X12EnvelopeStates value : values()){
				if(value._envelopeState.isEnvelopeStart(ediSegment) || 
						value._envelopeState.isEnvelopeEnd(ediSegment))
					return value._envelopeState;
			}
			return null;
		}
	}
	
	/**
	 * Envelope segments carry two element positions, passed as the control and count positions,
	 * where -1 means none. For example, ISA uses element 13 and no count, while IEA uses 2 and 1.
	 */
	public enum X12Segments implements EdiStates.EdiSegment {
		
		INTERCHANGE_START(ISA_SEGMENT, 13, -1),
		INTERCHANGE_END(IEA_SEGMENT, 2, 1),
		FUNCTIONALGRP_START (GS_SEGMENT, 6, -1),
		FUNCTIONALGRP_END (GE_SEGMENT, 2, 1),
		TRANSACTIONSET_START (ST_SEGMENT, 2, -1),
		TRANSACTIONSET_END (SE_SEGMENT, 2, 1),
		LOOP_START (LS_SEGMENT, 1, -1),
		LOOP_END ( LE_SEGMENT, 1, -1),
		HL(HL_SEGMENT),
		DETAIL_SEGMENT ("");

		EdiStates.SegmentInfo _segmentInfo;
		
		X12Segments(String name){
			_segmentInfo = new EdiStates.SegmentInfo(name);
		}
		X12Segments(String name, int ctrlElementSequenceNo, int countElementSequenceNo){
			_segmentInfo = new EdiStates.EnvelopeSegmentInfo(name, ctrlElementSequenceNo, countElementSequenceNo);
		}
		/**
		 * Names are compared exactly, and any unknown name falls back to DETAIL_SEGMENT, so the
		 * result is never null.
		 */
		static X12Segments get(String name){
			for(X12Segments value : values()){
				if(value.getSegmentInfo()._name.equals(name))
					return value;
			}
			return DETAIL_SEGMENT;
		}
		@Override
		public EdiStates.SegmentInfo getSegmentInfo(){
			return _segmentInfo;
		}
	}

	static class X12InterchangeGenerateControlFn extends EdiStates.ControlNumberGenerateFn {
		
		public X12InterchangeGenerateControlFn(){
			super(true);
		}
		
		@Override
		public String generate(String controlNumberParam, int countParam) {
			
			// Ignores both parameters and takes the next file sequence number with 999999999 as
			// the bound, padded to nine digits. For example, 42 becomes "000000042".
			long controlNumber = EdiStateWriters.getFileSequenceNumber(999999999L);
			return String.format("%09d",controlNumber);
		}
	}
	static class TransactionControlGenerateFn extends EdiStates.ControlNumberGenerateFn {
		
		public TransactionControlGenerateFn(){
			super(false);
		}
		
		@Override
		public String generate(String controlNumberParam, int countParam) {
			try {
				// A count of 0 is treated as 1, and the result is padded to four digits, so 7
				// becomes "0007". If formatting throws a ParseException, the method returns an
				// empty string.
				long transactionIndex = countParam == 0 ? 1 : countParam;
				return RuntimeSupport.formatNumber(4, "0000", Long.toString(transactionIndex));
			} catch (ParseException e) {
			}
			
			return "";
		}
	}

	/**
	 * The default entry is sequence 1 with parent 0, where 0 marks a top-level HL with no parent.
	 */
	class HlSegment{
		int _sequenceNumber = 1;
		int _parentSequenceNumber = 0;
		HlSegment(){}
		HlSegment(int sequenceNo, int parentSequenceNo){
			_sequenceNumber = sequenceNo;
			_parentSequenceNumber = parentSequenceNo;
		}
	}

	private Map<EdiStates.SegmentState, EdiStateWriter> _stateWriters;
	private EdiCompositeDelegate _isaCompositeDelegate;
	private EdiCompositeDelegate _defaultCompositeDelegate;
	private EdiCompositeDelegate _hlCompositeDelegate;
	/**
	 * Stays null until the first HL loop starts, which is why callers check it for null before
	 * use.
	 */
	private Stack<HlSegment> _hlStack;
	/**
	 * The next HL number to hand out. It grows with each HL loop and is reset to 1 when the stack
	 * is empty at a segment start.
	 */
	private int _nextHlSequenceNo = 1;
	private int _currentParentHlSequenceNo = 0;
	
	public X12StateWriters(X12Configuration x12Config, X12MutableDelimiters delimiters) {
		super(x12Config, delimiters);
	}
	@Override
	protected EdiStates.EdiSegment identifySegment(Schema.Field field) {
		return X12Segments.get(field.name());
	}
	@Override
	protected EdiStates.EnvelopeState identifyEnvelopeState(EdiStates.EdiSegment segment) {
		return X12EnvelopeStates.get(segment);
	}
	@Override
	protected boolean isEnvelopeSegment(EdiStates.EdiSegment segment){
		// HL segments are handled by the loop-numbering logic, not as envelopes, so they are
		// excluded here together with detail segments.
		return !(X12Segments.DETAIL_SEGMENT.equals(segment) || X12Segments.HL.equals(segment));	
	}
	
	/**
	 * Builds the writers lazily. A single element writer serves both ELEMENT and COMPONENT, and
	 * the segment writer delegates to that same instance. Any state without an entry gets null
	 * from getWriter.
	 */
	private Map<EdiStates.SegmentState, EdiStateWriter> getStateWriters(){
		if(_stateWriters == null){
			_stateWriters = new LinkedHashMap<EdiStates.SegmentState, EdiStateWriter>();
			EdiElementStateWriter elementWriter = new EdiElementStateWriter(getEdiConfiguration(), getMutableDelimiters(), 
					_resultHandler, getDefaultCompositeWriter());
			_stateWriters.put(EdiStates.SegmentState.ELEMENT, elementWriter);
			_stateWriters.put(EdiStates.SegmentState.COMPONENT, elementWriter);
			_stateWriters.put(EdiStates.SegmentState.SEGMENT, new EdiSegmentStateWriter(getEdiConfiguration(), getMutableDelimiters(), 
					_resultHandler, elementWriter));
		}
		return _stateWriters;
	}
	
	private EdiCompositeDelegate getDefaultCompositeWriter(){
		if(_defaultCompositeDelegate == null){
			_defaultCompositeDelegate = new X12CompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler);
		}
		return _defaultCompositeDelegate;
	}
	
	private EdiCompositeDelegate getIsaCompositeWriter(){
		if(_isaCompositeDelegate == null){
			_isaCompositeDelegate = new X12IsaCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler);
		}
		return _isaCompositeDelegate;
	}
	
	private EdiCompositeDelegate getHlCompositeWriter(){
		if(_hlCompositeDelegate == null){
			_hlCompositeDelegate = new X12HlCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler, _hlStack.peek());
		}
		return _hlCompositeDelegate;
	}
	@Override
	public EdiStateWriter getWriter(EdiStates.SegmentState state) {
		return getStateWriters().get(state);
	}
	@Override
	protected void preStartState(Schema.Field field, EdiStates.SegmentState nextState) throws Exception {
		super.preStartState(field, nextState);
		if(EdiStates.SegmentState.SEGMENT.equals(nextState)){
			setupSegmentWriter();
			// Once all HL loops have closed, numbering restarts at 1 for the next top-level HL
			// group.
			if(_hlStack != null && _hlStack.isEmpty())
				_nextHlSequenceNo = 1;
		} else if(EdiStates.SegmentState.LOOP.equals(nextState) && isLoopHl(field)){
			handleStartHlSegment();
		}
	}
	/**
	 * A loop counts as an HL loop only if its original schema name is a loop name that ends in
	 * "HL".
	 */
	private static boolean isLoopHl(Schema.Field field){
		String originalName = AvroSchemaUtils.getOriginalName(field);
		if(isLoop(originalName))
			if(originalName.endsWith(HL_SEGMENT))
				return true;
		return false;
	}
	/**
	 * Example trace: the first HL loop pushes (1, 0), and a nested loop pushes (2, 1). After that
	 * nested loop pops, a sibling nested loop pushes (3, 1), because the top of the stack is (1,
	 * 0) again.
	 */
	private void handleStartHlSegment(){
		if(_hlStack == null)
			_hlStack = new Stack<HlSegment>();
		if(_hlStack.isEmpty()){
			_hlStack.push(new HlSegment(_nextHlSequenceNo, 0));
		}else{
			HlSegment prevSegment = _hlStack.peek();
			_hlStack.push(new HlSegment(_nextHlSequenceNo, prevSegment._sequenceNumber));
		}
		_nextHlSequenceNo++;
	}
	@Override
	protected void postEndState(Schema.Field field, EdiStates.SegmentState nextState) throws Exception {
		super.postEndState(field, nextState);
		if(EdiStates.SegmentState.LOOP.equals(nextState) && isLoopHl(field)){
			// Records the closing loop's number before popping it. This requires a matching push
			// from preStartState, otherwise peek fails on an empty or null stack.
			_currentParentHlSequenceNo = _hlStack.peek()._sequenceNumber;
			_hlStack.pop();
		}
	}
	private void setupSegmentWriter(){
		EdiSegmentStateWriter segmentWriter = (EdiSegmentStateWriter) getWriter(EdiStates.SegmentState.SEGMENT);
		EdiElementStateWriter elementStateWriter = segmentWriter.getElementStateDelegate();
		elementStateWriter.setCompositeDelegate(setupSegmentCompositeWriter());
	}
	/**
	 * ISA and HL writers are created fresh for each segment and are not reused. The HL writer is
	 * bound to the current top of the stack, so it sees that loop's sequence and parent numbers.
	 * An HL outside any loop, and every other segment, uses the shared default writer.
	 */
	private EdiCompositeDelegate setupSegmentCompositeWriter(){
		if(X12Segments.INTERCHANGE_START.equals(_currentSegment))
			return _isaCompositeDelegate = new X12IsaCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler);
		if(X12Segments.HL.equals(_currentSegment) && _hlStack != null && !_hlStack.isEmpty())
			return _hlCompositeDelegate = new X12HlCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler, _hlStack.peek());
		return getDefaultCompositeWriter();
	}
	
	@Override
	public X12MutableDelimiters getMutableDelimiters(){
		// Narrows to the X12 delimiter type handed to the constructor.
		return (X12MutableDelimiters) super.getMutableDelimiters();
	}
	@Override
	public X12Configuration getEdiConfiguration(){
		return (X12Configuration) super.getEdiConfiguration();
	}
}
