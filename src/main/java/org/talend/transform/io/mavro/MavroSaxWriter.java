package org.talend.transform.io.mavro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriterEventInfo.AlternativeInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRecordInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.mavro.MavroTags;
import org.talend.transform.mavro.MavroUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MavroSaxWriter extends AbstractSaxWriter {

    private final Collection<Object> _result;

    // Container stacking
    private Stack<MavroContainer> _containers;

    // TODO - capture SAX events in a specialized handler instead

    // Buffering for unknown elements
    private char[] _buffer;
    // Name of the unmapped element currently being skipped
    private String _unkownElement;

    /**
     * Constructor.
     *
     * @param schema
     *            The Avro schema for the data to be written.
     *
     * @param objectResult
     *            The object in which to place the result.
     */
    public MavroSaxWriter(Schema schema, ObjectResult objectResult) {
        super(schema, null);
        // The result collection is shared with the caller. If the caller supplies a collection, it
        // must accept Objects, because root values are appended to it.
        if (objectResult.getObject() == null) {
            _result = new ArrayList<>();
            objectResult.setObject(_result);
        } else {
            _result = (Collection<Object>) objectResult.getObject();
        }
    }

    @Override
    public void startWriter() {
        // The stack exists only between startWriter and endWriter. Callbacks outside that window
        // hit a null stack.
        _containers = new Stack<>();
    }

    @Override
    public void endWriter() {
        _containers = null;
    }

    @Override
    public void startRecord(Schema schema, ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroRecord record = new MavroRecord(schema);
        // Tag 1 marks the record as nil. popFromContainers later removes it from its parent
        // instead of leaving an empty record.
        if (isNilElement()) {
            MavroTags.appendTag(record, 1);
        }
        addValue(parentInfo, record);
        _containers.push(record); // nested

        // The attributes record must be placed after the push, because writeXmlAttributesIfNeeded
        // looks at the container on top of the stack.
        writeXmlAttributesIfNeeded();

        // Support for nullable records
        if (AvroSchemaUtils.isXmlAttributesWrapper(schema) && isNilElement()) {
            // A nil attributes-wrapper keeps its first field, the attributes, explicitly null.
            record.put(0, null); // attributes
        }
    }

    @Override
    public void endRecord(Schema schema, ParentInfo parentInfo) {
        // Make sure any out of scope containers are popped
        popOutOfScopeContainers(MavroRecord.class);
        popFromContainers();
        afterEnd(parentInfo);
    }

    @Override
    public void startUnion(Schema schema, ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroChoice choice = new MavroChoice(schema);
        addValue(parentInfo, choice);
        _containers.push(choice); // nested
    }

    @Override
    public void endUnion(Schema schema, ParentInfo parentInfo) {
        // Make sure any out of scope containers are popped
        popOutOfScopeContainers(MavroChoice.class);
        popFromContainers();
        afterEnd(parentInfo);
    }

    @Override
    public void startMap(Schema schema, ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroMap record = new MavroMap(schema);
        addValue(parentInfo, record);
        _containers.push(record); // nested
    }

    @Override
    public void endMap(Schema schema, ParentInfo parentInfo) {
        // No out-of-scope popping happens here. endMapEntry has already closed the containers that
        // each entry opened.
        popFromContainers();
        afterEnd(parentInfo);
    }

    @Override
    public void endMapEntry(Schema schema, ParentInfo parentInfo) {
        popOutOfScopeContainers(MavroMap.class);
    }

    @Override
    public void startDimension(Schema schema, ParentInfo parentInfo) {
        beforeStart(parentInfo);
        MavroArray<Object> dimension = new MavroArray<>(schema);
        addValue(parentInfo, dimension);
        _containers.push(dimension); // nested
    }

    @Override
    public void endDimension(Schema schema, ParentInfo parentInfo) {
        popFromContainers();
        afterEnd(parentInfo);
    }

    @Override
    public void startPrimitive(Schema schema, ParentInfo parentInfo) {
        beforeStart(parentInfo);
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
        try {
            Object avroValue = MavroUtils.toMavroValue(schema, chars, start, len);
            addValue(parentInfo, avroValue);
        } catch (Exception e) {
            // A conversion failure is reported as error 6002 with the element name, instead of
            // being propagated.
            signalError(6002,
                    Messages.getMessage("MavroSaxWriter.PrimitiveConversionFailed", getCurrentElementName()), e);
        }
    }

    @Override
    public void endPrimitive(Schema schema, ParentInfo parentInfo) {
        // The record may not be initialized with empty values
        if (parentInfo instanceof ParentRecordInfo) {
            MavroContainer parentContainer = _containers.peek();
            if (parentContainer instanceof MavroRecord) {
                setFieldValueIfNeeded((MavroRecord) parentContainer, parentInfo.getField().pos());
            }
        }
        afterEnd(parentInfo);
    }

    private void setFieldValueIfNeeded(MavroRecord record, int fieldPos) {
        if (record.hasValue(fieldPos)) {
            return;
        }
        Optional<Object> opt = getOptEmptyValue(record.getFieldSchema(fieldPos));
        if (opt.isPresent()) {
            record.put(fieldPos, opt.get());
        }
    }

    private Optional<Object> getOptEmptyValue(Schema schema) {
        switch (schema.getType()) {
        case STRING:
            return Optional.of(""); //$NON-NLS-1$
        default:
            return Optional.empty();
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        return true;
    }

    @Override
    public boolean acceptsMapAsRoot() {
        return true;
    }


    public void writeXmlAttributesIfNeeded() {
        try {
            // XML attributes
            if (getXmlAttributes().size() > 0) {
                // Find the "Attributes" field, can be used both for element and type attributes
                if (_containers.peek() instanceof MavroRecord) {
                    MavroRecord record = (MavroRecord) _containers.peek();
                    Schema.Field attrsField = record.getSchema().getField("Attributes");
                    if (attrsField != null && AvroSchemaUtils.isInvisible(attrsField)) {
                        // Grab attribute holding record schema
                        Schema attrsSchema = AvroSchemaUtils.getMandatorySchema(attrsField.schema());
                        MavroRecord attrsRecord = new MavroRecord(attrsSchema);
                        // Fill in the attrs record with schema members
                        getXmlAttributes().forEach((k, v) -> addAttrValue(attrsRecord, k, v));
                        // Set it in parent "Attributes" field
                        record.put(attrsField.pos(), attrsRecord);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new SaxWriterException(this, e);
        }
    }

    private void addAttrValue(MavroRecord record, String attrName, String attrValue) {
        // Null attribute values are skipped, so the field stays unset.
        if (attrValue == null)
            return;
        // Use direct member if present
        Schema.Field attrField = AvroSchemaUtils.getFieldByName(record.getSchema(), AvroUtils.toAvroName(attrName));
        if (attrField == null) {
            // Look at nested invisible records
            addAttrValueNested(record, attrName, attrValue);
        } else {
            addAttrValue(record, attrField, attrValue);
        }
    }

    private void addAttrValueNested(MavroRecord record, String attrName, String attrValue) {
        // Only the first invisible record field declaring the attribute is used. That nested
        // record is created lazily and reused for later attributes.
        for (Field field : record.getSchema().getFields()) {
            Schema fieldSchema = AvroSchemaUtils.getMandatorySchema(field.schema());
            if (AvroSchemaUtils.isInvisible(field) && AvroSchemaUtils.isRecord(fieldSchema)) {
                Field attrField = AvroSchemaUtils.getFieldByName(fieldSchema, AvroUtils.toAvroName(attrName));
                if (attrField == null) {
                    continue; // Keep on searching in other fields
                }
                MavroRecord nestedRecord = null;
                if (record.hasValue(field.pos())) {
                    nestedRecord = (MavroRecord) record.get(field.pos());
                } else {
                    nestedRecord = new MavroRecord(fieldSchema);
                    record.put(field.pos(), nestedRecord);
                }
                addAttrValue(nestedRecord, attrField, attrValue);
                break;
            }
        }
    }

    private void addAttrValue(MavroRecord record, Field attrField, String attrValue) {
        // Do the conversion
        Object avroValue = MavroUtils.toMavroValue(attrField.schema(), attrValue.toCharArray(), 0, attrValue.length());
        // Store in the record
        record.put(attrField.pos(), avroValue);
    }

    private void beforeStart(ParentInfo parentInfo) {
        // Out of scope if null
        if (parentInfo == null) {
            return;
        }
        // Organize array containers
        MavroContainer parentContainer = _containers.peek();
        Schema schema = AvroSchemaUtils.getEffectiveSchema(parentInfo.getSchema());
        Schema altSchema = parentInfo.isAlternative() ? AvroSchemaUtils.getEffectiveSchema(parentInfo.getAltSchema()) : null;
        // -------------
        // Array elements
        // -------------
        if (AvroSchemaUtils.isArray(schema)) {
            // An array schema with no alternative means this value is an item of a repeated field.
            // The open array is reused only while its schema is the same instance, since the check
            // is reference equality. Otherwise the next repeated field gets its own array.
            if (altSchema == null) {
                // In this case, the array container can be already present. For example when
                // current container is a union, the array may have been initialized upstream.
                // The scenario is: beginUnion(), beginArray(), beginItem(), ...
                if (parentContainer instanceof MavroArray<?>) {
                    if (parentContainer.getSchema() != schema) {
                        // Exit current array container
                        popFromContainers();
                        // Start a new array
                        startArrayContainer(parentInfo, schema);
                    }
                } else {
                    // Start a new array
                    startArrayContainer(parentInfo, schema);
                }
            } else {
                if (AvroSchemaUtils.isArray(altSchema)) {
                    if (parentContainer instanceof MavroArray<?>) {
                        // The top array is the outer field array. The alternative is itself an
                        // array type, so a second array is nested inside it to hold this item.
                        if (parentContainer.getSchema() == schema) {
                            // Start a new array, this will be the one to enter data in
                            startArrayContainer(parentInfo, altSchema);
                        } else if (parentContainer.getSchema() == altSchema) {
                            // Array container has been initialized upstream, not empty but still need
                            // to signal we are dealing with the union alternative type
                            // --> Ready to go
                        } else {
                            // Close existing array
                            popFromContainers();
                            // Start a new array, this will be the one to enter data in
                            startArrayContainer(parentInfo, altSchema);
                        }
                    } else if (parentContainer instanceof MavroChoice) {
                        // We are directly in union alternative
                        startArrayContainer(parentInfo, altSchema);
                    } else {
                        // Start a new array, as we are directly in an array element
                        startArrayContainer(parentInfo, schema);
                        // The array wraps the union
                        startArrayContainer(parentInfo, altSchema);
                    }
                } else {
                    if (parentContainer instanceof MavroArray<?>) {
                        if (parentContainer.getSchema() != schema) {
                            // Exit current array container
                            popFromContainers();
                            // Start a new array
                            startArrayContainer(parentInfo, schema);
                        }
                    } else if (parentContainer instanceof MavroChoice) {
                        // Ready to go
                    } else {
                        // Start a new array
                        startArrayContainer(parentInfo, schema);
                    }
                }
            }
        } else {
            // A non-array value arriving while an array is on top means the previous repeated
            // field has ended. Its implicit array is closed before this value is added to the
            // enclosing container.
            if (altSchema == null) {
                if (parentContainer instanceof MavroArray<?>) {
                    // End of array
                    popFromContainers();
                }
            } else {
                if (AvroSchemaUtils.isArray(altSchema)) {
                    if (parentContainer instanceof MavroArray<?>) {
                        if (parentContainer.getSchema() != altSchema) {
                            // Close previous array (without name)
                            popFromContainers();
                            // Start a new array
                            startArrayContainer(parentInfo, altSchema);
                        } // otherwise, same array, ready to go
                    } else {
                        // Start a new array
                        startArrayContainer(parentInfo, altSchema);
                    }
                } else {
                    if (parentContainer instanceof MavroArray<?>) {
                        // End of array (no name)
                        popFromContainers();
                    }
                }
            }
        }
        // Empty values null tag
        if (isNilElement()) {
            // A nil element is recorded as an explicit null in its parent, either wrapped as a
            // choice or under its field, key or array slot. This happens after any array
            // reorganisation so the null lands in the right container.
            addValue(parentInfo, null);
        }
    }

    private void afterEnd(ParentInfo parentInfo) {
        // Out of scope if null
        if (parentInfo == null) {
            return;
        }
        MavroContainer parentContainer = _containers.peek();

        // For example, an array holding only one empty nested container ends up with size 0
        // instead of 1.
        if (isEmptyArrayElement()) {
            // An array that has only one item which is an empty dimension container must not hold that container
            if (parentContainer instanceof MavroArray<?>) {
                MavroArray<?> mavroArray = (MavroArray<?>) parentContainer;
                if (mavroArray.size() == 1) {
                    Object item = mavroArray.get(0);
                    if (item instanceof MavroContainer && ((MavroContainer) item).isEmpty()) {
                        mavroArray.remove(0); // Pop empty dimension
                    }
                }
            }
            clearEmptyArrayElement();
        }

    }

    private void startArrayContainer(ParentInfo parentInfo, Schema arraySchema) {
        MavroArray<?> arrayContainer = new MavroArray<>(arraySchema);
        // Empty values null tag
        if (isNilElement()) {
            MavroTags.appendTag(arrayContainer, 1);
        }
        // Enter array in parent
        addValueToCurrentContainer(parentInfo, arrayContainer);
        // Content goes inside
        _containers.push(arrayContainer); // nested
    }

    private void addValue(ParentInfo parentInfo, Object value) {
        addValueToCurrentContainer(parentInfo, wrapAsChoiceIfNeeded(parentInfo, value));
    }

    private void addValueToCurrentContainer(ParentInfo parentInfo, Object value) {
        // Top level value
        if (parentInfo == null) {
            _result.add(value);
            return;
        }
        MavroContainer container = _containers.peek();
        // The value goes in by the parent's kind: a record uses the field name, an array appends,
        // a union uses the top alternative index, and a map uses the entry key.
        if (container instanceof MavroRecord) {
            String fieldName = parentInfo.getField().name();
            ((MavroRecord) container).put(fieldName, value);
        } else if (container instanceof MavroArray) {
            ((MavroArray<Object>) container).add(value);
        } else if (container instanceof MavroChoice) {
            MavroChoice choice = (MavroChoice) container;
            AlternativeInfo altInfo = parentInfo.getAlternativesStack().peek();
            choice.setAlternative(altInfo.getAltIndex(), value);
        } else if (container instanceof MavroMap) {
            ((MavroMap) container).put(parentInfo.getKey(), value);
        }
    }

    private Object wrapAsChoiceIfNeeded(ParentInfo parentInfo, Object value) {
        if (parentInfo == null) {
            return value;
        }
        if (!parentInfo.isAlternative()) {
            return value;
        }
        AlternativeInfo altInfo = parentInfo.getAlternativesStack().peek();
        // Explicit unions already have their MavroChoice pushed by startUnion, so wrapping again
        // would nest one choice inside another.
        if (altInfo.isExplicitUnion()) {
            return value;
        }
        Schema unionSchema = altInfo.getUnionSchema();
        // This compares with equals on the schema, so a choice built for the same union type is
        // passed through unwrapped.
        if (value instanceof MavroChoice && unionSchema.equals(((MavroChoice) value).getSchema())) {
            // Avoid nesting choices
            return value;
        }
        MavroChoice choice = new MavroChoice(unionSchema);
        choice.setAlternative(altInfo.getAltIndex(), value);
        return choice;
    }

    private void popOutOfScopeContainers(Class<?> clazz) {
        // Pops until the top container's class is one that the given class can be assigned to. An
        // array opened implicitly by beforeStart for a repeated field is closed here when the
        // enclosing record, union or map entry ends. If no such container is on the stack, peek on
        // the emptied stack throws EmptyStackException.
        while (!_containers.peek().getClass().isAssignableFrom(clazz)) {
            popFromContainers();
        }
    }

    private void popFromContainers() {
        // A container tagged 1 was opened for a nil element. Once it closes, it is removed from
        // its parent, so a nil element leaves no empty container behind.
        MavroContainer container = _containers.pop();
        if (MavroTags.hasTag(container, 1)) {
            MavroContainer parentContainer = _containers.peek();
            clearNullContainer(parentContainer, container);
        }
    }

    private void clearNullContainer(MavroContainer parentContainer, MavroContainer nullContainer) {
        if (parentContainer instanceof MavroRecord) {
            // The match is by identity, not equals. Two distinct empty containers would compare
            // equal, and only the nil one must go.
            int index = -1;
            MavroRecord record = (MavroRecord) parentContainer;
            for (int i = 0; i < record.size(); i++) {
                if (record.hasValue(i)) {
                    Object value = record.get(i);
                    if (value == nullContainer) {
                        index = i;
                        break;
                    }
                }
            }
            if (index >= 0) {
                record.remove(index);
            }
        } else if (parentContainer instanceof MavroMap) {
            MavroMap map = (MavroMap) parentContainer;
            String key = null;
            for (Entry<CharSequence, Object> entry : map.entrySet()) {
                if (entry.getValue() == nullContainer) {
                    key = entry.getKey().toString();
                    break;
                }
            }
            if (key != null) {
                map.remove(key);
            }
        } else if (parentContainer instanceof MavroArray) {
            MavroArray<?> array = (MavroArray<?>) parentContainer;
            // This removes the first element equal to the nil container, not necessarily the same
            // instance.
            array.remove(nullContainer);
        }
    }

    // SAX overrides //

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Unkown element management
        if (_unkownElement != null) {
            return;
        }
        // Reset buffering
        _buffer = null;
        // Call super, capturing unmapped element
        try {
            super.startElement(uri, localName, qName, atts);
        } catch (SaxWriterException e) {
            // Mark as unmapped, the parent may want to reuse this element name.
            _unkownElement = qName;
        }
    }

    @Override
    public void characters(char[] chars, int start, int len) throws SAXException {
        // Unkown element management
        if (_unkownElement != null) {
            return;
        }
        // TODO This buffering technique hurts performance.
        // TODO Instead, we could defer this to a SaxSpoolHandler wrapping a spool.
        // TODO Start spooling on error (when resolving elements), and wraps the real content handler when spooling ends

        // Buffering for unknown elements
        int pos = 0;
        if (_buffer == null) {
            _buffer = new char[len];
        } else {
            // Each SAX chunk grows the buffer by copying, so cost is quadratic in the number of
            // chunks in one element.
            pos = _buffer.length;
            char[] newBuffer = new char[pos + len];
            System.arraycopy(_buffer, 0, newBuffer, 0, pos);
            _buffer = newBuffer;
        }
        System.arraycopy(chars, start, _buffer, pos, len);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals(_unkownElement)) {
            // End of unknown element, just clear the flag
            _unkownElement = null;
        } else {
            // Ignore all content of an unmapped element
            if (_unkownElement == null) {
                // Process buffered characters if any
                if (_buffer != null) {
                    // The buffered text is flushed before super.endElement, so the value is
                    // converted before the element is closed.
                    super.characters(_buffer, 0, _buffer.length);
                    _buffer = null;
                }
                // Call super to terminate
                super.endElement(uri, localName, qName);
            }
        }

        // TODO Without spooling, elements opened during the unknown element should manually be closed
    }
}
