package org.talend.transform.io.cobol;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaCobolUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.utils.BinUtils;
import org.talend.transform.io.AbstractExprSaxReader;
import org.talend.transform.io.ExprReaderContext;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.expr.ReaderExprException;
import org.talend.transform.schema.SchemaCobolConstants.CobolDecimalType;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX reader for COBOL inputs. Interprets input COBOL records according to the provided Avro schema and configuration
 * and provides a SAX representation of the parsed fields.The representation is an XML style one.
 * 
 * The reader interprets the COBOL data according to the provided Avro schema as it is able to recognize COBOL primitive
 * types from the Avro primitive type and their associated properties.
 * 
 * Warnings are notified to the SaxReader ErrorHandler when one is available.
 * 
 * It will throw SAX exceptions for other errors.
 */
public class CobolSaxReader extends AbstractExprSaxReader implements Locator, ExprReaderContext {
	private static final Logger _log = LoggerFactory.getLogger(CobolSaxReader.class);

	private final Schema _avroSchema;
	private final CobolConfiguration _config;
	private ContentHandlerEventsProducer _eventsProducer;
	private BytesStream _inputBytesStream;
	private final String _rowRecordName;
	private CobolSaxReaderContext _context;

	/**
	 * Builds a SaxReader to parse fileContent via the given Avro schema using the given configuration.
	 * 
	 * @param avroSchema expected schema of the file content
	 * @param config configuration options
	 */
	public CobolSaxReader(Schema avroSchema, CobolConfiguration config) {
		super(avroSchema, config);
		_avroSchema = avroSchema;
		_rowRecordName = getRowRecordName(avroSchema);
		_config = config;
	}

	private String getRowRecordName(Schema avroSchema) {
		// When the top schema only wraps one array of records, each element of that array is the
		// row record. Otherwise the top record itself is the row.
		if (avroSchema.getFields().size() == 1 && AvroSchemaUtils.isRecordArray(avroSchema.getFields().get(0).schema())) {
			return AvroSchemaUtils.getInnerSchema(_avroSchema.getFields().get(0).schema()).getFullName();
		}
		return avroSchema.getFullName();
	}

	@Override
	public void parse(Source inputSource) throws IOException, SAXException {
		_log.debug("Parsing " + _avroSchema.getName() + " started");
		long startTime = System.currentTimeMillis();
		_eventsProducer = new ContentHandlerEventsProducer(this);
		_inputBytesStream = BytesStreamFactory.create(_config, inputSource);
		startDocument();
		parse(_inputBytesStream, _eventsProducer);
		_inputBytesStream.close();
		endDocument();
		long endTime = System.currentTimeMillis();
		_log.debug("Parsing " + _avroSchema.getName() + " ended. Duration " + (endTime - startTime) + "ms");
	}

	/**
	 * Reads fileContent of the given CobolRecord according to the given Avro schema. The result is a SAX representation
	 * of the COBOL records that is sent to the content handler
	 * 
	 * @param reader input to read
	 * @param contentHandlerEventsProducer receiver for the reader result
	 * @throws SAXException when a unrecoverable error occurs
	 */
	private void parse(BytesStream reader, EventsProducer contentHandlerEventsProducer) throws SAXException {
		// Only a RECORD schema can act as the root. This is checked before any events are
		// produced.
		if (_avroSchema == null || _avroSchema.getType() != Schema.Type.RECORD) {
			throw new SAXException(Messages.getMessage("CobolSaxReader.InvalidAvroSchema"));
		}
		_context = new CobolSaxReaderContext(reader, contentHandlerEventsProducer, this);
		String recordSaxName = AvroSchemaUtils.getOriginalName(_avroSchema);
		// Each pass parses one root record, and the loop runs until the stream reports EOF.
		while (!reader.isEof()) {
			_context.startRootLocation(_avroSchema);
			evaluateUtilExpression(_context, _context.getAvroLocation(), _avroSchema);
			parseRecord(recordSaxName, _avroSchema, _context);
			_context.endRootLocation();
		}
	}

