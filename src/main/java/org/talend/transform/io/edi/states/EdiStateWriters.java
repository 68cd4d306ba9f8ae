/*
 * Turns the start, value and end callbacks of a walk over an Avro schema into EDI writing steps,
 * giving each field one SegmentState level. A stack of EdiStackElem entries keeps each started
 * field with its level. endState uses it to recover the level chosen at start, and getNextState
 * uses it to compare a new field with the innermost open one by schema nesting and sequence
 * number. Each level goes to the writer that getWriter returns, and envelope segments also go to
 * an EdiEnvelopeStateHandler, which may consume element values itself. initialize must run first,
 * and terminate ends the envelopes and then any open element-level state.
 */
package org.talend.transform.io.edi.states;

import java.io.File;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.states.EdiStates.ControlNumberGenerateFn;
import org.talend.transform.io.edi.states.EdiStates.EdiSegment;
import org.talend.transform.io.edi.states.EdiStates.EnvelopeState;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;
import org.talend.transform.runtime.common.PropertiesInterpolator;
import org.talend.transform.runtime.common.RuntimeSupport;

public abstract class EdiStateWriters implements EdiStateWriterProvider {

    private static final Logger _log = LoggerFactory.getLogger(EdiStateWriters.class);
    
    /**
     * Field names whose first four characters match this, ignoring case, are treated as loops.
     */
    private static final String LOOP_PREFIX     = "Loop";
    /**
     * File name that getControlNumberFilePath resolves under the user's home directory.
     */
    private static final String CN_PATH_DEFAULT = "odtEdiControl.txt"; //$NON-NLS-1$

    /**
     * One entry per started non-null field, innermost on top; endState pops it, while writeValue
     * and handleEndElement read the top.
     */
    private Stack<EdiStackElem> _elemStack = new Stack<EdiStackElem>();
    
    /**
     * Level of the latest callback; getNextState switches on it, and endState resets it to the
     * popped entry's level.
     */
    protected SegmentState      _currentStackState;
    
    private final EdiConfiguration              _config;
    private final MutableEdiDelimiters<?>       _delimiters;
    protected EdiResultHandler                  _resultHandler;
    protected EdiSegment                        _currentSegment;
    protected EdiEnvelopeStateHandler           _envelopeStateHandler;

    private static final String SAMPLE_DATA_ROOTNAME = "showRoot"; //$NON-NLS-1$

    /**
     * Set when the root schema is named showRoot; top-level fields with names longer than three
     * characters are then rendered as elements rather than segments.
     */
    private boolean _isWritingSampleData = false;

    public EdiStateWriters(EdiConfiguration config, MutableEdiDelimiters<?> delimiters) {
        
        _config = config;
        _delimiters = delimiters;
    }
    
    /**
     * Delegates to RuntimeSupport with the control-number file path, so the sequence is tied to
     * the user's home directory.
     */
    public static long getFileSequenceNumber(long maxNumber) {

        return RuntimeSupport.getFileSequenceNumber(getControlNumberFilePath(), maxNumber);
    }

    /**
     * Appends the separator and file name to the ${user.home} placeholder, and
     * PropertiesInterpolator expands the placeholder into the actual home directory.
     */
    public static String getControlNumberFilePath() {

        return
            PropertiesInterpolator.replace(
                new StringBuilder("${user.home}").append(File.separator).append(CN_PATH_DEFAULT).toString()
            );
    }
    
    /**
     * Reads the talend.field.seqno property; a missing, empty or non-integer value yields -1, and
     * parse errors never propagate.
     */
    protected int getSequenceNo(Field field) {
        
        try {
            String s = field.getProp("talend.field.seqno");
            return ((s != null) && !s.isEmpty()) ? Integer.parseInt(s) : -1;
        } catch (Exception e) {}
        return -1;
    }
    
    protected abstract EdiSegment identifySegment(Field field);

    protected abstract EnvelopeState identifyEnvelopeState(EdiSegment segment);
    
