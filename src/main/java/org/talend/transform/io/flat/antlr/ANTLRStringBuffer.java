package org.talend.transform.io.flat.antlr;

/**
 * A growable char buffer holding the text of the current token; its array is handed out as is (valid up to
 * {@link #length()}).
 */
public class ANTLRStringBuffer {

	protected char[] buffer;

	protected int length;

	public ANTLRStringBuffer() {
		this(50);
	}

	public ANTLRStringBuffer(int initialSize) {
		buffer = new char[initialSize];
	}

	public final void append(char c) {
		if (length >= buffer.length) {
			grow(length + 1);
		}
		buffer[length++] = c;
	}

	public final void append(String s) {
		int n = s.length();
		if (length + n > buffer.length) {
			grow(length + n);
		}
		s.getChars(0, n, buffer, length);
		length += n;
	}

	private void grow(int minSize) {
		// The size doubles, or grows straight to the needed size when doubling is not enough. For
		// example, 50 chars plus a 120-char string give 170. This also covers an initial size of
		// 0.
		int newSize = Math.max(buffer.length * 2, minSize);
		char[] newBuffer = new char[newSize];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public final char[] getBuffer() {
		// The returned array is the live one, not a copy. It is replaced when the buffer grows,
		// and entries at or past length() hold stale characters.
		return buffer;
	}

	public final int length() {
		return length;
	}

	/** Only shortens (or keeps) the text; a longer length is ignored. */
	public final void setLength(int newLength) {
		if (newLength < length) {
			length = newLength;
		}
	}

	@Override
	public final String toString() {
		return new String(buffer, 0, length);
	}
}
