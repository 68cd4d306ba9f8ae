/*
 * Turns an in-memory map, a collection of maps, or delimited text into SAX events. parse opens the
 * document and the parent elements named from the Avro schema, emits one record element per map,
 * then closes them in reverse order. Text from a StreamSource is read line by line, and each line
 * is split on the configured delimiter into a map keyed by the row schema's field names. Each map
 * entry becomes a child element: null as a nil element, scalars and dates as text, nested maps as
 * nested elements.
 */
package org.talend.transform.io.hashmap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.sql.Time;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.datetime.DateTimeUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.xml.sax.SAXException;

/**
 * This class extends {@link org.talend.transform.io.AbstractSaxReader} ,
 * defined by the framework to be able to read a map, a collection of maps or delimited text lines and fire SAX events that
 * other code acting as a SAX content handlers can consume
 * 
 */
public class HashMapSaxReader extends AbstractSaxReader {

	private static final Logger _log = LoggerFactory.getLogger(HashMapSaxReader.class);
	
	private HashMapRepConfiguration readerConfiguration;
	private Schema rowSchema;

	private final String rootWrapperSaxName;
	private final String rootSaxName;
	private final String rowSaxName;

	/**
	 * Sets only the three element names; readerConfiguration and rowSchema stay null.
	 */
	protected HashMapSaxReader(final String rootWrapperSaxName, final String rootSaxName, final String rowSaxName) {
		this.rootWrapperSaxName = rootWrapperSaxName;
		this.rootSaxName = rootSaxName;
		this.rowSaxName = rowSaxName;
	}
	
	/**
	 * Element names follow the schema shape. A rows wrapper gives both a wrapper name and a root
	 * name, the latter taken from its first mandatory child. Plain rows give only a root. Anything
	 * else gives neither, so records sit directly under the document.
	 */
	public HashMapSaxReader(Schema schema, HashMapRepConfiguration config) {
		readerConfiguration = config;
		if (AvroSchemaUtils.isRowsWrapper(schema)) {
			rootWrapperSaxName = AvroSchemaUtils.getOriginalName(schema);
			rootSaxName = AvroSchemaUtils.getOriginalName(AvroSchemaUtils.getFirstChildMandatorySchema(schema));
		} else if (AvroSchemaUtils.isRows(schema)) {
			rootWrapperSaxName = null;
			rootSaxName = AvroSchemaUtils.getOriginalName(schema);
		} else {
			rootWrapperSaxName = null;
			rootSaxName = null;
		}
		rowSchema = AvroSchemaUtils.getRow(schema);
		rowSaxName = AvroSchemaUtils.getOriginalName(rowSchema);
	}

	@Override
	public void parse(Source input) throws IOException, SAXException {

		_log.debug("Parsing " + rootSaxName + "records started");

		long startTime = System.currentTimeMillis();
		startDocument();
		startParentElements();
		
		parseRoot(input, rowSaxName);
		
		endParentElements();
		endDocument();
		long endTime = System.currentTimeMillis();
		_log.debug("Parsing " + rootSaxName + "records end. Duration " + (endTime-startTime) + "ms");
	}

	@Override
	public void startParentElements() throws SAXException {
		// The base class's parents open first so the wrapper and root nest inside them;
		// endParentElements closes them in the mirror order, keeping the event stream balanced.
		super.startParentElements();
		if (rootWrapperSaxName != null) {
			startElement(rootWrapperSaxName);
		}
		if (rootSaxName != null) {
			startElement(rootSaxName);
		}
	}

	@Override
	public void endParentElements() throws SAXException {
		if (rootSaxName != null) {
			endElement(rootSaxName);
		}
		if (rootWrapperSaxName != null) {
			endElement(rootWrapperSaxName);
		}
		super.endParentElements();
	}

	@Override
	public String getRecordElementName() {
		return rowSaxName;
	}



	private void parseRoot(Source source, String recordName) throws IOException, SAXException {
		// everything is read
		Object object = getObject(source);
		// A Map is one record, and a Collection yields one record per Map element. Any other
		// object, including null when no stream could be opened, emits no records but still a
		// balanced document.
		if (object instanceof Map) {
			processMap((Map<?, ?>) object, recordName);
		} else if (object instanceof Collection) {
			processMaps((Collection<?>) object, recordName);
		}
	}

	private Object getObject(Source source) throws IOException {
		if (source instanceof ObjectSource) {
			return ((ObjectSource) source).getObject();
		} else {
			return getObjectFromStreamSource(source);
		}
	}

