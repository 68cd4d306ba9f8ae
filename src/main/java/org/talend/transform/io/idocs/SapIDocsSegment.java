package org.talend.transform.io.idocs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * A fixed-width segment line of an IDoc. The buffer holds the line padded with spaces; the field
 * layout is the one of the segment currently named, set by reset when writing and taken from the
 * line itself when reading.
 */
public abstract class SapIDocsSegment {

	/**
	 * Length of an SAP data record: the 63-character header and the 1000-character SDATA.
	 */
	private static final int DATA_RECORD_LEN = 1063;

	private static final char PAD = ' ';

	private final SapIDocsIDoc _idoc;

	private final SapIDocsEnvironment _environment;

	private final SapIDocsConverter _converter = new SapIDocsConverter();

	private final char[] _buffer;

	private String _segElemName;

	private int _docnum;

	/**
	 * End of the significant part of the buffer: the length of the line read, or the end of the
	 * last field set.
	 */
	private int _highestPos;

	public SapIDocsSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
		_idoc = idoc;
		_environment = environment;
		// The buffer takes the longest segment of the IDoc, and at least a full data record.
		int len = DATA_RECORD_LEN;
		for (Map<String, SapIDocsIDoc.Coordinates> segCoordinates : idoc.getCoordinates().values()) {
			for (SapIDocsIDoc.Coordinates coordinates : segCoordinates.values()) {
				// With one field at offset 1050 and width 30, the buffer grows to 1080; any
				// shorter layout keeps 1063.
				len = Math.max(len, coordinates.getPos() + coordinates.getLen());
			}
		}
		_buffer = new char[len];
		Arrays.fill(_buffer, PAD);
	}

	/**
	 * Starts an empty segment of the given element name, to be filled with setValue.
	 */
	public void reset(String segElemName, int docnum) {
		_segElemName = segElemName;
		_docnum = docnum;
		// Refilled with spaces so that fields left unset do not keep text from the previous
		// segment.
		Arrays.fill(_buffer, PAD);
		_highestPos = 0;
	}

	/**
	 * Loads a line read from the input; the layout is then the one of the segment the line
	 * names. A null line (end of input) leaves an empty segment.
	 */
	public void setFrom(String line) {
		Arrays.fill(_buffer, PAD);
		if (line == null) {
			_highestPos = 0;
			_segElemName = null;
			return;
		}
		// Characters past the longest segment of the IDoc belong to no field.
		_highestPos = Math.min(line.length(), _buffer.length);
		// The rest of the buffer stays spaces from the fill above.
		line.getChars(0, _highestPos, _buffer, 0);
		setNativeNameFromBuffer();
		// Read only after setNativeNameFromBuffer has run on the new line, so the layout follows
		// this line.
		_segElemName = getNativeName();
	}

	/**
	 * Writes the segment line: the buffer up to the highest position, less its trailing spaces
	 * for segments that may be trimmed.
	 */
	public void write(SapIDocsOutputHandler writer) throws IOException {
		int len = _highestPos;
		if (isTrimmableSegment()) {
			// With a highest position of 20 and text ending at 12, only 12 characters are written.
			while (len > 0 && _buffer[len - 1] == PAD) {
				len--;
			}
		}
		writer.writeSegment(_buffer, len);
	}

	/**
	 * @return the place of the field in the current segment, null when the segment has no such
	 *         field
	 */
	public SapIDocsIDoc.Coordinates getCoordinates(String elemName) {
		Map<String, SapIDocsIDoc.Coordinates> segCoordinates = _idoc.getCoordinates().get(_segElemName);
		return segCoordinates == null ? null : segCoordinates.get(elemName);
	}

	/**
	 * The characters of the field, cut at the highest position: a field past the end of a short
	 * line is empty.
	 */
	public char[] getCharArray(String elemName) {
		SapIDocsIDoc.Coordinates coordinates = getCoordinates(elemName);
		if (coordinates == null) {
			return new char[0];
		}
		int start = coordinates.getPos();
		// A field at 10 with width 5 on a 12-character line gives 2 characters; on an 8-character
		// line it gives none.
		int end = Math.max(start, Math.min(start + coordinates.getLen(), _highestPos));
		return Arrays.copyOfRange(_buffer, start, end);
	}

	public String getCHAR(String elemName) {
		return new String(getCharArray(elemName));
	}

	/**
	 * Sets a text field, padded with spaces or cut to its width. A field the segment does not
	 * declare has no place in the line and is left out.
	 */
	public void setValue(String elemName, String value) {
		SapIDocsIDoc.Coordinates coordinates = getCoordinates(elemName);
		if (coordinates == null) {
			return;
		}
		put(coordinates, _converter.toCHAR(value, coordinates.getLen()));
	}

	/**
	 * Sets a numeric field, right-aligned with leading zeros (NUMC).
	 */
	public void setValue(String elemName, int value) {
		SapIDocsIDoc.Coordinates coordinates = getCoordinates(elemName);
		if (coordinates == null) {
			return;
		}
		put(coordinates, _converter.toNUMC(Integer.toString(value), coordinates.getLen()));
	}

	private void put(SapIDocsIDoc.Coordinates coordinates, String data) {
		// The converted text must be at least the field width long, otherwise getChars throws.
		data.getChars(0, coordinates.getLen(), _buffer, coordinates.getPos());
		// The highest position never goes down here, so setting fields out of order still writes
		// up to the last one.
		_highestPos = Math.max(_highestPos, coordinates.getPos() + coordinates.getLen());
	}

	public int getDocnum() {
		return _docnum;
	}

	public SapIDocsEnvironment getEnvironment() {
		return _environment;
	}

	public SapIDocsIDoc getIDoc() {
		return _idoc;
	}

	public void setHighestPos(int highestPos) {
		_highestPos = highestPos;
	}

	public int getHighestPos() {
		return _highestPos;
	}

	public char[] getBuffer() {
		return _buffer;
	}

	public abstract String getNativeName();

	public abstract void setNativeNameFromBuffer();

	public abstract boolean isTrimmableSegment();
}
