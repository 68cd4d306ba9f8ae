/*
 * Rebuilds maps from SAX record events. Each record starts a new insertion-ordered map, and each
 * primitive field's text is converted to a Java value by its Avro schema and stored under the
 * field name. Each finished non-empty map is appended to the output list. That list is either held
 * by an ObjectResult (created and set on it when absent) or kept internally and written as text to
 * a Writer at endWriter. Map and dimension events add nothing of their own.
 */
package org.talend.transform.io.hashmap;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.datetime.DateTimeUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

/**
 * This class extends {@link org.talend.transform.io.AbstractSaxWriter} 
 * and writes to the provided writer the SAX elements received as Map<String, Object>.
 * it uses the configuration and the avro Schema to determine the type of the element
 * 
 * 
 */
public class HashMapSaxWriter extends AbstractSaxWriter {
	
	/**
	 * The outputMapsList is set from the type of result received at the writer creation
	 */
	private List<Object> _outputMapsList;
	/**
	 * Record being built; set by startRecord and cleared once it is added to the output list.
	 */
	private Map<String, Object> _currentMap;
	
	/**
	 * Value of the current primitive, reset at startPrimitive and stored at endPrimitive.
	 */
	protected Object _fieldValue;
	private Writer _writer;
	
	public HashMapSaxWriter(Schema schema, ObjectResult objectResult, HashMapRepConfiguration config) {
		super(schema, config);
		setObjectResult(objectResult);
	}
	
	public HashMapSaxWriter(Schema schema, Writer writer, HashMapRepConfiguration config) {
		super(schema, config);
		_writer = writer;
		_outputMapsList = new LinkedList<Object>();
	}
	
	public HashMapSaxWriter(Schema schema, ObjectResult objectResult) {
		this(schema, objectResult, null);
	}
	
	public HashMapSaxWriter(Schema schema, Writer writer) {
		this(schema, writer, null);
	}