	private Object getObjectFromStreamSource(Source source) throws IOException {
		if (source instanceof StreamSource) {
			StreamSource streamSource = (StreamSource) source;
			Reader reader = null;
			// The reader takes precedence, then the system id opened as a URL, then the input
			// stream. The configured charset applies only to the two byte-based options, since a
			// Reader is already decoded.
			if (streamSource.getReader() != null) {
				reader = streamSource.getReader();
			} else if (streamSource.getSystemId() != null) {
				URL url = new URL(streamSource.getSystemId());
				reader = new InputStreamReader(new BufferedInputStream(url.openStream()), 
						readerConfiguration.getCharsetName());
			} else if (streamSource.getInputStream() != null) {
				reader = new InputStreamReader(streamSource.getInputStream(), readerConfiguration.getCharsetName());
			}
			if (reader != null) {
				return readObject(reader);
			}
		}
		return null;
	}

	private Object readObject(Reader reader) throws IOException {
		// All lines are read into a list before any event is fired. The line reader is closed in
		// finally, which also closes a Reader supplied by the caller.
		List<Schema.Field> fields = rowSchema.getFields();
		BufferedReader lineReader = new BufferedReader(reader);
		List<Map<String, Object>> inputs = new LinkedList<Map<String, Object>>();
		String delimiter = getStringInputDelimiter();
		try {
			String line = lineReader.readLine();
			while (line != null) {
				Map<String, Object> mapInput = readToMap(line, fields, delimiter);
				if (mapInput != null) {
					inputs.add(mapInput);
				}
				line = lineReader.readLine();
			}
			return inputs;
		} finally {
			lineReader.close();
		}
	}

	private Map<String, Object> readToMap(String line, List<Schema.Field> fields, String delimiter) {
		// Tokenizing with returnDelims set to true exposes consecutive delimiters, so empty
		// columns keep later values aligned with their fields.
		StringTokenizer tok = new StringTokenizer(line, delimiter, true);
		Map<String, Object> lineMap = new LinkedHashMap<String, Object>();
		int i = 0;
		// Every schema field starts as null, so a missing column later shows as a nil element; an
		// empty line gives all nulls.
		fields.forEach(f -> lineMap.put(f.name(), null));
		boolean isPrevDelimiter = true;
		while (tok.hasMoreTokens()) {
			Object columnValue = tok.nextToken();
			// A delimiter right after a value only ends that value. One at line start or after
			// another delimiter marks an empty column and skips a field. With fields a, b, c, the
			// line "x,,z" gives a=x, b=null, c=z, and ",y" gives a=null, b=y, c=null.
			if (delimiter.equals(columnValue)) {
				if (!isPrevDelimiter) {
					isPrevDelimiter = true;
					continue;
				}
				i++;
				continue;
			}
			if (i < fields.size()) {
				String columnName = fields.get(i++).name();
				lineMap.put(columnName, columnValue);
			}
			else {
				// Values beyond the last field end the line, so "1,2,3,4" with three fields drops
				// the 4.
				break;
			}
			isPrevDelimiter = false;
		}
		return lineMap;
	}

	private String getStringInputDelimiter() {
		char stringInputDelimiter = readerConfiguration.getStringInputDelimiter();
		return String.valueOf(stringInputDelimiter);
	}

	private void processMaps(Collection<?> collection, String recordName) throws IOException, SAXException {
		for (Object content : collection) {
			if (content instanceof Map<?, ?>) {
				processMap((Map<?, ?>) content, recordName);
			}
		}
	}

	/**
	 * Iterates in the map's own key order, which for maps built from text lines is the schema
	 * field order. Values other than null, scalars convertible to text, and nested maps are logged
	 * and dropped.
	 */
	protected void processMap(Map<?, ?> map, String recordName) throws IOException, SAXException {

		Set<?> columns = map.keySet();
		Iterator<?> it = columns.iterator();
		Object value;

		startElement(recordName);

		while (it.hasNext()) {
			Object column = it.next();
			String childName = "";
			if (column instanceof String) {
				childName = (String) column;
			}

			value = map.get(childName);

			if (value == null) {
				emitNilElement(childName);
			}
			else {
				value = convert(value);
				if (value instanceof String) {
					processCharacters(childName, value);
				} else if (value instanceof Map) {
					// A nested map becomes a nested element named by its key, recursing with the
					// same rules.
					processMap((Map<?, ?>) value, childName);
				}
				else {
					_log.warn("Unexpected type of value: " + value.getClass());
				}
			}
		}

		endElement(recordName);
	}

	private void processCharacters(String childName, Object value) throws SAXException {
		String strValue = (String) value;
		startElement(childName);
		// The whole value goes to the content handler in a single characters call.
		_contentHandler.characters(strValue.toCharArray(), 0,
				strValue.length());
		endElement(childName);
	}

	private static Object convert(Object value) {
		if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
			return value.toString();
		}
		else if (value instanceof Time) {
			return DateTimeUtils.fromTime((Time) value);
		}
		else if (value instanceof Date) {
			return DateTimeUtils.fromDate((Date) value);
		}
		else if (value instanceof Calendar) {
			return DateTimeUtils.fromCalendar((Calendar) value);
		}
		return value;
	}

}
