package org.talend.transform.io.edi.states;

import java.util.LinkedList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.model.EdiSimpleElement;

/**
 * Abstract class for Delegate classes of Edi, like Edifact and X12.
 * 
 *
 */
public abstract class EdiCompositeDelegate extends EdiStateWriter {
    /**
     * Holds the composite data.
     *
     */
    protected class EdiComponent {

        /**
         * Element.
         */
        public EdiSimpleElement _element;

        /**
         * Value.
         */
        public String _value;

        /**
         * Schema.
         */
        public Schema _schema;

        /**
         * Sequence number.
         */
        public int _sequenceNo;

        /**
         * Composites.
         */
        public List<EdiComponent> _composites;

        /**
         * Parent composite.
         */
        public EdiComponent _parent;

        public EdiComponent(EdiSimpleElement element, int sequenceNo) {
            _element = element;
            _sequenceNo = sequenceNo;
            _composites = new LinkedList<EdiComponent>();
        }

        /**
         * Check whether two composites are the same.
         * 
         * @param component2
         * @return
         */
        boolean isRepeated(EdiComponent component2) {
            // Components count as repeats only when their sequence numbers match and either both
            // element names match or, without elements, both schema names match.
            if (this._sequenceNo != component2._sequenceNo) {
                return false;
            }
            if (component2._element != null && this._element != null) {
                return this._element.getName().equals(component2._element.getName());
            } else {
                // With no schema on this side the result is false even if the other component has
                // one.
                return this._schema == null ? false : this._schema.getName().equals(component2._schema.getName());
            }
        }

        @Override
        public String toString() {
            String originalName = AvroSchemaUtils.getOriginalName(_schema);
            return new StringBuilder("[").append(_sequenceNo).append("]")
                    .append(originalName != null ? originalName : _schema.getName()).toString();
        }
    }

    protected EdiComponent _topComposite;

    protected EdiComponent _topRecordComposite;

    protected EdiComponent _currentComponent;

    public EdiCompositeDelegate(final EdiConfiguration config, final MutableEdiDelimiters<?> delimiters,
            EdiResultHandler resultHandler) {
        super(config, delimiters, resultHandler);
        initialize();
    }

    @Override
    public void initialize() {
        _topComposite = new EdiComponent(null, -1);
        _topComposite._composites = new LinkedList<EdiComponent>();
    }

    public boolean isActivated() {
        if (_topComposite != null) {
            return true;
        }
        return false;
    }

    @Override
    public void startState(Schema.Field field, EdiStates.SegmentState state, int sequenceNo) {
        /*
         * Records are added as composites, arrays are added by the type of
         * their elements.
         */
        if (field != null && AvroSchemaUtils.isRecord(field.schema(), true)) {
            addComposite(AvroSchemaUtils.getMandatorySchema(field.schema()), state, sequenceNo);
        } else if (field != null && AvroSchemaUtils.isArrayOrOptionalArray(field.schema())) {
            addArray(field, state, sequenceNo);
        }

        // Otherwise add it as a simple value
        else {
            addSimple(field, state, sequenceNo);
        }
    }

    private void addArray(Schema.Field field, EdiStates.SegmentState state, int sequenceNo) {
        Schema schema = AvroSchemaUtils.getSchemaOfArrayElement(field.schema());

        if (AvroSchemaUtils.isRecord(schema)) {
            addComposite(schema, state, sequenceNo);
        } else { // primitive, treat as simple element
            addSimple(field, state, sequenceNo);
        }
    }

    private void addSimple(Schema.Field field, EdiStates.SegmentState state, int sequenceNo) {
        EdiComponent component = null;
        if (field != null) {
            Schema primitiveSchema = AvroSchemaUtils.getInnerSchema(field.schema());

            // ensure simple element has a min+max occurrence.
            int minOccurs = AvroSchemaUtils.getMinOccurs(primitiveSchema);
            int maxOccurs = AvroSchemaUtils.getMaxOccurs(primitiveSchema);

            EdiSimpleElement element = EdiSchemaToModel.asSimpleElement(field.name(), field.pos(), null,
                    primitiveSchema, sequenceNo, minOccurs, maxOccurs);
            element.setRef(EdiSchemaToModel.getEDIElemRef(primitiveSchema));
            component = new EdiComponent(element, sequenceNo);
            component._schema = primitiveSchema;
        } else {
            component = new EdiComponent(null, sequenceNo);
        }

        addSimple(component, state);
    }

    private void addComposite(Schema schema, EdiStates.SegmentState state, int sequenceNo) {
        EdiComponent component = new EdiComponent(null, sequenceNo);
        component._schema = AvroSchemaUtils.getMandatorySchema(schema);

        addComposite(component, state);

        // save for edifact files which are saved as records inside records.
        _topRecordComposite = component;
    }

    private void addComposite(EdiComponent component, EdiStates.SegmentState state) {
        _currentComponent = component;
        if (EdiStates.SegmentState.ELEMENT.equals(state)) {
            component._parent = _topComposite;
        } else { // Get last element from composites. The last element in
                 // linked list will be used as parent
            component._parent = _topComposite._composites.get(_topComposite._composites.size() - 1);
        }
        // If the parent is null, directly return without doing any other
        // operations.
        if (component._parent == null) {
            return;
        }
        component._parent._composites.add(component);
    }