	private void parseRecord(String recordSaxName, Schema schema, CobolSaxReaderContext context) throws SAXException {
		context.startRecord(recordSaxName);
		try {
			for (Field childField : schema.getFields()) {
				context.startFieldLocation(childField);
				try {
					parseField(childField, childField.schema(), context);
				} finally {
					context.endFieldLocation();
				}
				// When input ends partway through a record, the remaining fields are not
				// attempted.
				if (context.isEof()) {
					return; // Finished parsing input
				}
			}
		} catch (EORException e) {
			// Jump out of the record
			if (!schema.getFullName().equals(_rowRecordName)) {
				// Rethrow up to row record
				throw e;
			}
		} catch (EOFException e) {
			// With early end of file accepted, a truncated final record ends quietly. The finally
			// block still closes the record element.
			if (!_config.isInputAcceptEarlyEndOfFile()) {
				// Rethrow up to row record
				throw e;
			}
		} finally {
			// This runs on every exit path, so start and end record events always stay balanced.
			context.endRecord(recordSaxName);
		}
	}

	private void parseArray(Field field, Schema schema, CobolSaxReaderContext context) throws SAXException {
		int occurs = getArrayOccurs(schema, context);
		// A negative occurs count means the array has no bound, and elements are read until EOF.
		if (occurs < 0) {
			while (!context.isEof()) {
				parseField(field, schema.getElementType(), context);
			}
			return;
		}
		// Process a fixed number of array elements
		for (int i = 0; i < occurs; i++) {
			parseField(field, schema.getElementType(), context);
			// A fixed-count array stops early at EOF and does not fail on the missing elements.
			if (context.isEof()) {
				break;
			}
		}
	}

	private void parseField(Field field, Schema schema, CobolSaxReaderContext context) throws SAXException {
		evaluateUtilExpression(context, context.getAvroLocation(), schema);
		switch (schema.getType()) {
		case RECORD:
			parseRecord(field, schema, context);
			break;
		case ENUM:
		case FIXED:
		case STRING:
		case BYTES:
		case INT:
		case LONG:
		case FLOAT:
		case DOUBLE:
		case BOOLEAN:
			// primitive
			parsePrimitive(field, schema, context);
			break;
		case ARRAY:
			parseArray(field, schema, context);
			break;
		case UNION:
			parseUnion(field, schema, context);
			break;
		case MAP:
		default:
			throw readException("CobolSaxReader.UnsupportedAvroType", context.getCobolLocation(), schema.toString());
		}
	}

	private void parseRecord(Field field, Schema schema, CobolSaxReaderContext context) throws SAXException {
		if (!evaluateIsPresentExpression(context, context.getAvroLocation(), schema)) {
			return;
		}
		// A type wrapper record emits no element of its own, and its inner schema is parsed in its
		// place.
		if (AvroSchemaUtils.isTypeWrapper(schema)) {
			parseField(field, AvroSchemaUtils.getInnerSchema(schema), context);
			return;
		}
		// just parse the record
		String recordSaxName = getFieldSaxName(field, schema);
		parseRecord(recordSaxName, schema, context);
	}

	private void parseUnion(Field field, Schema schema, CobolSaxReaderContext context) throws SAXException {
		// Check if not a COBOL choice
		if (schema.getTypes().size() == 1) {
			parseField(field, schema.getTypes().get(0), context);
			return;
		}

		// Optional unions are resolved before the expression and default strategies.
		if (AvroSchemaUtils.isOptional(schema)) {
			Schema optionalSchema = AvroSchemaUtils.getOptionalSchema(schema);

			// evaluate loop count expression for the inner schema
			Integer loopCount = evalLoopCountExpression(optionalSchema, context);

			// if the loop count exists, check that it is different from 0
			if (loopCount == null || loopCount > 0) {
				parseField(field, optionalSchema, context);
			}
			return;
		}

		// Expression strategy test
		if (parseUnionExpressionStrategy(field, schema, context)) {
			return;
		}
		// Default strategy
		if (parseUnionDefaultStrategy(field, schema, context)) {
			return;
		}
		// Fails
		throw readException("CobolSaxReader.UnresolvedChoice", context.getCobolLocation(), schema.toString());
	}

