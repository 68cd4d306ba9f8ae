/*
 * Defines the nesting levels and envelope descriptions used by the EDI state writers. SegmentState
 * orders the levels from START to END, so the ordinal comparisons in States express depth, and
 * getInnerState and getOuterState step one level in or out. EnvelopeState pairs a start and an end
 * segment with an ordinal of its own and an optional control-number generator. EnvelopeSegmentInfo
 * records the element sequence numbers that hold the control number and the count.
 */
package org.talend.transform.io.edi.states;

public class EdiStates {

    /**
     * Declaration order matters: isInnerState and isOuterState compare ordinals, so reordering the
     * constants changes which level counts as deeper.
     */
    public enum SegmentState implements States {
        
        START, LOOP, SEGMENT, ELEMENT, COMPONENT, END;

        @Override
        public int getOrdinal() {
            
            return ordinal();
        }
        
        /**
         * LOOP steps in to SEGMENT and ELEMENT to COMPONENT; COMPONENT is the deepest level and
         * maps to itself, and END maps to END.
         */
        static SegmentState getInnerState(SegmentState state) {
            
            switch (state) {
            case START :
            case LOOP :
                return SEGMENT;
            case SEGMENT :
                return ELEMENT;
            case ELEMENT :
            case COMPONENT :
                return COMPONENT;
            default:
                break;
            }
            
            return END;
        }

        /**
         * START, LOOP and SEGMENT all step out to START, and END maps to END.
         */
        static SegmentState getOuterState(SegmentState state) {
            
            switch (state) {
            case START :
            case LOOP :
            case SEGMENT :
                return START;
            case ELEMENT :
                return SEGMENT;
            case COMPONENT :
                return ELEMENT;
            default:
                break;
            }
            
            return END;
        }
    }
    
    public static class SegmentInfo {
        
        public String      _name;
        
        public SegmentInfo(String name) {
            
            _name = name;
        }
    }
    
    public static class EnvelopeSegmentInfo extends SegmentInfo {
        
        public int       _envControlElementSeqNo;
        public int       _envCountElementSeqNo;
        
        public EnvelopeSegmentInfo(String name, int ctrlElementSequenceNo, int countElementSequenceNo) {
            
            super(name);
            _envControlElementSeqNo = ctrlElementSequenceNo;
            _envCountElementSeqNo = countElementSequenceNo;
        }
    }

    public interface States {
        
        int getOrdinal();
        
        /**
         * Deeper means a larger ordinal, so ELEMENT.isInnerState(SEGMENT) is true (3 > 2); a null
         * argument gives false.
         */
        default boolean isInnerState(States state) {
            
            return (state == null) ? false : this.getOrdinal() > state.getOrdinal();
        }
        
        default boolean isOuterState(States state) {
            
            return (state == null) ? false : this.getOrdinal() < state.getOrdinal();
        }
    }

    public interface EdiSegment {
        
        SegmentInfo getSegmentInfo();
    }
    
    public static abstract class ControlNumberGenerateFn {
        
        /**
         * Set by the subclass constructor; GroupGenerateControlFn passes false.
         */
        boolean _generateAlways;
        
        public ControlNumberGenerateFn(boolean generateAlways) {
            
            _generateAlways = generateAlways;
        }
        
        public abstract String generate(String controlNumberParam, int countParam);
    }
    
    public static class EnvelopeState implements States {
        
        public EdiSegment          _startSegment;
        public EdiSegment          _endSegment;
        /**
         * Supplied by the caller rather than taken from declaration order, so envelope nesting
         * depends on the values passed in.
         */
        private int                _ordinal;
        
        public boolean             _countControlSegments;
        public ControlNumberGenerateFn _controlGenerateFn;
        
        public EnvelopeState(EdiSegment startSegment, EdiSegment endSegment,
                             int ordinal, boolean countControlSegments) {
            
            _startSegment = startSegment;
            _endSegment = endSegment;
            _ordinal = ordinal;
            _countControlSegments = countControlSegments;
        }
        
        public boolean isEnvelopeStart(EdiSegment segment) {
            
            return _startSegment.equals(segment);
        }
        
        public boolean isEnvelopeEnd(EdiSegment segment) {
            
            return _endSegment.equals(segment);
        }
        
        public EnvelopeSegmentInfo getStartSegmentInfo() {
            
            return getEnvelopeSegmentInfo(_startSegment.getSegmentInfo());
        }

        public EnvelopeSegmentInfo getEndSegmentInfo() {
            
            return getEnvelopeSegmentInfo(_endSegment.getSegmentInfo());
        }

        /**
         * Returns null when the segment's info is a plain SegmentInfo, so both getStartSegmentInfo
         * and getEndSegmentInfo can yield null.
         */
        private static EnvelopeSegmentInfo getEnvelopeSegmentInfo(SegmentInfo segmentInfo) {
            
            return
                (segmentInfo instanceof EnvelopeSegmentInfo)
                 ? (EnvelopeSegmentInfo) segmentInfo
                 : null;
        }

        @Override
        public int getOrdinal() {
            return _ordinal;
        }
    }
    
}
