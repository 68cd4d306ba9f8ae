/*
 * Builds the HL7 v2 representation settings from an element's I/O configuration, then opens a
 * writer for a transformation result. getWriter casts its config back to Hl7v2RepConfiguration, so
 * it expects the object getConfiguration returned.
 */
package org.talend.transform.io.hl7v2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.Hl7V2RepConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * Factory to create {@link Hl7v2SaxWriter}
 */
public class Hl7v2SaxWriterFactory implements SaxWriterFactory {

	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
		// The cast requires the element's rep config to be an Hl7V2RepConfig. Only the encoding is
		// carried over, since the delimiters are fixed in Hl7v2RepConfiguration.
		Hl7V2RepConfig repConfig = (Hl7V2RepConfig) elemIOConfig.getRepConfig();
		return new Hl7v2RepConfiguration().setEncoding(repConfig.getEncoding());
	}

	/**
	 * Writes to the result's writer, else its output stream, else the file of its system id (an
	 * absolute file URI).
	 */
	@Override
	public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties, Result result) {
		Hl7v2RepConfiguration hl7Config = (Hl7v2RepConfiguration) config;
		Writer writer = StreamResultUtils.getWriter(result);
		if (writer != null) {
			return new Hl7v2SaxWriter(schema, hl7Config, writer);
		}
		OutputStream outputStream = StreamResultUtils.getOutputStream(result);
		// A file is opened only when the result gives neither a writer nor a stream. Both a
		// missing or unopenable file and a malformed URI are rethrown as IOConfigException.
		if (outputStream == null && result != null && result.getSystemId() != null) {
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(result.getSystemId()))));
			} catch (FileNotFoundException | URISyntaxException e) {
				throw new IOConfigException(e);
			}
		}
		// Reached when the result is null, has no system id, or gives no writer or stream. The
		// message carries the system id, or null when there is no result.
		if (outputStream == null) {
			throw new IOConfigException(Messages.getString("Hl7v2SaxWriterFactory.UnsupportedResult", //$NON-NLS-1$
					result == null ? null : result.getSystemId()));
		}
		return new Hl7v2SaxWriter(schema, hl7Config, outputStream);
	}
}
