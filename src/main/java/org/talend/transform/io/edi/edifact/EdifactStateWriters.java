/*
 * Maps EDIFACT segment names and envelope boundaries onto the generic EDI state-writing machinery.
 * Schema field names resolve to EdifactSegment values, and envelope start and end segments resolve
 * to one of three nested envelope states, each with its own control-number generator. Each segment
 * state then gets a writer from a lazily built map, except that anything inside UNA goes to one
 * dedicated writer. All writers share the configuration, mutable delimiters and result handler,
 * and the lazy getters capture whatever _resultHandler holds on their first call.
 */
package org.talend.transform.io.edi.edifact;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.states.EdiElementStateWriter;
import org.talend.transform.io.edi.states.EdiSegmentStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriter;
import org.talend.transform.io.edi.states.EdiStateWriters;
import org.talend.transform.io.edi.states.EdiStates;

/**
 * The Edifact segments to state writer mapper class.
 *
 */
public class EdifactStateWriters extends EdiStateWriters {

	/**
	 * Edifact segment constants.
	 */
	/**
	 * Interchange lead segment UNA
	 */
	static final String UNA_SEGMENT = "UNA";
	static final String UNB_SEGMENT = "UNB";
	static final String UNZ_SEGMENT = "UNZ";
	static final String UNG_SEGMENT = "UNG";
	static final String UNE_SEGMENT = "UNE";
	static final String UNH_SEGMENT = "UNH";
	static final String UNT_SEGMENT = "UNT";

	public enum EdifactEnvelopeStates {
		/**
		 * The integer is the nesting ordinal (interchange 1, group 2, message 3), and only the
		 * message envelope counts its control segments.
		 */
		INTERCHANGE_ENV(EdifactSegment.INTERCHANGE_START, EdifactSegment.INTERCHANGE_END, 1, false,
				new EdifactInterchangeControlFn()),
		FUNCTIONALGROUP_ENV(EdifactSegment.FUNCTIONALGROUP_START, EdifactSegment.FUNCTIONALGROUP_END, 2, false,
				new EdiStateWriters.GroupGenerateControlFn()),
		MESSAGE_ENV(EdifactSegment.MESSAGE_START, EdifactSegment.MESSAGE_END, 3, true,
				new MessageReferenceGenerateFn());

		EdiStates.EnvelopeState _envelopeState;

		private EdifactEnvelopeStates(EdiStates.EdiSegment startSegment, EdiStates.EdiSegment endSegment, int ordinal,
				boolean countControlSegments, EdiStates.ControlNumberGenerateFn generateFn) {
			_envelopeState = new EdiStates.EnvelopeState(startSegment, endSegment, ordinal, countControlSegments);
			_envelopeState._controlGenerateFn = generateFn;
		}

		/**
		 * Matches a segment against each envelope's start or end; UNA and generic segments match
		 * none, so the result is null.
		 */
		static EdiStates.EnvelopeState get(EdiStates.EdiSegment segment) {
			for (EdifactEnvelopeStates value : EdifactEnvelopeStates.values()) {
				if (value._envelopeState.isEnvelopeStart(segment) || value._envelopeState.isEnvelopeEnd(segment)) {
					return value._envelopeState;
				}
			}

			return null;
		}
	};

	public enum EdifactSegment implements EdiStates.EdiSegment {
		UNA(UNA_SEGMENT),
		/**
		 * The two numbers are the control element and count element sequence numbers; -1 marks a
		 * start segment that carries no count.
		 */
		INTERCHANGE_START(UNB_SEGMENT, 5, -1),
		INTERCHANGE_END(UNZ_SEGMENT, 2, 1),
		FUNCTIONALGROUP_START(UNG_SEGMENT, 5, -1),
		FUNCTIONALGROUP_END(UNE_SEGMENT, 2, 1),
		MESSAGE_START(UNH_SEGMENT, 1, -1),
		MESSAGE_END(UNT_SEGMENT, 2, 1),
		GENERIC_SEGMENT("");

		EdiStates.SegmentInfo _segmentInfo;

		private EdifactSegment(String name) {
			_segmentInfo = new EdiStates.SegmentInfo(name);
		}

		private EdifactSegment(String name, int ctrlElementSeqNo, int countElementSeqNo) {
			_segmentInfo = new EdiStates.EnvelopeSegmentInfo(name, ctrlElementSeqNo, countElementSeqNo);
		}

		/**
		 * An unknown name, or null (equals returns false), falls through to GENERIC_SEGMENT, so
		 * this never returns null.
		 */
		static EdifactSegment get(String name) {
			for (EdifactSegment value : EdifactSegment.values()) {
				if (value._segmentInfo._name.equals(name)) {
					return value;
				}
			}

			return GENERIC_SEGMENT;
		}

		@Override
		public EdiStates.SegmentInfo getSegmentInfo() {
			return this._segmentInfo;
		}
	};