	private boolean parseUnionExpressionStrategy(Field field, Schema schema, CobolSaxReaderContext context)
	        throws SAXException {
		String choiceLocation = context.getCobolLocation();
		if (_log.isDebugEnabled()) {
			_log.debug("Resolving choice " + choiceLocation + " with expression strategy");
		}
		int i = 0;
		for (Schema altschema : schema.getTypes()) {
			String isPresentExpr = getIsPresentExpression(altschema);
			if (isPresentExpr != null) {
				// Parse choice to evaluate is present expression on its
				// evaluation location
				try {
					// The is-present expression is evaluated at the alternative's own location.
					// The finally block always pops that location, even when evaluation throws.
					context.startAlternativeLocation(altschema, i);
					if (_log.isDebugEnabled()) {
						_log.debug("Expression found: " + isPresentExpr);
					}
					if (evaluateAsBoolean(context, context.getAvroLocation(), isPresentExpr, ExpressionProperty.IS_PRESENT)) {
						_log.debug("Found an alternative that matches!");
						// Current alternative matches - parse normally
						parseField(field, altschema, context);
						return true;
					}
				} finally {
					context.endAlternativeLocation();
				}
			}
			i++;
		}
		return false;
	}

	private boolean parseUnionDefaultStrategy(Field field, Schema schema, CobolSaxReaderContext context)
	        throws SAXException {
		String choiceCobolLocation = context.getCobolLocation();
		if (_log.isDebugEnabled()) {
			_log.debug("Resolving choice " + choiceCobolLocation + " with default strategy");
		}
		// Create a scratch context for alternative test
		CobolSaxReaderContext probeContext = new CobolSaxReaderContext(context, this);
		List<Schema> altSchemas = schema.getTypes();
		for (int i = 0; i < altSchemas.size(); i++) {
			Schema altschema = altSchemas.get(i);
			String isPresentExpr = getIsPresentExpression(altschema);
			// Skip alternative with expression unless applying to all
			// alternatives
			if (isPresentExpr == null || _config.isInputApplyDefaultChoiceStrategyToAllAlternatives()) {
				try {
					parseAlternative(field, altschema, i, probeContext);
					probeContext.commit(this);
					return true;
				} catch (Exception e) {
					if (_log.isDebugEnabled()) {
						_log.debug("Alternative " + context.getCobolLocation() + " failed with exception " + e.getMessage());
					}
					// Only the context used for probing is rolled back. The caller's context stays
					// unchanged until commit copies a successful probe into it. After the last
					// alternative no reset is done, and false is returned.
					if (i < altSchemas.size() - 1) {
						// Rollback to initial position and try next
						// alternative
						probeContext.reset();
					}
				}
			}
		}
		return false;
	}

	private void parseAlternative(Field field, Schema schema, int alternativeIndex, CobolSaxReaderContext context)
	        throws SAXException {
		context.startAlternativeLocation(schema, alternativeIndex);
		if (_log.isDebugEnabled()) {
			_log.debug("Trying alternative " + context.getCobolLocation());
		}
		parseField(field, schema, context);
		if (_log.isDebugEnabled()) {
			_log.debug("Alternative " + context.getCobolLocation() + " matches");
		}
		context.endAlternativeLocation();
	}

	/**
	 * Process one single Avro primitive field. Reads the field bytes, converts to string and characters() to the
	 * content handler.
	 */
	private void parsePrimitive(Field field, Schema schema, CobolSaxReaderContext context) throws SAXException {
		if (!evaluateIsPresentExpression(context, context.getAvroLocation(), schema)) {
			return;
		}
		String fieldSaxName = getFieldSaxName(field, schema);
		byte[] dat = readPrimitive(field, schema, context);
		if (dat == null) {
			return;
		}

		long offset = context.getSourceReader().getOffset();
		// This is the start of the element, start record to header if some
		// records have not yet started
		context.drainRecordStartQueue(offset);

		// Send a start event for element fieldSax name
		context.getEventsProducer().startElement(fieldSaxName, offset);

		// Convert bytes to a properly typed value
		Object primitiveValue = convertPrimitive(dat, field, schema, context);

		// The typed value is kept so that later expressions, such as loop counts or is-present
		// tests, can refer to it.
		if (AvroSchemaUtils.isExpressionOperandLocation(schema)) {
			context.storeOperandValue(primitiveValue);
		}

		// Convert to a formatted String to output to SAX stream
		String saxValue = (primitiveValue == null) ? "" : formatSaxString(primitiveValue, schema);
		// This is a characters() of the actual element content
		context.getEventsProducer().characters(fieldSaxName, saxValue);

		// Send end event for element and child
		offset = context.getSourceReader().getBytesRead();
		context.getEventsProducer().endElement(fieldSaxName, offset);
	}

