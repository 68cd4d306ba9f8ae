package org.talend.transform.io.hl7v2;

import org.xml.sax.Locator;

/**
 * Position in an HL7 v2 input, reported with reading errors; -1 when unknown.
 */
public class Hl7v2SaxLocator implements Locator {

	private String _publicId;

	private String _systemId;

	/**
	 * -1 is the Locator convention for an unknown line or column.
	 */
	private int _lineNumber = -1;

	private int _columnNumber = -1;

	@Override
	public String getPublicId() {
		return _publicId;
	}

	@Override
	public String getSystemId() {
		return _systemId;
	}

	@Override
	public int getLineNumber() {
		return _lineNumber;
	}

	@Override
	public int getColumnNumber() {
		return _columnNumber;
	}
}
