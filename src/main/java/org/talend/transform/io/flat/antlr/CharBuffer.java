package org.talend.transform.io.flat.antlr;

import java.io.IOException;
import java.io.Reader;

/**
 * Look-ahead queue over a Reader. Characters are read on demand; LA(1) is the next character and the end of the
 * input reads as {@link CharScanner#EOF_CHAR}. While marks are set, consumed characters stay in the queue so that
 * {@link #rewind(int)} can return to a mark; marks nest and are released in reverse order.
 */
public class CharBuffer {

	private static final int INITIAL_SIZE = 256;

	private final Reader input;

	/** The queued characters, from index start, count of them. */
	private char[] queue = new char[INITIAL_SIZE];

	private int start;

	private int count;

	/** Number of marks set. */
	private int nMarkers;

	/** Position of LA(1) in the queue, relative to start, while marks are set. */
	private int markerOffset;

	/** Characters consumed but not yet dropped from the queue or passed over. */
	private int numToConsume;

	private boolean eof;

	public CharBuffer(Reader input) {
		this.input = input;
	}

	/**
	 * The i-th character ahead, 1 being the next one.
	 */
	public char LA(int i) throws CharStreamException {
		fill(i);
		// The queue index of LA(i) is start + markerOffset + i - 1.
		return queue[start + markerOffset + i - 1];
	}

	public void consume() {
		// Consuming is deferred to syncConsume, so it moves start or markerOffset depending on
		// whether marks are set at that moment.
		numToConsume++;
	}

	/**
	 * Sets a mark at the current position and returns it for {@link #rewind(int)}.
	 */
	public int mark() {
		// Pending consumes are applied first, so the mark is the current position.
		syncConsume();
		nMarkers++;
		// The mark is relative to start, so it stays valid when append moves the queued characters
		// to the front.
		return markerOffset;
	}

	/**
	 * Returns to the mark and releases it.
	 */
	public void rewind(int mark) {
		syncConsume();
		markerOffset = mark;
		nMarkers--;
	}

	/**
	 * Releases the innermost mark without moving.
	 */
	public void commit() {
		syncConsume();
		nMarkers--;
		if (nMarkers == 0) {
			// what was passed under the marks is consumed for good
			start += markerOffset;
			count -= markerOffset;
			markerOffset = 0;
		}
	}

	/**
	 * Drops every queued character and mark; reading goes on from the Reader's position.
	 */
	public void reset() {
		nMarkers = 0;
		markerOffset = 0;
		// The eof flag is kept: once the Reader has ended, reads still give EOF_CHAR.
		numToConsume = 0;
		start = 0;
		count = 0;
	}

	public void close() throws IOException {
		input.close();
	}

	private void syncConsume() {
		while (numToConsume > 0) {
			if (nMarkers > 0) {
				markerOffset++;
			} else {
				start++;
				count--;
			}
			numToConsume--;
		}
	}

	private void fill(int amount) throws CharStreamException {
		syncConsume();
		// Characters passed under marks are still queued, so the fill must cover them too.
		while (count < amount + markerOffset) {
			append(readChar());
		}
	}

	private char readChar() throws CharStreamException {
		// After the end, every read gives EOF_CHAR without calling the Reader again.
		if (eof) {
			return CharScanner.EOF_CHAR;
		}
		try {
			int c = input.read();
			if (c == -1) {
				eof = true;
				return CharScanner.EOF_CHAR;
			}
			return (char) c;
		} catch (IOException e) {
			throw new CharStreamException(Messages.getMessage("CharBuffer_ReadError", e.getMessage()), e);
		}
	}

	private void append(char c) {
		if (start + count == queue.length) {
			// More than half of the array holds dropped characters, so they are shifted down
			// instead of the array doubling.
			if (start > queue.length / 2) {
				// reuse the space of dropped characters
				System.arraycopy(queue, start, queue, 0, count);
			} else {
				char[] newQueue = new char[queue.length * 2];
				System.arraycopy(queue, start, newQueue, 0, count);
				queue = newQueue;
			}
			start = 0;
		}
		queue[start + count++] = c;
	}
}