	/**
	 * With a null result, or a result holding something other than a List, the output list stays
	 * null and endRecord collects nothing. An existing List is appended to in place.
	 */
	private void setObjectResult(ObjectResult objectResult) {
		if (objectResult == null) {
			return;
		}
		Object object = objectResult.getObject();
		if (object == null) {
			_outputMapsList = new LinkedList<Object>();
			// The new list is set back on the result so the caller sees the records.
			objectResult.setObject(_outputMapsList);
		} else if (object instanceof List) {
			_outputMapsList = (List<Object>) object;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startWriter() {
	}

	@Override
	public void startRecord(Schema schema, ParentInfo parentInfo) {
		_currentMap = new LinkedHashMap<String, Object>();
	}

	@Override
	public void endRecord(Schema schema, ParentInfo parentInfo) {
		// Empty records are not added. Clearing _currentMap after adding keeps later primitives
		// from writing into a map already in the list.
		if (_outputMapsList != null && _currentMap != null && !_currentMap.isEmpty())  {
		    _outputMapsList.add(_currentMap);
			_currentMap = null;
		}
	}

	@Override
	public void startMap(Schema schema, ParentInfo parentInfo) {
		// no-op
	}

	@Override
	public void endMap(Schema schema, ParentInfo parentInfo) {
		// no-op
	}

	@Override
	public void startDimension(Schema schema, ParentInfo parentInfo) {
		// no-op
	}

	@Override
	public void endDimension(Schema schema, ParentInfo parentInfo) {
		// no-op
	}

	@Override
	public void startPrimitive(Schema schema, ParentInfo parentInfo) {
		_fieldValue = null;
	}

	@Override
	public void endPrimitive(Schema schema, ParentInfo parentInfo) {
		if (_fieldValue == null) {
			// An element with no text is converted from the empty string, for example to 0 where
			// the int check applies and to null for a decimal.
			_fieldValue = convert(schema, new char[0], 0 , 0);
		}
		if (_currentMap != null) {
			_currentMap.put(parentInfo.getField().name(), _fieldValue);
		}
	}

	@Override
	public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
		// Each call replaces _fieldValue; nothing reaches the map before endPrimitive.
		_fieldValue = convert(schema, chars, start, len);
	}
	
	@Override 
	public boolean acceptsOutOfOrderFields() {
		return false;
	};
	
	/**
	 * The specific checks (byte, char, short, decimal, date, time, timestamp) run before the plain
	 * int, long, float, double and boolean ones, so a schema matching two checks takes the first.
	 * Empty text gives a zero, false or null default. Other text is parsed, so "42" for an int
	 * gives 42, "abc" throws NumberFormatException, and "ab" for a char keeps 'a'.
	 */
	private Object convert(Schema schema, char[] chars, int start, int len) {
		String value = new String(chars, start, len);
		if (AvroSchemaUtils.isByteType(schema)) {
			return value.length() == 0 ? (byte) 0 : Byte.valueOf(value).byteValue(); 
		}
		if (AvroSchemaUtils.isCharacterType(schema)) {
			return value.length() == 0 ? (char) 0 : Character.valueOf(value.charAt(0)).charValue(); 
		}
		if (AvroSchemaUtils.isShortType(schema)) {
			return value.length() == 0 ? (short) 0 : Short.valueOf(value).shortValue(); 
		}
		if (AvroSchemaUtils.isDecimal(schema)) {
			return value.length() == 0 ? null : new BigDecimal(value);
		}
    	if (AvroSchemaUtils.isDate(schema)) {
    		return value.length() == 0 ? null : convertToDate(schema, value);
    	}
    	if (AvroSchemaUtils.isTimeMillis(schema)) {
			return value.length() == 0 ? null : DateTimeUtils.toSqlTime(value);
    	}
    	if (AvroSchemaUtils.isTimestampMillis(schema)) {
    		return value.length() == 0 ? null : convertToDateTime(schema.getProp("talend.data.format"), value);
    	}
		if (AvroSchemaUtils.isIntType(schema)) {
			return value.length() == 0 ? 0 : Integer.valueOf(value).intValue(); 
		}
		if (AvroSchemaUtils.isLongType(schema)) {
			return value.length() == 0 ? 0L : Long.valueOf(value).longValue(); 
		}
		if (AvroSchemaUtils.isFloatType(schema)) {
			return value.length() == 0 ? 0F : Float.valueOf(value).floatValue(); 
		}
		if (AvroSchemaUtils.isDoubleType(schema)) {
			return value.length() == 0 ? 0D : Double.valueOf(value).doubleValue(); 
		}
		if (AvroSchemaUtils.isBooleanType(schema)) {
			return value.length() == 0 ? false : Boolean.valueOf(value).booleanValue(); 
		}
		// Remaining types keep non-empty text as a String; empty text takes the default for the
		// raw Avro type.
		if (value.length() == 0) {
			// It is usual to write null for basic types so return default avro value
			return getDefaultAvroValue(schema);
		}
		return value;

	}

	/**
	 * Any type not listed, STRING included, gives null, so an empty string field is stored as null
	 * rather than as "".
	 */
	private static Object getDefaultAvroValue(Schema schema) {
		switch(schema.getType()) {
		case INT:
			return 0;
		case LONG:
			return 0L;
		case FLOAT:
			return 0F;
		case DOUBLE:
			return 0D;
		case BOOLEAN:
			return false;
		default:
			return null;
		}
	}

	/**
	 * The talend.data.format property set to "calendar" selects toCalendar; any other value, or
	 * none, selects toDate.
	 */
	private Object convertToDate(Schema schema, String value) {
		String dataFormat = schema.getProp("talend.data.format");
		if ("calendar".equals(dataFormat)) {
			return DateTimeUtils.toCalendar(value);
		}
		return DateTimeUtils.toDate(value);
	}

	/**
	 * Same choice for timestamps, except that "timestamp" also selects toTimestamp.
	 */
	private Object convertToDateTime(String dataFormat, String value) {
		if ("calendar".equals(dataFormat)) {
			return DateTimeUtils.toCalendar(value);
		}
		if ("timestamp".equals(dataFormat)) {
			return DateTimeUtils.toTimestamp(value);
		}
		return DateTimeUtils.toDate(value);
	}

	@Override
	public void endWriter() {
	    // Only the Writer constructor sets _writer, so the ObjectResult path writes nothing here.
	    // The list is written through List.toString, e.g. [{a=1, b=x}], then flushed but not
	    // closed. The exception wrapping the IOException is unchecked, since endWriter declares
	    // none.
	    if (_writer != null && _outputMapsList != null && !_outputMapsList.isEmpty()) {
			try {
				_writer.append(_outputMapsList.toString());
				_writer.flush();
			} catch (IOException e) {
				throw new SaxWriterException(this, e);
			}
		}
	}

}
