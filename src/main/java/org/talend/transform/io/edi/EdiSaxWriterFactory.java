package org.talend.transform.io.edi;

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
import org.talend.transform.io.config.EdiRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * Creates the EDI writers of an output configuration. The configuration is built as for reading
 * (EdiSaxReaderFactory.create), so the delimiters have the same defaults; the output is written in
 * its encoding.
 */
public class EdiSaxWriterFactory implements SaxWriterFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        EdiRepConfig repConfig = (EdiRepConfig) elemIOConfig.getRepConfig();
        // Same builder as for reading, so writers and readers get the same delimiter defaults.
        EdiConfiguration ediConfig = EdiSaxReaderFactory.create(repConfig);
        if (ediConfig == null) {
            throw new IOConfigException(Messages.getMessage("EdiSaxWriterFactory.UnsupportedEdiType", repConfig.getEdiType()));
        }
        return ediConfig;
    }

    /**
     * Writes to the output stream of the result, else to its writer, else to the file of its system
     * id.
     */
    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
            Result result) {
        EdiConfiguration ediConfig = (EdiConfiguration) config;
        // An output stream wins over a writer, and a writer wins over the system id.
        OutputStream outputStream = StreamResultUtils.getOutputStream(result);
        if (outputStream != null) {
            return new EdiSaxWriter(schema, ediConfig, outputStream);
        }
        Writer writer = StreamResultUtils.getWriter(result);
        if (writer != null) {
            return new EdiSaxWriter(schema, ediConfig, writer);
        }
        String systemId = result.getSystemId();
        if (systemId != null) {
            try {
                // The system id must be an absolute file URI, e.g. "file:/data/out.edi"; other
                // forms make the File constructor throw IllegalArgumentException, which is not
                // wrapped.
                return new EdiSaxWriter(schema, ediConfig,
                        new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId)))));
            } catch (FileNotFoundException | URISyntaxException e) {
                throw new IOConfigException(e);
            }
        }
        // Reached when the result has no stream, no writer and no system id.
        throw new IOConfigException(Messages.getMessage("EdiSaxWriterFactory.UnsupportedResult", result.getClass().getName()));
    }
}