    protected abstract boolean isEnvelopeSegment(EdiSegment segment);
    
    /**
     * Must precede every start, value and end callback, because it sets the starting level and
     * creates the envelope handler those callbacks use.
     */
    @Override
    public void initialize(EdiResultHandler resultHandler) {
        
        _currentStackState = SegmentState.START;
        _resultHandler = resultHandler;
        _envelopeStateHandler = new EdiEnvelopeStateHandler(this);
    }
    
    /**
     * Open envelopes are ended first, and only then is any state deeper than SEGMENT closed.
     */
    @Override
    public void terminate() throws Exception  {
        
        _envelopeStateHandler.endEnvelopes();
        closeCurrentState();
    }
    
    /**
     * isOuterState compares ordinals, so this fires only when the current level is ELEMENT,
     * COMPONENT or END; only that writer's own state is terminated.
     */
    private void closeCurrentState() throws Exception {
        
        if (SegmentState.SEGMENT.isOuterState(_currentStackState)) {
            EdiStateWriter stateWriter = getWriter(_currentStackState);
            if (stateWriter != null) {
                stateWriter.terminateStateOnly();
            }
        }
    }
    
    /**
     * preStartState does its segment and sample-data handling before the writer starts the new
     * level. A null field (the root record) changes the level but is never pushed, so the root's
     * endState finds nothing of its own to pop.
     */
    @Override
    public void startState(Schema schema, Field field) throws Exception {

        SegmentState nextState = getNextState(schema, field);

        preStartState(field, nextState);
        
        EdiStateWriter stateWriter = getWriter(nextState);
        if (stateWriter != null) {
            stateWriter.startState(field, nextState, getSequenceNo(field));
        }
        
        if (field != null) {
            _elemStack.push(new EdiStackElem(field, nextState));
            
            _log.debug(new StringBuilder("[START]").append(_elemStack.peek().toString()).toString());
        }

        _currentStackState = nextState;
    }
    
    /**
     * In sample data each top-level field starts a fresh line: an open element-level state is
     * closed and a newline written when the current level is deeper than SEGMENT.
     */
    protected void preStartState(Field field, SegmentState nextState) throws Exception {
    
        if (SegmentState.SEGMENT.equals(nextState)) {
            handleSegment(field, true);
        } else if (_isWritingSampleData && _elemStack.isEmpty()) {
            closeCurrentState();
            if (SegmentState.SEGMENT.isOuterState(_currentStackState)) {
                _resultHandler.write("\n");
            }
        }
    }
    
    /**
     * Also updates _currentSegment, which handleEnvelopeElement and handleEndElement consult.
     * Non-envelope segments are reported only at start. Envelope segments are reported at both
     * start and end, and are skipped when no EnvelopeState matches.
     */
    private void handleSegment(Field field, boolean startState) throws Exception {
        
        if (field == null) {
            return;
        }
        
        _currentSegment = identifySegment(field);
        if (!isEnvelopeSegment(_currentSegment)) {
            if (startState) {
                _envelopeStateHandler.handleGenericSegment();
            }
        } else {
            EnvelopeState envelopeState = identifyEnvelopeState(_currentSegment);
            if (envelopeState != null) {
                _envelopeStateHandler.handleEnvelopeSegment(envelopeState, _currentSegment, field, startState);
            }
            _log.debug(new StringBuilder("[ENVELOPE ").append(startState ? "START" : "END").append("]")
                    .append(_currentSegment.getSegmentInfo()._name).toString());
        }
    }
    
    @Override
    public void writeValue(String value) throws Exception {
        
        // The envelope handler sees the value first; when it returns true, the state writer never
        // receives it.
        boolean done = handleEnvelopeElement(value);
        
        EdiStateWriter stateWriter = getWriter(_currentStackState);
        if (!done && (stateWriter != null)) {
            stateWriter.writeValue(value);
        }
        
        // The flag lets handleEndElement tell filled elements from empty ones; with an empty
        // stack, Stack.peek throws EmptyStackException.
        EdiStackElem stackTop = _elemStack.peek();
        stackTop._valueWritten = true;
    }
    
