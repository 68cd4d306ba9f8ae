package org.talend.transform.io.flat.antlr;

/**
 * The scanner found a character other than the one it had to match (or, for a "match not", the one it had to
 * avoid).
 */
public class MismatchedCharException extends Exception {

	private static final long serialVersionUID = 1L;

	public MismatchedCharException(Object expected, char found, char expecting, boolean matchNot, CharScanner scanner) {
		super(Messages.getMessage(matchNot ? "MismatchedCharException_ExpectingNot" : "MismatchedCharException_Expecting",
				printable(expecting), printable(found), scanner.getLine(), scanner.getColumn(), expected));
	}

	private static String printable(char c) {
		// EOF is tested first so it prints as a name even if its value is below a space.
		if (c == CharScanner.EOF_CHAR) {
			return "EOF"; //$NON-NLS-1$
		}
		if (c < ' ') {
			// Control characters print as hexadecimal, e.g. a tab as 0x09.
			return String.format("0x%02X", (int) c); //$NON-NLS-1$
		}
		return "'" + c + "'"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