	private Object convertPrimitive(byte[] dat, Field field, Schema schema, CobolSaxReaderContext context)
	        throws SAXException {
		Object value = null;
		// Reset error message from previous read
		context.setConvertErrorMsg(null);
		if (AvroSchemaUtils.isDecimal(schema)) {
			value = convertDecimal(dat, schema, context);
		} else if (AvroSchemaCobolUtils.isCobolBinary(schema)) {
			value = convertBinary(dat, schema, context);
		} else if (AvroSchemaUtils.isFloat(schema)) {
			value = convertFloat(dat, context);
		} else if (AvroSchemaUtils.isDouble(schema)) {
			value = convertDouble(dat, context);
		} else if (AvroSchemaUtils.isFixed(schema)) {
			value = convertFixed(dat, context);
		} else {
			value = convertString(dat, context);
		}
		// Converters report failures through the context instead of throwing. The raw bytes are
		// included in hex to help diagnosis.
		if (context.getConvertErrorMsg() != null) {
			throw readException("CobolSaxReader.FieldConversionError", context.getCobolLocation(),
			        context.getConvertErrorMsg(), BinUtils.printHexBinary(dat), schema.toString());
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Converting field " + field + " to " + value);
		}
		return value;
	}

	private BigDecimal convertDecimal(byte[] decb, Schema schema, CobolSaxReaderContext context) {
		// All decimals are stored as unscaled decimals - apply scale here
		final int scale = AvroSchemaUtils.getDecimalScale(schema);
		BigDecimal value;
		switch (AvroSchemaCobolUtils.getCobolDecimalType(schema)) {
		case ZONED:
			value = context.getConverter().getZonedDec().asBigDecimal(decb, 0, decb.length, scale);
			break;
		case PACKED:
			value = context.getConverter().getPackedDec().asBigDecimal(decb, 0, decb.length, scale);
			break;
		case DISPLAY:
		default:
			value = context.getConverter().getDisplayDec().asBigDecimal(decb, 0, decb.length, scale);
		}
		return value;
	}

	private String formatSaxString(Object value, Schema schema) {
		if (value instanceof BigDecimal) {
			// Specific processing for decimal fields to add leading zeroes
			return formatDecimalSaxString((BigDecimal) value, schema);
		} else {
			return value.toString();
		}
	}

	private String formatDecimalSaxString(BigDecimal dec, Schema schema) {
		if (_config.isPadDecimalsOnReadWithLeadingZeroes()
		        && AvroSchemaCobolUtils.getCobolDecimalType(schema) != CobolDecimalType.PACKED) {
			return padWithLeadingZeroes(dec, AvroSchemaUtils.getDecimalPrecision(schema));
		}
		return dec.toPlainString();
	}

	/**
	 * Pads a decimal with leading zero to the given precision.
	 * 
	 * The provided dec is processed as a plain string and the number of leading zero is precision minus the length of
	 * the string (without any optional decimal separator).
	 */
	protected static String padWithLeadingZeroes(BigDecimal dec, int precision) {
		String str = dec.toPlainString();
		// Negative values are returned unpadded, so the '-' sign never has zeroes placed in front
		// of it.
		if (dec.signum() == -1) {
			// Not padded for negative input
			return str;
		}
		// This counts digits only: a positive scale adds one '.' to the string, so that character
		// is left out. For example, 12.34 with precision 6 gives "12.34", which holds 4 digits, so
		// pos is 2 and the result is "0012.34".
		int pos = precision - (str.length() - ((dec.scale() > 0) ? 1 : 0));
		// When the value already has precision digits or more, it is returned as it is and never
		// truncated.
		if (pos <= 0) {
			return str;
		}
		// This prints the integer 0 with pos-width zero padding, which gives exactly pos '0'
		// characters in front of str.
		return String.format("%0" + pos + "d%s", 0, str);

	}

	private Object convertBinary(byte[] binb, Schema schema, CobolSaxReaderContext context) {
		if (schema.getType() == Type.INT) {
			return Integer.valueOf(context.getConverter().getBinaryInt().asInt(binb, 0, binb.length));
		} else {
			// Long by default
			return Long.valueOf(context.getConverter().getBinaryInt().asLong(binb, 0, binb.length));
		}
	}

