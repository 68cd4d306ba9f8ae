package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.talend.transform.io.SaxWriterException;

/**
 * The sink of the flat writer: a Writer or an OutputStream. Text is encoded with the configured encoding; binary
 * data holds one byte per char (0-255) and is written as those raw bytes.
 */
public class FlatSaxWriterOutput {

	private final Writer _writer;

	private final OutputStream _outputStream;

	/**
	 * Exactly one sink is set; the null one selects the other branch in every method.
	 */
	public FlatSaxWriterOutput(Writer writer) {
		_writer = writer;
		_outputStream = null;
	}

	public FlatSaxWriterOutput(OutputStream outputStream) {
		_writer = null;
		_outputStream = outputStream;
	}

	public void writeString(String s, FlatConfiguration config, FlatSaxWriter flatSaxWriter) {
		try {
			if (_writer != null) {
				_writer.write(s);
			} else {
				_outputStream.write(s.getBytes(config.getEncodingOrDefault()));
			}
		} catch (IOException e) {
			throw new SaxWriterException(flatSaxWriter, e);
		}
	}

	public void writeBinary(char[] chars, int start, int len, FlatConfiguration config, FlatSaxWriter flatSaxWriter) {
		try {
			if (_writer != null) {
				for (int i = start; i < start + len; i++) {
					// Each value is written as one char, so the bytes that reach the final sink
					// depend on the Writer's own encoding.
					_writer.write(chars[i] & 0xFF);
				}
			} else {
				for (int i = start; i < start + len; i++) {
					// Only the low byte is kept: the char 0x141 writes 0x41.
					_outputStream.write(chars[i] & 0xFF);
				}
			}
		} catch (IOException e) {
			throw new SaxWriterException(flatSaxWriter, e);
		}
	}

	/**
	 * The sink given to the constructor is closed too.
	 */
	public void close(FlatSaxWriter flatSaxWriter) {
		try {
			if (_writer != null) {
				_writer.close();
			} else {
				_outputStream.close();
			}
		} catch (IOException e) {
			throw new SaxWriterException(flatSaxWriter, e);
		}
	}
}
