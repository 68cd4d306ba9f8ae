package org.talend.transform.io.flat.antlr;

import java.io.IOException;

/**
 * A failure of the character stream: the input could not be read, or it ended where more was needed.
 */
public class CharStreamException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException so callers that already handle read failures also catch stream failures.
	 */
	public CharStreamException(String message) {
		super(message);
	}

	public CharStreamException(String message, Throwable cause) {
		super(message, cause);
	}
}