	static class EdifactInterchangeControlFn extends EdiStates.ControlNumberGenerateFn {
		public EdifactInterchangeControlFn() {
			super(true);
		}

		@Override
		public String generate(String controlNumberParam, int countParam) {
			// The control number comes from the shared file sequence, bounded by the given
			// maximum; both parameters are ignored.
			long controlNumber = EdiStateWriters.getFileSequenceNumber(99999999999999L);
			return Long.toString(controlNumber);
		}
	}

	static class MessageReferenceGenerateFn extends EdiStates.ControlNumberGenerateFn {
		public MessageReferenceGenerateFn() {
			super(true);
		}

		@Override
		public String generate(String controlNumberParam, int countParam) {
			// The count passed in becomes the reference verbatim, for example 3 gives "3"; the
			// control number argument is ignored.
			long transactionIndex = countParam;
			return Long.toString(transactionIndex);
		}
	}

	private Map<EdiStates.SegmentState, EdiStateWriter> _stateWriters;
	private EdifactUnaSegmentStateWriter _unaSegmentWriter;

	public EdifactStateWriters(EdifactConfiguration config, EdifactMutableDelimiters delimiters) {
		super(config, delimiters);
	}

	@Override
	public void initialize(EdiResultHandler resultHandler) {
		super.initialize(resultHandler);
	}

	@Override
	protected EdiStates.EdiSegment identifySegment(Schema.Field field) {
		return EdifactSegment.get(field.name());
	}

	@Override
	protected EdiStates.EnvelopeState identifyEnvelopeState(EdiStates.EdiSegment segment) {
		return EdifactEnvelopeStates.get(segment);
	}

	@Override
	protected boolean isEnvelopeSegment(EdiStates.EdiSegment segment) {
		// Every other constant, UNB through UNT, is treated as an envelope segment.
		if (EdifactSegment.GENERIC_SEGMENT.equals(segment)
				|| EdifactSegment.UNA.equals(segment)) {
			return false;
		}

		return true;
	}

	private EdifactUnaSegmentStateWriter getUnaSegmentWriter() {
		if (_unaSegmentWriter == null) {
			_unaSegmentWriter = new EdifactUnaSegmentStateWriter(getEdiConfiguration(), getMutableDelimiters(),
					_resultHandler);
		}

		return _unaSegmentWriter;
	}

	private Map<EdiStates.SegmentState, EdiStateWriter> getStateWriters() {
		if (_stateWriters == null) {
			_stateWriters = new LinkedHashMap<EdiStates.SegmentState, EdiStateWriter>();

			// Insertion order is kept by the LinkedHashMap; START is served by the same UNA writer
			// that getWriter returns for UNA.
			_stateWriters.put(EdiStates.SegmentState.START, getUnaSegmentWriter());

			EdiElementStateWriter elementWriter = new EdiElementStateWriter(getEdiConfiguration(),
					getMutableDelimiters(), _resultHandler,
					new EdifactCompositeStateWriter(getEdiConfiguration(), getMutableDelimiters(), _resultHandler));
			// One element writer instance serves both ELEMENT and COMPONENT, so the two states
			// share its composite writer and buffered state.
			_stateWriters.put(EdiStates.SegmentState.ELEMENT, elementWriter);
			_stateWriters.put(EdiStates.SegmentState.COMPONENT, elementWriter);

			// The segment writer is handed the same element writer so it can delegate the
			// segment's elements to it.
			_stateWriters.put(EdiStates.SegmentState.SEGMENT, new EdiSegmentStateWriter(getEdiConfiguration(),
					getMutableDelimiters(), _resultHandler, elementWriter));
		}

		return _stateWriters;
	}

	@Override
	protected int getSequenceNo(Schema.Field field) {
		int seqNo = super.getSequenceNo(field);

		// When the parent finds no number, the field's position stands in, one-based: position 0
		// gives 1. Otherwise the number is divided by 10, so 20 gives 2; a null field with -1
		// gives -1/10 = 0.
		if (seqNo == -1 && field != null) {
			return field.pos() + 1;
		}
		return seqNo / 10;
	}

	@Override
	public EdiStateWriter getWriter(EdiStates.SegmentState state) {
		// While the current segment is UNA, every state is routed to the UNA writer regardless of
		// the state asked for.
		if (EdifactSegment.UNA.equals(_currentSegment)) {
			return getUnaSegmentWriter();
		}
		return getStateWriters().get(state);
	}

	@Override
	public EdifactMutableDelimiters getMutableDelimiters() {
		// The casts hold because the constructor only accepts EDIFACT delimiters and
		// configuration.
		return (EdifactMutableDelimiters) super.getMutableDelimiters();
	}

	@Override
	public EdifactConfiguration getEdiConfiguration() {
		return (EdifactConfiguration) super.getEdiConfiguration();
	}
}
