/*
 * Pads arrays that end with fewer items than their minimum occurrence count. A stack holds one
 * counter per open array location: repeated starts at the same location count items, an end marks
 * the top counter closable, and the next event at a different location pops and pads each closable
 * counter. Padding writes pad characters through the writer for each missing item's minimum length
 * and recurses into record fields and nested arrays' minimum items.
 */
package org.talend.transform.io.flat;

import java.util.List;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;

public class FlatSaxWriterArrayPadding {

	/**
	 * The top counter is the innermost array still being written.
	 */
	private final Stack<ArrayCounter> _arrayCounters = new Stack<>();
	
	private final FlatSaxWriter _flatSaxWriter;
	
	public FlatSaxWriterArrayPadding(FlatSaxWriter flatSaxWriter) {
		_flatSaxWriter = flatSaxWriter;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public void startArrayPaddingIfNeeded(ParentInfo parentInfo, String location) {
		// Older arrays are finished first so that their padding comes before the new content.
		closeOlderArraysIfNeeded(location);
		
		if (parentInfo == null || parentInfo.getField() == null) {
			return;
		}
		
		Schema schema = parentInfo.getField().schema();
		if (AvroSchemaUtils.isArray(schema)) {
			// A start at the top counter's location adds an item and reopens it; any other
			// location pushes a new counter that starts at 1.
			if (_arrayCounters.isEmpty()) {
				_arrayCounters.push(new ArrayCounter(schema, location));
			} else { 
				ArrayCounter cnt = _arrayCounters.peek();
				if (cnt._location.equals(location)) {
					cnt._counter++;
					cnt._mayBeClosed = false;
				} else {
					_arrayCounters.push(new ArrayCounter(schema, location));
				}
			}
		}
	}

	public void endArrayPaddingIfNeeded(ParentInfo parentInfo, String location) {
		closeOlderArraysIfNeeded(location);
		
		if (parentInfo == null || parentInfo.getField() == null) {
			return;
		}
		
		Schema schema = parentInfo.getField().schema();
		if (AvroSchemaUtils.isArray(schema)) {
			// Relies on a matching start having pushed a counter for this array.
			ArrayCounter cnt = _arrayCounters.peek();
			cnt._mayBeClosed = true;
		}
	}
	
	private void closeOlderArraysIfNeeded(String location) {
		if (_arrayCounters.isEmpty()) {
			return ;
		}
		ArrayCounter cnt = _arrayCounters.peek();
		// Recursion pops while the top is closable and at a different location, and stops at the
		// first open counter or one at the same location.
		if (!cnt._location.equals(location) && cnt._mayBeClosed) {
			closeArray(_arrayCounters.pop());
			closeOlderArraysIfNeeded(location);
		}
	}

	private void closeArray(ArrayCounter arrayCounter) {
		Schema itemSchema = AvroSchemaUtils.getMandatorySchema(arrayCounter._arraySchema.getElementType());
		int minSize = AvroSchemaUtils.getMinLength(itemSchema);
		// With minOccurs 3 and counter 1, two missing items are padded, each with minSize pad
		// characters plus its record fields.
		for (int i=arrayCounter._counter; i<arrayCounter._minOccurs; i++) {
			for (int j=0; j<minSize; j++) {
				_flatSaxWriter.writePadCharacter();
			}
			if (AvroSchemaUtils.isRecord(itemSchema)) {
				padFields(itemSchema.getFields());
			}
		}
	}
	
	protected void padFields(List<Field> fields) {
		for (Field f: fields) {
			padField(AvroSchemaUtils.getMandatorySchema(f.schema()));
		}
	}
	
	/**
	 * Nested arrays pad minOccurs items each, and record fields recurse through padFields.
	 */
	private void padField(Schema schema) {
		int minFieldSize = AvroSchemaUtils.getMinLength(schema);
		
		for (int j=0; j<minFieldSize; j++) {
			_flatSaxWriter.writePadCharacter();
		}
		switch (schema.getType()) {
		case RECORD:
			padFields(schema.getFields());
			break;
		case ARRAY:
			int minOccurs = AvroSchemaUtils.getMinOccurs(schema);
			Schema itemSchema = schema.getElementType();
			for (int i=0; i<minOccurs;i++) {
				padField(itemSchema);
			}
			break;
		default:
			break;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------

	public Stack<ArrayCounter> getArrayCounters() {
		return _arrayCounters;
	}

	// -----------------------------------------------------------------------------------------------------------------

	public class ArrayCounter {
		
		final Schema _arraySchema;
		final String _location;
		final int _minOccurs;
		int _counter;
		boolean _mayBeClosed;
		
		public ArrayCounter(Schema arraySchema, String location) {
			_arraySchema = arraySchema;
			_location = location;
			_minOccurs = AvroSchemaUtils.getMinOccurs(arraySchema);
			// Starts at 1 because a counter is created on its array's first item start.
			_counter = 1;
		}
	}
	
}
