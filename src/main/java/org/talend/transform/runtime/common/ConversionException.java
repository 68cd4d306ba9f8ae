package org.talend.transform.runtime.common;

/**
 * A value of an element cannot be converted with its data type and data format. The error code is
 * a {@link StatusItem} code.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String _elemName;
	private final int _dataType;
	private final int _dataFormat;
	private final String _value;
	private final int _errorCode;

	public ConversionException(String elemName, int dataType, int dataFormat, String value, int errorCode) {
		this(elemName, dataType, dataFormat, value, errorCode, null, null);
	}

	public ConversionException(String elemName, int dataType, int dataFormat, String value, int errorCode,
			String message) {
		this(elemName, dataType, dataFormat, value, errorCode, message, null);
	}

	public ConversionException(String elemName, int dataType, int dataFormat, String value, int errorCode,
			String message, Throwable cause) {
		// Without a message, one is built from the value, element name, data type and data format,
		// in that order of arguments.
		super(message != null ? message
				: Messages.getMessage("ConversionException_Message", value, elemName, dataType, dataFormat), cause);
		_elemName = elemName;
		_dataType = dataType;
		_dataFormat = dataFormat;
		_value = value;
		_errorCode = errorCode;
	}

	public int getDataType() {
		return _dataType;
	}

	public int getDataFormat() {
		return _dataFormat;
	}

	public String getValue() {
		return _value;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	/**
	 * Adds this failure to the status of the run, with its message, its value and the element it
	 * occurred on.
	 */
	public void report(MapExecutionRuntimeContext context, SeverityLevel severity) {
		// The item carries this exception; the element name is attached to it last, as a map node.
		StatusItem re = context.addItem(severity, _errorCode, this);
		re.addDescription(DescriptionItem.REASON_TEXT, getMessage());
		// A null value adds no value description, only the reason text.
		if (_value != null) {
			re.addDescription(DescriptionItem.REASON_VALUE, _value);
		}
		context.addMapNode(re, _elemName);
	}
}
