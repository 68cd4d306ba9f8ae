/*
 * Wraps an HL7 v2 reading failure in the shared SAX reader exception and reports the failing
 * element's identifying path together with the locator.
 */
package org.talend.transform.io.hl7v2;

import org.talend.transform.io.SaxReaderException;

public class Hl7v2SaxReaderException extends SaxReaderException {

	private static final long serialVersionUID = 1L;

	public Hl7v2SaxReaderException(String message, Hl7v2SaxLocator locator, Hl7v2ElemNode elem) {
		super(message, locator, elem.getIdentifyingPath(), 217);
	}

}
