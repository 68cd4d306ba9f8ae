package org.talend.transform.io.idocs;

/**
 * A schema or an input line that does not fit the IDoc layout; the reader rethrows it with the
 * current location.
 */
public class SapIDocsSyntaxException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through the reading code without throws clauses.
	 */
	public SapIDocsSyntaxException(String message) {
		super(message);
	}
}