    /**
     * Offers the value only for an element inside an envelope segment, passing the element field
     * and its sequence number along.
     */
    private boolean handleEnvelopeElement(String value) throws Exception {

        if ((_currentSegment != null) && isEnvelopeSegment(_currentSegment)
            && SegmentState.ELEMENT.equals(_currentStackState)) {
            
            EdiStackElem stackTop = _elemStack.peek();
            return
                _envelopeStateHandler.handleEnvelopeSegmentElement(
                    stackTop._field, _currentSegment, getSequenceNo(stackTop._field), value);
        }
        
        return false;
    }
    
    @Override
    public void endState(Schema schema, Field field) throws Exception {
        
        if (_elemStack.isEmpty()) {
            return;
        }
        
        // The stack top element has both the start and the end of this state
        EdiStackElem elem = _elemStack.peek();
        
        // The level comes from the stack entry, not from the field argument, so the writer ended
        // below is the one chosen at start, whatever levels later fields moved to.
        _currentStackState = elem._state;
        
        preEndState(field, _currentStackState);
        
        _elemStack.pop();
        
        EdiStateWriter stateWriter = getWriter(_currentStackState);
        if (stateWriter != null) {
            // The sequence number comes from the stored field, while the pre and post hooks
            // receive the field passed in.
            stateWriter.endState(field, _currentStackState, getSequenceNo(elem._field));
        }
        
        postEndState(field, _currentStackState);
        
        _log.debug(new StringBuilder("[END]").append(elem.toString()).toString());
    }
    
    protected void preEndState(Field field, SegmentState state) throws Exception {

        if (SegmentState.ELEMENT.equals(state)) {
            handleEndElement(field);
        }
    }
    
    private void handleEndElement(Field field) throws Exception {

        if (field == null) {
            return;
        }
        
        // An envelope element that never got a value is still reported, with a null value, so the
        // handler is told about it too.
        if ((_currentSegment != null) && isEnvelopeSegment(_currentSegment)
             && !_elemStack.peek()._valueWritten) {
            
            _envelopeStateHandler.handleEnvelopeSegmentElement(field, _currentSegment, getSequenceNo(field), null);
        }
    }
    
    protected void postEndState(Field field, SegmentState state) throws Exception {
        
        if (SegmentState.SEGMENT.equals(state)) {
            handleSegment(field, false);
        }
    }
    
    private SegmentState getNextState(Schema schema, Field field) {
        
        // Invisible fields are not applicable to the state machine. Skip them.
        if ((field != null) && AvroSchemaUtils.isInvisible(field)) {
            // Invisible fields map to START whatever the current level is, so the writers for
            // START handle them.
            return SegmentState.START;
        }
        
        SegmentState nextState = null;

        switch (_currentStackState) {
        case START:
            if (field == null) {
                nextState = SegmentState.START;
                // The root callback (null field) decides sample-data mode from the schema name.
                _isWritingSampleData = schema.getName().equals(SAMPLE_DATA_ROOTNAME);
            } else {
                if (isLoop(field.name())) { 
                    nextState = SegmentState.LOOP;
                } else if (_isWritingSampleData && (field.name().length() > 3)) {
                    nextState = SegmentState.ELEMENT; // Segment Name is rendered as 'element' in sample data
                } else {
                    nextState = SegmentState.SEGMENT;
                }
            }
            break;

        case LOOP:
        case SEGMENT:
            // When the field is not a loop, LOOP and SEGMENT fall through into the ELEMENT case
            // below.
            if ((field != null) && isLoop(field.name())) {
                nextState = SegmentState.LOOP;
                break;
            }

        case ELEMENT:
        case COMPONENT:
            // With nothing open, the field starts a new top-level segment, or an element in sample
            // data.
            if (_elemStack.isEmpty()) {
                if (_isWritingSampleData && (field.name().length() > 3)) {
                    // Enclose Segment Name in a field of type Element
                    nextState = SegmentState.ELEMENT;
                } else {
                    nextState = SegmentState.SEGMENT;
                }
            } else {
                // Example: the top entry is a SEGMENT whose record has the field as a child, so
                // calculateNextState returns getInnerState(SEGMENT), which is ELEMENT.
                EdiStackElem lastStackElem = _elemStack.peek();
                nextState = lastStackElem.calculateNextState(field);
            }
            break;
        
        default:
            // Undefined 'current-state' condition
            nextState = SegmentState.END;
            break;
        }
        
        return nextState;
    }
    
