package org.talend.transform.io.flat;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.NewLineType;

/**
 * Mutable settings for reading and writing flat files. Every setter returns this, so calls can be
 * chained.
 */
public class FlatConfiguration implements RepConfiguration {

	public static final ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
	public static final String DEFAULT_OUTPUT_DELIMITER = ",";

	/** The flat file representation. */
	public static final String FLAT_REPRESENTATION = "Flat";

	/** The character encoding used when reading and writing the output. */
	private String _encoding;

	/** The byte order used by the converter. Most significant byte first is the default. */
	private ByteOrder _byteOrder = DEFAULT_BYTE_ORDER;

	/** The number of rows to skip from the start of the file. 0 means no record is skipped at the beginning. */
	private int _numRowsSkip;

	/** Whether decimal values are binary encoded. */
	private boolean _binaryEncodeDecimals;
	
	/** Whether ambiguous initiators and terminators are ignored. */
	private boolean _ignoreAmbiguousInitTerms;
	
	/** Whether we decode and encode in binary or not */
	private boolean _binaryPhysicalEncoding;

	/** The new line type to use */
	private NewLineType _newLineType = NewLineType.PLATFORM;

	/** The user specified new line string to use */
	private String _userSpecifiedNewLine;
	
	/** The new line string to use. May differ from the above if new line type is {@link NewLineType#PLATFORM} 
	 *  since we may not calculate the platform new line until needed. */
	private String _newLineToUse;

	/** Whether the fields are positional. */
	private boolean _positional;

	/** Whether a truncated result is considered valid. */	
	private boolean _truncatable;

	// writing options

	/** Whether output is written as delimited. */
	private boolean _outputAsDelimited;
	
	/** The delimiter to use between fields. */
	private String _outputDelimiter;
	
	/** The delimiter to use between fields, with any escape characters resolved. */
	private String _outputDelimiterToUse;

	/** When writing as delimited, whether to pad the output. */
	private boolean _padOutputAsDelimited;
	
	/** When writing as delimited, whether to output a header row. */
	private boolean _outputDelimitedHeader;
	
	/** When writing as delimited, the header row will be populated with the path names of the elements rather than the column names. */
	private boolean _outputDelimitedHeaderUsePathNames;
	
	/** The root node of the flat element tree of the record structure of the flat file. */
	private transient FlatElemNode _rootDelimElem;

	/** Whether to pad occurs fields. */
	private boolean _padOccurs;

	/** Whether the input is trimmed. */
	private boolean _trimInput;
	
	/** Whether to use DSEL for expressions. */
	private boolean _useDSELForExpressions;


	public FlatElemNode getRootDelimElem() {
		return _rootDelimElem;
	}
	public FlatConfiguration setRootDelimElem(FlatElemNode rootDelimElem) {
		_rootDelimElem = rootDelimElem;
		return this;
	}

	public int getNumRowsSkip() { return _numRowsSkip; }
	public FlatConfiguration setNumRowsSkip(int numRowsSkip) {
		_numRowsSkip = numRowsSkip;
		return this;
	}

	public String getEncoding() { return _encoding; }
	public FlatConfiguration setEncoding(String encoding) {
		_encoding = encoding;
		return this;
	}

	/**
	 * A null encoding resolves to the JVM default charset name, so the result depends on the host
	 * running the conversion.
	 */
	public String getEncodingOrDefault() { return _encoding == null ? Charset.defaultCharset().name() : _encoding; }

	public ByteOrder getByteOrder() { return _byteOrder; }	
	public FlatConfiguration setByteOrder(ByteOrder byteOrder) {
		_byteOrder = byteOrder;
		return this;
	}

	public boolean isBinaryEncodeDecimals() {
		return _binaryEncodeDecimals;
	}	
	public FlatConfiguration setBinaryEncodeDecimals(boolean binaryEncodeDecimals) {
		_binaryEncodeDecimals = binaryEncodeDecimals;
		return this;
	}
	
