package org.talend.transform.io.idocs;

import java.io.IOException;
import java.io.Writer;

/**
 * Receives the segments of a written IDoc, one line each.
 */
public class SapIDocsOutputHandler {

	private static final char NEW_LINE = '\n';

	private final Writer _writer;

	public SapIDocsOutputHandler(Writer writer) {
		_writer = writer;
	}

	/**
	 * Writes the first len characters of the segment buffer and ends the line.
	 */
	public void writeSegment(char[] buffer, int len) throws IOException {
		// Characters of the buffer past len are not written.
		_writer.write(buffer, 0, len);
		// Every segment ends with a single LF, whatever the platform line separator.
		_writer.write(NEW_LINE);
	}
}
