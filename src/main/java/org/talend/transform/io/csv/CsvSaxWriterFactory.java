/*
 * Builds a CsvSaxWriter for a Result and picks its output in this order: the result's
 * OutputStream, then a buffered file stream opened from the result's systemId URI, then the
 * result's Writer. Before building the writer it replaces the header fields on the passed
 * configuration with fresh ones built from the schema, so the writer uses exactly the schema's
 * columns. The multi-part flag comes from the execution properties. Results that are neither
 * ObjectResult nor StreamResult are rejected up front.
 */
package org.talend.transform.io.csv;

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
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;
import org.talend.transform.runtime.common.ExecutionPropertiesUtils;

/**
 * CSV implementation of SaxWriterFactory
 */
public class CsvSaxWriterFactory extends CsvSaxReaderFactory implements SaxWriterFactory {

    /**
     * Only ObjectResult and StreamResult pass; any other Result type fails before any output is
     * opened.
     */
    private static void checkResult(Result result) throws IOConfigException {
        if (!(result instanceof ObjectResult) && !(result instanceof StreamResult)) {
            throw new IOConfigException(Messages.getMessage("CsvSaxWriterFactory.ResultException", result.getClass()));
        }
    }

    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties, Result result) {
        CsvConfiguration repConfig = (CsvConfiguration) config;
        checkResult(result);
        String systemId = result.getSystemId();
        OutputStream outputStream = StreamResultUtils.getOutputStream(result);
        // The systemId is used only when the result carries no stream, and it must parse as a file
        // URI such as "file:/tmp/out.csv". A parse failure or a file that cannot be opened is
        // wrapped in IOConfigException.
        if (outputStream == null && systemId != null) {
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
            } catch (FileNotFoundException | URISyntaxException e) {
                throw new IOConfigException(e);
            }
        }
        boolean multipart = ExecutionPropertiesUtils.isMultiPart(executionProperties);
        // Overwrites any header fields already on the configuration object, which the writer's
        // getHeaderFields then returns.
        CsvHeaderFields headerFields = new CsvHeaderFields(schema, false);
        repConfig.setHeaderFields(headerFields);
        if (outputStream != null) {
            return new CsvSaxWriter(schema, outputStream, repConfig).setMultiPart(multipart);
        }

        // Reached only when no stream was found or opened from the systemId.
        Writer writer = StreamResultUtils.getWriter(result);
        if (writer != null) {
            return new CsvSaxWriter(schema, writer, repConfig).setMultiPart(multipart);
        }

        throw new IOConfigException(Messages.getMessage("CsvSaxWriterFactory.OutputStreamException"));
    }

}