	public FlatConfiguration setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTerms) {
		_ignoreAmbiguousInitTerms = ignoreAmbiguousInitTerms;
		return this;
	}
	
	public boolean isIgnoreAmbiguousInitTerms() {
		return _ignoreAmbiguousInitTerms;
	}

	public boolean isBinaryPhysicalEncoding() {
		return _binaryPhysicalEncoding;
	}	
	public FlatConfiguration setBinaryPhysicalEncoding(boolean binaryPhysicalEncoding) {
		_binaryPhysicalEncoding = binaryPhysicalEncoding;
		return this;
	}

	public NewLineType getNewLineType() { return _newLineType; }
	public FlatConfiguration setNewLineType(NewLineType newLineType) {
		_newLineType = newLineType;
		// Clears the cached newline so the next getNewLineToUse() recalculates it for the new
		// type.
		_newLineToUse = null;
		return this;
	}

	public String getUserSpecifiedNewLine() {
		return _userSpecifiedNewLine;
	}	
	public FlatConfiguration setUserSpecifiedNewLine(String userSpecifiedNewLine) {
		_userSpecifiedNewLine = userSpecifiedNewLine;
		// Clears the cached newline so a new user string takes effect under SPECIFIED.
		_newLineToUse = null;
		return this;
	}

	public boolean isPositional() {
		return _positional;
	}	
	public FlatConfiguration setPositional(boolean positional) {
		_positional = positional;
		return this;
	}

	public boolean isTruncatable() {
		return _truncatable;
	}	
	public FlatConfiguration setTruncatable(boolean truncatable) {
		_truncatable = truncatable;
		return this;
	}

	/**
	 * Returns null while no element tree is set. Otherwise the stop lists come from the root node.
	 */
	public String getRecordStopLists() {
		return _rootDelimElem == null ? null : _rootDelimElem.getRecordStopLists();
	}

	public boolean isOutputAsDelimited() {
		return _outputAsDelimited;
	}
	public FlatConfiguration setOutputAsDelimited(boolean outputAsDelimited) {
		_outputAsDelimited = outputAsDelimited;
		return this;
	}

	public String getOutputDelimiter() {
		return _outputDelimiter;
	}
	public FlatConfiguration setOutputDelimiter(String outputDelimiter) {
		_outputDelimiter = outputDelimiter;
		// Clears the cached delimiter so getOutputDelimiterToUse() unescapes the new value on its
		// next call.
		_outputDelimiterToUse = null;
		return this;
	}

	public boolean isPadOutputAsDelimited() {
		return _padOutputAsDelimited;
	}
	public FlatConfiguration setPadOutputAsDelimited(boolean padOutputAsDelimited) {
		_padOutputAsDelimited = padOutputAsDelimited;
		return this;
	}

	public boolean isOutputDelimitedHeader() {
		return _outputDelimitedHeader;
	}	
	public FlatConfiguration setOutputDelimitedHeader(boolean outputDelimitedHeader) {
		_outputDelimitedHeader = outputDelimitedHeader;
		return this;
	}	

	public boolean isOutputDelimitedHeaderUsePathNames() {
		return _outputDelimitedHeaderUsePathNames;
	}	
	public FlatConfiguration setOutputDelimitedHeaderUsePathNames(boolean outputDelimitedHeaderUsePathNames) {
		_outputDelimitedHeaderUsePathNames = outputDelimitedHeaderUsePathNames;
		return this;
	}	

	public boolean isPadOccurs() {
		return _padOccurs;
	}	
	public FlatConfiguration setPadOccurs(boolean padOccurs) {
		_padOccurs = padOccurs;
		return this;
	}	

	/**
	 * Computed once and cached. The setters for the newline type and the user-specified newline
	 * clear the cache, so a later call picks up the change.
	 */
	public String getNewLineToUse() {
		if (_newLineToUse == null) {
			_newLineToUse = calculateNewLineToUse();
		}
		return _newLineToUse;
	}

	/**
	 * Resolves the cached newline from the current type. SPECIFIED unescapes the user's string, so
	 * an escaped value such as "\\r\\n" becomes a real carriage return and line feed. Any type not
	 * listed here falls through to the platform separator.
	 */
	private String calculateNewLineToUse() {
		switch (_newLineType) {
		case SPECIFIED:
			return StringEscapeUtils.unescapeNewline(getUserSpecifiedNewLine());

		case WINDOWS:
			return "\r\n";

		case UNIX:
			return "\n";
			
		case MAC:
			return "\r";

		default:// PLATFORM
			return System.getProperty("line.separator");
		}
	}

	/**
	 * Lazily unescapes the delimiter and caches the result. A null delimiter falls back to
	 * DEFAULT_OUTPUT_DELIMITER, so setting null gives ",". setOutputDelimiter() is the only shown
	 * place that clears the cache.
	 */
	public String getOutputDelimiterToUse() {
		if (_outputDelimiterToUse == null) {
			_outputDelimiterToUse = StringEscapeUtils.unescapeDelimiter(_outputDelimiter == null ?
				FlatConfiguration.DEFAULT_OUTPUT_DELIMITER : _outputDelimiter);
		}
		return _outputDelimiterToUse;
	}
	
	/**
	 * When skip lines are ignored, no rows are skipped from the start of the file.
	 */
	@Override
	public void setIgnoreSkipLines(boolean ignoreSkipLines) {
		if (ignoreSkipLines) {
			setNumRowsSkip(0);
		}
	}
	
	@Override
	public boolean isTrimInput() {
		return _trimInput;
	}	
	public FlatConfiguration setTrimInput(boolean trimInput) {
		_trimInput = trimInput;
		return this;
	}
	
	@Override
	public boolean useDSELForExpressions() {
		return _useDSELForExpressions;
	}
	public FlatConfiguration setUseDSELForExpressions(boolean useDSELForExpressions) {
		_useDSELForExpressions = useDSELForExpressions;
		return this;
	}
}
