/*
 * Turns a stream of start and end events for records and primitives into flat output, either
 * delimited text or fixed-position text, with optional binary conversion, and sends every piece to
 * the output object. Each start runs, in order, array-padding bookkeeping, a one-time header,
 * column and offset spacing, and an initiator. Each end runs padding, then a terminator, plus a
 * newline for row records in delimited mode. Shared fields track whether a row has begun, whether
 * the header is out, the current column, the last terminator and the last primitive's length, so
 * that later steps can skip doubled separators and pad values to the schema size. Map and
 * dimension events write nothing.
 */
package org.talend.transform.io.flat;

import java.nio.ByteOrder;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.CommonDataFormats;
import org.talend.transform.runtime.common.CommonTypes;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DataFormatConverterBinary;
import org.talend.transform.runtime.common.DataFormatConverterDate;
import org.talend.transform.runtime.common.DateConverter;

public class FlatSaxWriter extends AbstractSaxWriter {

	private static final Logger _log = LoggerFactory.getLogger(FlatSaxWriter.class);

	/**
	 * Single space used for offsets, column positioning and padding.
	 */
	private static final String PAD_CHARACTER = " ";

	private final FlatConfiguration _config;
	private final FlatSaxWriterOutput _output;
	private final FlatSaxWriterHeader _headerWriter;
	private final FlatSaxWriterArrayPadding _arrayPaddingHelper;

	private final BinaryConverter _binaryConverter = new DataFormatConverterBinary();
	private final DateConverter _dateConverter = new DataFormatConverterDate();
	
	/**
	 * Set by the first delimited primitive of a row so that no delimiter precedes it; cleared
	 * whenever a newline ends the row.
	 */
	private boolean _rowStarted;
	private boolean _headerWritten;
	
	/**
	 * Characters written since the last string ending with the newline sequence; column
	 * positioning compares against it.
	 */
	private long _currentColumn;
	private long _startTime;

	/**
	 * Terminator of the last ended record or primitive; a following delimiter or newline equal to
	 * it is skipped, so terminator "," followed by delimiter "," writes only one comma.
	 */
	private String _lastTerminatorWritten;
	/**
	 * Length of the last primitive value, set by writePrimitive and consumed, then reset to zero,
	 * by the padding step.
	 */
	private int _lastPrimitiveSizeWritten;

	// -----------------------------------------------------------------------------------------------------------------

	public FlatSaxWriter(Schema schema, FlatSaxWriterOutput output, FlatConfiguration config) {
		super(schema, config);
		_output = output;
		_config = config;
		// Both helpers get this writer so they can call back into writeString and
		// writePadCharacter.
		_headerWriter = new FlatSaxWriterHeader(this);
		_arrayPaddingHelper = new FlatSaxWriterArrayPadding(this);
	}

	@Override
	public void startWriter() {
		if (_log.isDebugEnabled()) {
			_log.debug("Writing " + getRootSchema().getName() + " started");
		}
		_startTime = System.currentTimeMillis();
	}

	@Override
	public void startRecord(Schema schema, ParentInfo parentInfo) {
		// Bookkeeping runs before anything is written, so finished sibling arrays are padded at
		// their own position before this record's content.
		startArrayPaddingIfNeeded(parentInfo, getCurrentLocation());
		// On a record start the header is written only for a row record; primitives fall back to
		// the root schema instead.
		writeHeaderIfNeeded(schema);
		writeColumnIfNeeded(schema);
		writeOffsetIfNeeded(schema);
		writeInitiatorIfNeeded(schema);
		writeXmlAttributesIfNeeded(schema);
	}

	@Override
	public void endRecord(Schema schema, ParentInfo parentInfo) {
		endArrayPaddingIfNeeded(parentInfo, getCurrentLocation());
		writeTerminatorIfNeeded(schema);
		writeNewLineIfNeeded(schema);
	}

