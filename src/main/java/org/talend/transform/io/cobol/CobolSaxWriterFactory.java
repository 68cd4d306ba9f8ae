/*
 * Builds COBOL writers: getConfiguration keeps only a charset and a byte order from the element's
 * settings, and getWriter finds a byte stream for the Result and hands it to the writer with that
 * configuration. The config given to getWriter must be the CobolConfiguration built here, because
 * it is cast.
 */
package org.talend.transform.io.cobol;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.CobolRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * Factory to create {@link CobolSaxWriter}
 */
public class CobolSaxWriterFactory implements SaxWriterFactory {

    /**
     * Writing uses the code page and the byte order; the other settings are for reading.
     */
    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // An element configured for another representation fails this cast.
        CobolRepConfig repConfig = (CobolRepConfig) elemIOConfig.getRepConfig();

        // A null encoding means the JVM default charset; an unknown name makes Charset.forName
        // throw.
        return new CobolConfiguration() //
                .setCharset(repConfig.getEncoding() == null ? Charset.defaultCharset() : Charset.forName(repConfig.getEncoding())) //
                .setByteOrder(repConfig.getByteOrder());
    }

    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties, Result result) {
        OutputStream outputStream = StreamResultUtils.getOutputStream(result);
        // The system id is tried only when the result yields no stream; a null result goes
        // straight to the error below.
        if (outputStream == null && result != null && result.getSystemId() != null) {
            try {
                // The system id must be an absolute file URI
                outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(result.getSystemId()))));
            } catch (FileNotFoundException | URISyntaxException e) {
                // A file that cannot be opened and a system id that is not a valid URI both
                // surface as a configuration error.
                throw new IOConfigException(e);
            }
        }
        // COBOL data is bytes: a result holding only a Writer cannot take it
        if (outputStream == null) {
            throw new IOConfigException(Messages.getMessage("CobolSaxWriterFactory.UnsupportedResult", //$NON-NLS-1$
                    result == null ? null : result.getSystemId()));
        }
        return new CobolSaxWriter(schema, outputStream, (CobolConfiguration) config);
    }
}