    /**
     * "Loop1000" and "LOOP_N1" are loops; "N1" is not, because names shorter than four characters
     * are rejected before substring.
     */
    protected static boolean isLoop(String name) {
        
        if (name.length() < 4) {
            return false;
        }
        String prefix = name.substring(0, 4);
        return prefix.equalsIgnoreCase(LOOP_PREFIX);
    }
    
    public MutableEdiDelimiters<?> getMutableDelimiters() {
        
        return _delimiters;
    }
    
    public EdiConfiguration getEdiConfiguration() {
        
        return _config;
    }
    
    /**
     * Stack entry pairing a started field with its chosen level and whether any value was written
     * inside it.
     */
    class EdiStackElem {
        
        Field                   _field;
        boolean                 _valueWritten;
        SegmentState            _state;
        
        public EdiStackElem(Field field, SegmentState state) {
            
            _field = field;
            _state = state;
        }
        
        /**
         * Example: the top entry is SEGMENT with seqno 2; a field with seqno 3 that is neither
         * child nor parent stays SEGMENT, while seqno 2 or -1 gives END.
         */
        public SegmentState calculateNextState(Field field) {

            if (hasChild(_field, field)) {
                return SegmentState.getInnerState(_state);
            }
            if (hasChild(field, _field)) {
                return SegmentState.getOuterState(_state);
            }
            // If field isn't child but its sequence number is greater,
            // assume it's a new state of the same level
            if (isNext(field)) {
                return _state;
            }
 
            return SegmentState.END;
        }
        
        // Check if 'field' is a child of 'parent'
        private boolean hasChild(Field parent, Field field) {

            Schema schema = parent.schema();
            if (AvroSchemaUtils.isOptional(schema)) {
                schema = AvroSchemaUtils.getMandatorySchema(schema);
            } else if (AvroSchemaUtils.isArray(schema)) {
                schema = AvroSchemaUtils.getMandatorySchema(schema.getElementType());
            }
            
            switch (schema.getType()) {
            case RECORD:
                // Check for child
                if (AvroSchemaUtils.getFieldByName(schema, field.name()) != null) {
                    return true;
                }
                break;
            default:
                break;
            }
            
            return false;
        }
        
        private boolean isNext(Field field) {
            
            int sequenceNo = getSequenceNo(field);
            int thisSequenceNo = getSequenceNo(_field);
            
            if (sequenceNo >= (thisSequenceNo + 1)) {
                return true;
            }
            
            return false;
        }
        
        @Override
        public String toString() {
            
            // A null field is shown with an empty name and sequence 0.
            int sequenceNo = (_field == null) ? 0 : getSequenceNo(_field);
            String name = (_field == null) ? "" : _field.name();
            
            StringBuffer sb = new StringBuffer();

            sb.append(name);
            sb.append(new StringBuilder(" State: ").append(_state).toString());
            sb.append(new StringBuilder(" SequenceNo: ").append(String.valueOf(sequenceNo)).toString());
            
            return sb.toString();
        }
    }
    
    /**
     * The group control number is the count itself (count 7 gives "7"), ignoring
     * controlNumberParam; it passes false as _generateAlways.
     */
    public static class GroupGenerateControlFn extends ControlNumberGenerateFn {

        public GroupGenerateControlFn() {
            super(false);
        }

        @Override
        public String generate(String controlNumberParam, int countParam) {
            /* The control number is the count itself */
            return Long.toString(countParam);
        }
    }
}