	@Override
	public void startPrimitive(Schema schema, ParentInfo parentInfo) {
		startArrayPaddingIfNeeded(parentInfo, getCurrentLocation());
		writeRootHeaderIfNeeded();
		writeDelimiterIfNeeded();
		writeColumnIfNeeded(schema);
		writeOffsetIfNeeded(schema);
		writeInitiatorIfNeeded(schema);
	}

	@Override
	public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
		writePrimitive(schema, chars, start, len);
	}

	@Override
	public void endPrimitive(Schema schema, ParentInfo parentInfo) {
		// Padding precedes the terminator so that the fill stays inside the field.
		writePrimitivePaddingIfNeeded(schema);
		endArrayPaddingIfNeeded(parentInfo, getCurrentLocation());
		writeTerminatorIfNeeded(schema);
	}

	@Override
	public void endWriter() {
		long endTime = System.currentTimeMillis();
		if (_log.isDebugEnabled()) {
			_log.debug("Writing " + getRootSchema().getName() + " end. Duration " + (endTime - _startTime) + "ms");
		}
		_output.close(this);
	}

	@Override
	public boolean acceptsOutOfOrderFields() {
		// Positions come from the order of the calls, so fields must arrive in schema order.
		return false;
	}

	@Override
	public boolean acceptsMapAsRoot() {
		return true;
	}

	// -----------------------------------------------------------------------------------------------------------------

		private void writePrimitive(Schema schema, char[] chars, int start, int len) {
		// Three paths: binary physical encoding converts with encode set, types needing conversion
		// are converted in text mode, and everything else is written as text, possibly trimmed.
		// Each path caps the length with checkLength and records it for the padding step.
		int actualLen = 0;
		if (_config.isBinaryPhysicalEncoding()) {
			chars = convert(schema, chars, start, len, true);
			actualLen = checkLength(schema, chars.length);
			writeBinary(chars, 0, actualLen);
		} else if (requiresConvert(schema)) {
			chars = convert(schema, chars, start, len, false);
			actualLen = checkLength(schema, chars.length);
			writeBinary(chars, 0, actualLen);
		} else { 
			actualLen = checkLength(schema, len);
			String s = trimTrailingSpacesIfNeeded(chars, start, actualLen);
			writeString(s);
		}
		_lastPrimitiveSizeWritten = actualLen;
	}
	
	/**
	 * Trims only in delimited mode without padding; "ab  " becomes "ab", and a value of spaces
	 * only becomes an empty string because the loop stops at i = 0.
	 */
	private String trimTrailingSpacesIfNeeded(char[] chars, int start, int len) {
		int actualLen = len;
		if (_config.isOutputAsDelimited() && !_config.isPadOutputAsDelimited()) {
			for (int i = len ; i > 0 && chars[start+i-1] == ' '; i--) {
				actualLen--;
			}
		}
		
		return new String(chars, start, actualLen);
	}

	/**
	 * Only positional, non-delimited output is limited: with max 5 and 8 characters, error 500 is
	 * signalled and 5 is returned, so only the first 5 are written. A max of -1 means no limit.
	 */
	private int checkLength(Schema schema, int len) {
		if (!_config.isOutputAsDelimited() && _config.isPositional()) {
			int maxSize = AvroSchemaUtils.getMaxLength(schema);
			if (maxSize > -1 && len > maxSize) {
				signalError(500, Messages.getMessage("FlatSaxWriter.MaxSizeExceeded", getCurrentLocation(),
						maxSize, len));
				return maxSize;
			}
			return len;
		}
		return len;
	}

	/**
	 * The first primitive of a row only marks the row as started; later ones write the delimiter
	 * unless it equals the last terminator, and clearing that terminator makes the skip apply
	 * once.
	 */
	protected void writeDelimiterIfNeeded() {
		if (!_config.isOutputAsDelimited()) {
			return;
		}
		if (!_rowStarted) {
			_rowStarted = true;
			return;
		}
		String sep = _config.getOutputDelimiterToUse();
		if (sep != null && !sep.equals(_lastTerminatorWritten)) {
			writeSeparator(sep);
			_lastTerminatorWritten = null;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------

	protected void writeDelimiter() {
		String sep = _config.getOutputDelimiterToUse();
		writeSeparator(sep);
	}

	private void writeNewLineIfNeeded(Schema schema) {
		// Only row records in delimited mode end with a newline.
		if (!AvroSchemaUtils.isRow(schema) || !_config.isOutputAsDelimited()) {
			return;
		}

		String newLine = _config.getNewLineToUse();
		if (newLine != null && !newLine.equals(_lastTerminatorWritten)) {
			writeNewLine(newLine);
			_lastTerminatorWritten = null;
		}
		// Reset even when the newline was skipped because the terminator already supplied it.
		_rowStarted = false;
	}

	private void writeNewLine(String newLine) {
		writeSeparator(newLine);
		_rowStarted = false;
	}
	
	protected void writeNewLine() {
		writeNewLine(_config.getNewLineToUse());
	}

	// -----------------------------------------------------------------------------------------------------------------
	
	private void writeInitiatorIfNeeded(Schema schema) {
		// Returns without writing when the include-initiator property is true; when the property
		// is absent it counts as false and the initiator is written, and writeSeparator ignores a
		// null initiator.
		if (isIncludeInitiator(schema)) {
				return;
		}
		
		writeSeparator(getInitiatorToUse(schema));
	}

	private void writeTerminatorIfNeeded(Schema schema) {
		// Stored before the include check, so the delimiter and newline checks see the terminator
		// even when it is not written here.
		_lastTerminatorWritten = getTerminatorToUse(schema);

		if (isIncludeTerminator(schema)) {
			return;
		}

		writeSeparator(_lastTerminatorWritten);
	}
	
	// -----------------------------------------------------------------------------------------------------------------

	private String getInitiatorToUse(Schema schema) {
		return decodeInitTerm(getInitiator(schema));
	}
	
	private String getInitiator(Schema schema) {
		return schema.getProp("talend.flat.initiator");
	}

	private boolean isIncludeInitiator(Schema schema) {
		String includeInitiatorStr = schema.getProp("talend.flat.include.initiator");
		return includeInitiatorStr != null ? Boolean.parseBoolean(includeInitiatorStr) : false;
	}

	private String getTerminatorToUse(Schema schema) {
		return decodeInitTerm(getTerminator(schema));
	}

	private String getTerminator(Schema schema) {
		return schema.getProp("talend.flat.terminator");
	}

	private boolean isIncludeTerminator(Schema schema) {
		String includeTerminatorStr = schema.getProp("talend.flat.include.terminator");
		return includeTerminatorStr != null ? Boolean.parseBoolean(includeTerminatorStr) : false;
	}
	
	/**
	 * Null passes through, which means "nothing to write"; other values are unescaped with the
	 * configured newline sequence.
	 */
	private String decodeInitTerm(String initOrTerm) {
		if (initOrTerm == null) {
			return null;
		}
		return StringEscapeUtils.unescapeInitTermForWrite(initOrTerm, _config.getNewLineToUse());
	}

	// -----------------------------------------------------------------------------------------------------------------
	
	private void writeOffsetIfNeeded(Schema schema) {
		// The offset property is re-read on every iteration; an offset of 3 writes three spaces.
		for (int i = 0; i < getOffsetToUse(schema); i++) {
			writeString(PAD_CHARACTER);
		}
	}

	/**
	 * Target column c is counted from 1: if the output is already at or past it, a newline is
	 * written first (which resets the column to 0 through writeString), then spaces are added
	 * until the column is c - 1, so c = 5 from column 0 writes 4 spaces. An absent property gives
	 * -1 and no positioning.
	 */
	private void writeColumnIfNeeded(Schema schema) {
		int c = getColumnToUse(schema);
		if (c < 0) {
			return;
		}
		
		if (c <= _currentColumn) {
			writeNewLine();
		}

		while (c > _currentColumn + 1) {
			writeString(PAD_CHARACTER);
		}
	}

	private int getOffsetToUse(Schema schema) {
		String offsetStr = schema.getProp("talend.flat.offset");
		// A non-numeric property throws NumberFormatException from Integer.parseInt.
		return offsetStr == null ? 0 : Integer.parseInt(offsetStr);
	}

	private int getColumnToUse(Schema schema) {
		String offsetStr = schema.getProp("talend.flat.column");
		return offsetStr == null ? -1 : Integer.parseInt(offsetStr);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private void writeHeaderIfNeeded(Schema schema) {
		// Header is written at most once per writer because writeHeader sets _headerWritten.
		if (!_config.isOutputDelimitedHeader() || _headerWritten) {
			return;
		}
		if (AvroSchemaUtils.isRow(schema)) {
			writeHeader(schema);
		}
	}

	/**
	 * Lets output whose first event is a primitive still get a header, built from the root schema.
	 */
	private void writeRootHeaderIfNeeded() {
		if (!_config.isOutputDelimitedHeader() || _headerWritten) {
			return;
		}
		writeHeader(getRootSchema());
	}

	private void writeHeader(Schema schema) {
		_headerWriter.writeHeader(schema);
		_headerWritten = true;
	}

	// -----------------------------------------------------------------------------------------------------------------

	private void writePrimitivePaddingIfNeeded(Schema schema) {
		// In delimited mode, padding happens only when delimited padding is switched on.
		if (_config.isOutputAsDelimited() && !_config.isPadOutputAsDelimited()) {
			return;
		}
		
		int minSize = AvroSchemaUtils.getMinLength(schema);
		int maxSize = AvroSchemaUtils.getMaxLength(schema);

		// Positional output pads to the maximum length, otherwise to the minimum; with max 10 and
		// 4 characters written, six pad characters follow.
		int size = _config.isPositional() ? maxSize : minSize;

		while (_lastPrimitiveSizeWritten < size) {
			writePadCharacter();
			_lastPrimitiveSizeWritten++;
		}
		// Reset so that the next primitive starts counting from zero.
		_lastPrimitiveSizeWritten = 0;
	}
	
	// -----------------------------------------------------------------------------------------------------------------

	private void startArrayPaddingIfNeeded(ParentInfo parentInfo, String currentLocation) {
		// Array padding runs only when occurs padding is configured.
		if (_config.isPadOccurs()) {
			_arrayPaddingHelper.startArrayPaddingIfNeeded(parentInfo, currentLocation);
		}
	}

	private void endArrayPaddingIfNeeded(ParentInfo parentInfo, String currentLocation) {
		if (_config.isPadOccurs()) {
			_arrayPaddingHelper.endArrayPaddingIfNeeded(parentInfo, currentLocation);
		}
	}
	
	protected void writePadCharacter() {
		writeString(PAD_CHARACTER);
	}

	// -----------------------------------------------------------------------------------------------------------------

	private void writeXmlAttributesIfNeeded(Schema schema) {
		// Attribute values go through writePrimitive directly, so they get no delimiter, padding
		// or terminator of their own.
		if (getXmlAttributes().size() == 0) {
			return;
		}
		Schema attrsSchema = getAttributesSchema(schema);
		if (attrsSchema == null) {
			return;
		}
		// Attributes with no matching field in the schema are skipped; output order follows the
		// attribute map's iteration order.
		getXmlAttributes().forEach((k,v) -> {
			Field attr = attrsSchema.getField(k);
			if (attr != null) {
				writePrimitive(attr.schema(), v.toCharArray(), 0, v.length());
			}
		});
	}

	/**
	 * Uses the schema itself if it is marked as XML attributes, else its "Attributes" field if
	 * that field is marked, else null.
	 */
	private Schema getAttributesSchema(Schema schema) {
		if (AvroSchemaUtils.isXmlAttribute(schema)) {
			return schema;
		}
		Field attrsField = schema.getField("Attributes");
		if (attrsField != null && AvroSchemaUtils.isXmlAttribute(attrsField)) {
			return attrsField.schema();
		}
		return null;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private char[] convert(Schema schema, char[] chars, int start, int len, boolean encode) {
		int minSize = AvroSchemaUtils.getMinLength(schema);
		int maxSize = AvroSchemaUtils.getMaxLength(schema);
		int scale = AvroSchemaUtils.getDecimalScale(schema);
		int dataType = CommonTypes.toDataType(schema);
		int dataFormat = CommonDataFormats.toDataFormat(schema);

		try {
			int outlen = -1;
			char[] outChars = null;
			// The listed date and time types use the lenient date converter, and a
			// ConversionException there falls back to the raw input. Every other type goes to the
			// binary converter, which receives the byte order as a flag together with the negation
			// of encode and of the decimal-encoding setting.
			switch (dataType) {
			// date and time types
			case 23:
			case 30:
			case 31:
			case 32:
				try {
					outlen = _dateConverter.convertLenient(false, chars, start, len, 
							minSize, maxSize, dataType, dataFormat, getCurrentLocation(), _config.getEncodingOrDefault());
					outChars = _dateConverter.getOutputBuffer();
				} catch (ConversionException e) {
					outlen = -1;
				}
				break;
			default:
				outlen = _binaryConverter.convert(false, chars, start, len, 
						minSize, dataType, dataFormat, getCurrentLocation(), _config.getEncodingOrDefault(), 
						_config.getByteOrder() == ByteOrder.BIG_ENDIAN, !encode,
						!_config.isBinaryEncodeDecimals(), scale);
				outChars = _binaryConverter.getOutputBuffer();
				break;
			}

			// -1 means no converted output, so a copy of the input range is returned instead.
			if (outlen == -1) {
				char[] result = new char[len];
				System.arraycopy(chars, start, result, 0, len);
				return result;
			}
			// Only the first outlen characters of the converter's buffer are copied into a new
			// array of that size.
			char[] result = new char[outlen];
			System.arraycopy(outChars, 0, result, 0, outlen);
			return result;
		} catch (ConversionException e) {
			// Binary converter failures are wrapped in SaxWriterException together with the
			// converter's message.
			throw new SaxWriterException(Messages.getMessage("FlatSaxWriter.UnableToConvertToBinary", e.getMessage()), this, e);
		}
	}

	private boolean requiresConvert(Schema schema) {
		int dataType = CommonTypes.toDataType(schema);
		// Some listed data types always need conversion, type 22 needs it only when decimals are
		// binary-encoded, and two listed data formats need it too.
		switch (dataType) {
		case 3:
		case 30:
		case 31:
		case 32:
			return true;
		}
		
		if (dataType == 22 && _config.isBinaryEncodeDecimals()) {
			return true;
		}

		Integer dataFormat = CommonDataFormats.toDataFormat(schema);
		if (dataFormat != null) {
			switch (dataFormat) {
			case 213:
				return true;
			case 212:
				return true;
			}
		}

		return false;
	}

	// -----------------------------------------------------------------------------------------------------------------

	private void writeSeparator(String s) {
		// A null separator, such as an absent initiator or terminator, writes nothing.
		if (s != null) {
			writeString(s);
		}
	}
	
	public void writeString(String outString) {
		_output.writeString(outString, _config, this);
		// The column resets to 0 when the string ends with the newline sequence and otherwise
		// advances by the string's length.
		if (outString.endsWith(_config.getNewLineToUse())) {
			_currentColumn = 0;
		} else {
			_currentColumn += outString.length();
		}
	}

	public void writeBinary(char[] chars, int start, int len) {
		_output.writeBinary(chars, start, len, _config, this);
		// Binary output advances the column by the number of characters passed.
		_currentColumn += len;
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void startMap(Schema schema, ParentInfo parentInfo) {
		// ignore
	}

	@Override
	public void endMap(Schema schema, ParentInfo parentInfo) {
		// ignore
	}

	@Override
	public void startDimension(Schema schema, ParentInfo parentInfo) {
		// ignore
	}
	
	@Override
	public void endDimension(Schema schema, ParentInfo parentInfo) {
		// ignore
	}

	// -----------------------------------------------------------------------------------------------------------------

	public FlatConfiguration getConfig() {
		return _config;
	}

}
