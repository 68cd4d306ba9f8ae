package org.talend.transform.io.flat;

/**
 * Turns the backslash escapes of flat settings and schema initiators/terminators into the characters they stand
 * for: \n, \r, \t, \f, \\ and \\uXXXX; any other escaped character stands for itself.
 */
public class StringEscapeUtils {

	private static final char BACK_SLASH = '\\';

	private StringEscapeUtils() {
	}

	/**
	 * The user specified newline, e.g. "\\r\\n" gives CR LF; null stays null.
	 */
	public static String unescapeNewline(String str) {
		return unescape(str, null);
	}

	/**
	 * The output delimiter, e.g. "\\t" gives a tab; null stays null.
	 */
	public static String unescapeDelimiter(String str) {
		return unescape(str, null);
	}

	/**
	 * An initiator or terminator as it is written out. A line end in it (\n or \r\n) is written as the newline of
	 * the configuration. The reader's patterns are written as the least input they match: \w and \W as one space,
	 * \s{n} as n spaces; \c{n} (a column) writes nothing.
	 */
	public static String unescapeInitTermForWrite(String initTerm, String newLine) {
		return unescape(initTerm, newLine);
	}

	private static String unescape(String str, String newLine) {
		// A string without a backslash, or null, is returned as it is.
		if (str == null || str.indexOf(BACK_SLASH) < 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder(str.length());
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			// A lone trailing backslash is kept as it is.
			if (c != BACK_SLASH || i + 1 == len) {
				sb.append(c);
				continue;
			}
			c = str.charAt(++i);
			switch (c) {
			case 'n':
				sb.append(newLine != null ? newLine : "\n");
				break;
			case 'r':
				// Only when writing: "\r\n" gives one newline of the configuration. The i += 2
				// skips the backslash and the n.
				if (newLine != null && str.startsWith("\\n", i + 1)) {
					// \r\n is one line end
					sb.append(newLine);
					i += 2;
				} else {
					sb.append('\r');
				}
				break;
			case 't':
				sb.append('\t');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'u':
				// The u needs four characters after it, or it is kept as u. Non-hex characters
				// there throw NumberFormatException.
				if (i + 4 < len) {
					sb.append((char) Integer.parseInt(str.substring(i + 1, i + 5), 16));
					i += 4;
				} else {
					sb.append(c);
				}
				break;
			case 'w':
			case 'W':
				// Outside writing, the letter is kept without its backslash, as for any unknown
				// escape.
				if (newLine != null) {
					sb.append(' ');
				} else {
					sb.append(c);
				}
				break;
			case 'c':
			case 's':
				int close = str.indexOf('}', i);
				// The brace is searched from i. If there is none, the letter is kept. A non-number
				// between the braces throws NumberFormatException.
				if (newLine != null && str.startsWith("{", i + 1) && close > 0) {
					if (c == 's') {
						int n = Integer.parseInt(str.substring(i + 2, close));
						for (int j = 0; j < n; j++) {
							sb.append(' ');
						}
					}
					// \c{n} writes nothing. For example, \s{3} writes three spaces.
					i = close;
				} else {
					sb.append(c);
				}
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
