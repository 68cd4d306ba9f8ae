package org.talend.transform.runtime.common;

/**
 * Converts field data between its binary form and its text form.
 */
public interface BinaryConverter {

	/**
	 * Converts len units of data from start; input true reads the binary form into text, false
	 * writes text into the binary form. Returns the result length, or -1 for no result; the result
	 * is read from getOutputBuffer.
	 */
	int convert(boolean input, byte[] bytes, int start, int len, int minSize, int dataType, int dataFormat,
			String elemName, String encoding, boolean bigEndian, boolean alreadyEncoded,
			boolean insertDecimalSeparator, int decimalPositions) throws ConversionException;

	/**
	 * The same conversion for data held as characters.
	 */
	int convert(boolean input, char[] ch, int start, int len, int minSize, int dataType, int dataFormat,
			String elemName, String encoding, boolean bigEndian, boolean alreadyEncoded,
			boolean insertDecimalSeparator, int decimalPositions) throws ConversionException;

	/**
	 * Holds the result of the last convert; only as many characters as it returned are the result.
	 */
	char[] getOutputBuffer();
}
