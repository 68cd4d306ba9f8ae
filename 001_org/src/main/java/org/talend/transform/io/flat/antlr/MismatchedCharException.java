package org.talend.transform.io.flat.antlr;

/**
 * The scanner found a character other than the one it had to match (or, for a "match not", the one it had to
 * avoid).
 */
public class MismatchedCharException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient Object _expected;

	private final char _found;

	private final char _expecting;

	private final boolean _matchNot;

	private final int _line;

	private final int _column;

	public MismatchedCharException(Object expected, char found, char expecting, boolean matchNot, CharScanner scanner) {
		super(Messages.getMessage(matchNot ? "MismatchedCharException_ExpectingNot" : "MismatchedCharException_Expecting",
				printable(expecting), printable(found), scanner.getLine(), scanner.getColumn(), expected));
		_expected = expected;
		_found = found;
		_expecting = expecting;
		_matchNot = matchNot;
		_line = scanner.getLine();
		_column = scanner.getColumn();
	}

	private static String printable(char c) {
		if (c == CharScanner.EOF_CHAR) {
			return "EOF"; //$NON-NLS-1$
		}
		if (c < ' ') {
			return String.format("0x%02X", (int) c); //$NON-NLS-1$
		}
		return "'" + c + "'"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** What was being matched, e.g. the element whose initiator or terminator is read. */
	public Object getExpected() {
		return _expected;
	}

	public char getFound() {
		return _found;
	}

	public char getExpecting() {
		return _expecting;
	}

	public boolean isMatchNot() {
		return _matchNot;
	}

	public int getLine() {
		return _line;
	}

	public int getColumn() {
		return _column;
	}
}
