/*
 * Holds the destination of an HL7 v2 writer as one Writer and turns its checked IOExceptions into
 * SaxWriterException. setWriter or setOutputStream must be called before any write or close,
 * because _writer starts null; the later call replaces the earlier one.
 */
package org.talend.transform.io.hl7v2.states;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.Messages;

/**
 * The output of an HL7 v2 writer. Input/output failures are raised as SaxWriterException.
 */
public class Hl7v2ResultHandler {

	private final Hl7v2RepConfiguration _config;

	private Writer _writer;

	public Hl7v2ResultHandler(Hl7v2RepConfiguration config) {
		_config = config;
	}

	public void setWriter(Writer writer) {
		_writer = writer;
	}

	/**
	 * Text is encoded with the configured encoding, UTF-8 when none is set.
	 */
	public void setOutputStream(OutputStream outputStream) {
		// Charset.forName throws at once on an unknown or illegal encoding name, so a bad encoding
		// fails here and not at the first write. The buffer holds the text until it fills or close
		// flushes it.
		_writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName(_config.getEncodingOrDefault())));
	}

	public void write(String text) {
		try {
			_writer.write(text);
		} catch (IOException e) {
			throw new SaxWriterException(Messages.getString("Hl7v2ResultHandler.WriteError"), null, e); //$NON-NLS-1$
		}
	}

	public void write(char c) {
		try {
			_writer.write(c);
		} catch (IOException e) {
			throw new SaxWriterException(Messages.getString("Hl7v2ResultHandler.WriteError"), null, e); //$NON-NLS-1$
		}
	}

	/**
	 * Also closes the wrapped writer or stream, which flushes the text buffered by
	 * setOutputStream.
	 */
	public void close() {
		try {
			_writer.close();
		} catch (IOException e) {
			throw new SaxWriterException(Messages.getString("Hl7v2ResultHandler.WriteError"), null, e); //$NON-NLS-1$
		}
	}
}