    private void addSimple(EdiComponent component, EdiStates.SegmentState state) {
        _currentComponent = component;
        if (EdiStates.SegmentState.ELEMENT.equals(state)) {
            component._parent = _topComposite;
        } else {
            // Needs a record composite to have been added first, otherwise _parent is null and the
            // add below throws.
            component._parent = _topRecordComposite;
        }

        component._parent._composites.add(component);
    }

    @Override
    public void endState(Schema.Field field, EdiStates.SegmentState state, int sequenceNo) {
        // NOT RELEVANT
    }

    @Override
    public void writeValue(String value) {
        // Stores the value on the component added most recently by startState, so values must
        // follow their start calls in order.
        _currentComponent._value = value;
    }

    /**
     * Create the composite string value.
     * 
     * @return
     */
    public String getCompositeValue() {
        if (_topComposite == null) {
            return null;
        }

        // Top-level components start in ELEMENT state, and their delimiters are written as they
        // are not inner composites.
        return getCompositeValue(_topComposite._composites, EdiStates.SegmentState.ELEMENT, false);
    }

    /**
     * Create the inner-composite/component value.
     * 
     * @param composites
     * @param state
     * @param isInnerComposite
     * @return
     */
    private String getCompositeValue(List<EdiComponent> composites, EdiStates.SegmentState state,
            boolean isInnerComposite) {
        if (composites == null || composites.isEmpty()) {
            return null;
        }
        StringBuffer strBuffer = new StringBuffer();

        for (int i = 0; i < composites.size(); i++) {
            EdiComponent component = composites.get(i);
            int compSeqId = component._sequenceNo;

            // check whether the current and previous sequenceId is same for
            // switching to next state or not.
            boolean isRepeating = isRepeating(composites, i);

            // not repeating: add delimiters for the skipped sequences,
            // otherwise add the repetition separator.
            if (!isRepeating) {
                char delimiter = getDelimiter(state);
                // With a first component at sequence 3 the gap 3 - 1 gives two leading delimiters;
                // at sequence 1 none are written.
                int previousSeqId = 1; // start with second delimiter
                if (i > 0) {
                    previousSeqId = composites.get(i - 1)._sequenceNo;
                }
                int actualNextSequenceId = compSeqId;
                // A repeated sequence number or -1 counts as the next one, so exactly one
                // delimiter separates them.
                if (i > 0 && (previousSeqId == compSeqId || compSeqId == -1)) {
                    actualNextSequenceId = previousSeqId + 1;
                }
                String value = getValuesForEmptySequence(delimiter, previousSeqId, actualNextSequenceId);
                // Gap delimiters are dropped for inner composites, where the inner state is the
                // same as the outer one.
                if (value != null && !isInnerComposite) {
                    strBuffer.append(value);
                }
            } else {
                strBuffer.append(getRepetitionSeparator());
            }

            // check whether composites is available or not. If composites is
            // available then call the method in recursive manner and append
            // values
            if (!component._composites.isEmpty()) {
                EdiStates.SegmentState innerState = EdiStates.SegmentState.getInnerState(state);
                // The recursion passes true only when the inner state does not change from the
                // outer one.
                String compositeValue = getCompositeValue(component._composites, innerState,
                        innerState.equals(state) ? true : false);

                if (compositeValue != null) {
                    strBuffer.append(compositeValue);
                }
            } else {
                String componentValue = getComponentValue(composites, i);
                if (componentValue != null) {
                    strBuffer.append(componentValue);
                    // stop once the implementation reports the composite
                    // values as created.
                    if (areCompositesValueCreated()) {
                        // Stops at the first value once the subclass reports its composite values
                        // as complete; the rest of the list is skipped.
                        break;
                    }
                }
            }
        }

        // Clears the tree after every call, including recursive ones, so isActivated() is false
        // and the top-level getCompositeValue() returns null until initialize() runs again.
        _topComposite = null;

        return strBuffer.toString();
    }

    /**
     * Check if the repetition of composite should be separated or not?
     * 
     * @param composites
     * @param index
     * @return
     */
    private static boolean isRepeating(List<EdiComponent> composites, int index) {
        if (index == 0) {
            return false;
        }

        EdiComponent component1 = composites.get(index - 1);
        EdiComponent component2 = composites.get(index);

        return component1.isRepeated(component2);
    }

    /**
     * Get the elements that needs to appear next to repetition separator.
     * 
     * @param componentvalues
     * @param index
     * @return
     */
    protected abstract String getComponentValue(List<EdiComponent> componentvalues, int index);

    protected abstract boolean areCompositesValueCreated();

    /**
     * @param delimiter
     * @param previousSeqId
     * @param compSeqId
     * @return
     */
    protected String getValuesForEmptySequence(char delimiter, int previousSeqId, int compSeqId) {
        // The delimiter count is the sequence gap: previous 2 and next 5 give three delimiters.
        return createDelimiters(delimiter, compSeqId - previousSeqId);
    }
}