	private String convertString(byte[] strb, CobolSaxReaderContext context) {
		return context.getConverter().getString().asString(strb, 0, strb.length);
	}

	private Object convertFixed(byte[] dat, CobolSaxReaderContext context) {
		return context.getConverter().getBytes().asBase64(dat);
	}

	private float convertFloat(byte[] flb, CobolSaxReaderContext context) {
		return context.getConverter().getFloat().asFloat(flb, 0, flb.length);
	}

	private double convertDouble(byte[] flb, CobolSaxReaderContext context) {
		return context.getConverter().getFloat().asDouble(flb, 0, flb.length);
	}

	private byte[] readPrimitive(Field field, Schema schema, CobolSaxReaderContext context) throws SAXException {
		try {
			int len = getCobolSize(field, schema, context);
			if (_log.isDebugEnabled()) {
				_log.debug("Reading field " + context.getCobolLocation() + ", size=" + len + ", at offset "
				        + getFormattedContextBytesRead(context));
			}
			// Remember the first primitive field of the record
			if (context.getFirstPrimitiveField() == null) {
				context.setFirstPrimitiveField(field);
			}
			// Raise EORException at end of record
			// (except for first primitive field)
			if (field != context.getFirstPrimitiveField() && context.getSourceReader().isEor()) {
				throw new EORException();
			}
			byte buf[] = new byte[len];
			int read = context.getSourceReader().read(buf, 0, len);
			if (read >= len) {
				return buf;
			}
			// Partial read (except nothing read with pos=0)
			if (read > 0 || field.pos() > 0) {
				// Running out of bytes in the middle of a field is an error. parseRecord may
				// absorb it when early end of file is accepted.
				if (context.getSourceReader().isEof()) {
					// Reached EOF before the end of the field
					throw new EOFException("CobolSaxReader.PrematureFieldEOF", context.getCobolLocation(),
					        Integer.toString(len), Integer.toString(read));
				}
				return buf;
			}
			return null;
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private int getArrayOccurs(Schema schema, CobolSaxReaderContext context) throws SAXParseException {
		int occurs = AvroSchemaUtils.getMaxOccurs(schema);
		// Evaluate expression if present. Returns null otherwise
		Integer loopCount = evalLoopCountExpression(schema, context);
		if (loopCount != null) {
			occurs = loopCount.intValue();
		}
		// A threshold of zero or less turns off the check on large occurs counts. A loop-count
		// expression result is checked the same way as the schema maximum.
		if (_config.getLargeOccursErrorThreshold() > 0) {
			if (occurs > _config.getLargeOccursErrorThreshold()) {
				String maxOccursStr = Integer.toString(_config.getLargeOccursErrorThreshold());
				throw readException("CobolSaxReader.LargeOccurs", context.getCobolLocation(), Integer.toString(occurs),
				        maxOccursStr);
			}
		}
		return occurs;
	}

	private Integer evalLoopCountExpression(Schema schema, CobolSaxReaderContext context) throws SAXParseException {
		return evalLoopCountExpression(getLoopCountExpression(schema), context);
	}

	private Integer evalLoopCountExpression(String setLoopCountExpr, CobolSaxReaderContext context)
	        throws SAXParseException {
		Integer loopCount = null;
		if (setLoopCountExpr != null) {
			try {
				loopCount = evaluateAsInteger(context, context.getAvroLocation(), setLoopCountExpr,
				        ExpressionProperty.LOOP_COUNT);
			} catch (ReaderExprException e) {
				throw readException("CobolSaxReader.InvalidLoopCountExprValue", context.getCobolLocation(),
				        setLoopCountExpr);
			}
			// A null result means the expression parsed but could not be evaluated, and that is
			// reported as a separate error.
			if (loopCount == null) {
				// Report that expression could be parsed but not evaluated
				throw readException("CobolSaxReader.InvalidLoopCountExpr", context.getCobolLocation(), setLoopCountExpr);
			}
		}
		return loopCount;
	}

	private String getLoopCountExpression(Schema schema) {
		return AvroSchemaUtils.getExpressionProperty(schema, ExpressionProperty.LOOP_COUNT);
	}

	private int getCobolSize(Field field, Schema schema, CobolSaxReaderContext context) throws SAXException {
		int size = AvroSchemaCobolUtils.getCobolSize(schema);
		// Every primitive needs a positive COBOL size, because its length is taken only from the
		// schema.
		if (size <= 0) {
			throw readException("CobolSaxReader.PrimitiveFieldWithoutSize", context.getCobolLocation(),
			        "talend.min.len", schema.toString());
		}
		return size;
	}

	private String getFieldSaxName(Field field, Schema schema) {
		// An invisible field is a wrapper with no name of its own, so the element takes the type's
		// original name.
		if (AvroSchemaUtils.isInvisible(field)) {
			// Invisible is a virtual wrapper with no field SAX name (use type name)
			return AvroSchemaUtils.getOriginalName(schema);
		} else {
			return AvroSchemaUtils.getOriginalName(field);
		}
	}

	/**
	 * Notifies the given warning to the ErrorHandler. Does nothing when no ErrorHandler is defined.
	 * 
	 * @param warning the warning to notify
	 */
	public void notifyWarning(CobolSaxReaderWarning warning) {
		ErrorHandler eh = getErrorHandler();
		// Without an error handler, warnings are dropped silently.
		if (eh == null) {
			return;
		}
		try {
			SaxReaderException sre = readException(warning.getMsgId(), warning.getCobolLocation(), warning.getArgs());
			eh.warning(new SaxParseReaderException(sre));
		} catch (SAXException e) {
			// The error handler rejected the warning - bail out
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the current byte offset in the COBOL file.
	 * 
	 * @return the current offset, 0 before parsing started
	 */
	public long getLongOffset() {
		// The offset is 0 until parse has created the events producer.
		return (_eventsProducer == null) ? 0 : _eventsProducer.getOffset();
	}

	/*
	 * Methods to implement org.xml.sax.Locator
	 */

	@Override
	public String getPublicId() {
		return (_inputBytesStream == null) ? null : _inputBytesStream.getPublicId();
	}

	@Override
	public String getSystemId() {
		return (_inputBytesStream == null) ? null : _inputBytesStream.getSystemId();
	}

	@Override
	public int getColumnNumber() {
		// The long byte offset is split across the two int Locator fields: the column is the
		// offset modulo Integer.MAX_VALUE. For example, offset 10 gives column 10 on line 1.
		return (int) (getLongOffset() % Integer.MAX_VALUE);
	}

	@Override
	public int getLineNumber() {
		// The line number counts completed Integer.MAX_VALUE spans and starts at 1.
		return (int) (getLongOffset() / Integer.MAX_VALUE) + 1;
	}

	protected String getFormattedContextOffset(CobolSaxReaderContext context) {
		return getFormattedLong(context.getSourceReader().getOffset());
	}

	protected String getFormattedContextBytesRead(CobolSaxReaderContext context) {
		return getFormattedLong(context.getSourceReader().getBytesRead());
	}

	protected String getFormattedLong(long l) {
		return String.format("%d (0x%X)", l, l);
	}

	protected String getFormattedOffet() {
		return getFormattedLong(getLongOffset());
	}

	public CobolConfiguration getConfig() {
		return _config;
	}

	protected CobolSaxReaderException readException(String msgId, String cobolLocation, String... args) {
		return new CobolSaxReaderException(msgId, this, cobolLocation, args);
	}

	protected CobolSaxReaderException readException(String msgId, String cobolLocation, Exception e, String... args) {
		return new CobolSaxReaderException(msgId, this, e, cobolLocation, args);
	}

	@Override
	public Map<String, Object> getOperandValues() {
		return (_context == null) ? null : _context.getOperandValues();
	}

	@Override
	public Map<String, Object> getOperandOffsets() {
		return (_context == null) ? null : _context.getOperandOffsets();
	}

	/**
	 * This is unchecked so it can pass through the SAXException-declaring parse methods up to the
	 * row record.
	 */
	class EORException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * This is an inner class, so each instance is tied to the reader that raised it.
	 */
	class EOFException extends CobolSaxReaderException {
		private static final long serialVersionUID = 1L;

		public EOFException(String msgId, String cobolLocation, String... args) {
			super(msgId, CobolSaxReader.this, cobolLocation, args);
		}
	}

}
