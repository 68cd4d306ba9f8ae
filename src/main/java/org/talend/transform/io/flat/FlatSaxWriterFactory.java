/*
 * Creates a FlatSaxWriter for one of several kinds of output target, wrapping a Writer or
 * OutputStream in a FlatSaxWriterOutput. getWriter first checks for an ObjectResult holding a
 * Writer or OutputStream, then for a StreamResult whose output stream, writer or system id is set,
 * and opens a buffered file stream in the last case. Any other target ends in an
 * IOConfigException. getConfiguration delegates to the inherited three-argument overload.
 */
package org.talend.transform.io.flat;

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
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;

public class FlatSaxWriterFactory extends FlatSaxFactoryBase implements SaxWriterFactory
{
    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String,Object> executionProperties, 
                               Result result)
    {
        // The cast assumes the caller passes a FlatConfiguration; any other RepConfiguration fails
        // here with a ClassCastException.
        FlatConfiguration writerConfig = (FlatConfiguration) config;
        if (result instanceof ObjectResult) {
            ObjectResult objectResult = (ObjectResult) result;
            Object object = objectResult.getObject();
            // An ObjectResult holding neither a Writer nor an OutputStream falls through to the
            // exception at the end of the method.
            if (object instanceof Writer) {
                Writer writer = (Writer) object;
                return new FlatSaxWriter(schema, new FlatSaxWriterOutput(writer), writerConfig);
            }
            else if (object instanceof OutputStream) {
                OutputStream outputStream = (OutputStream) object;
                return new FlatSaxWriter(schema, new FlatSaxWriterOutput(outputStream), writerConfig);
            }
        } 
        else if (result instanceof StreamResult) {
            StreamResult streamResult = (StreamResult) result;
            // Output stream wins over writer, and writer over system id, so a StreamResult
            // carrying both a stream and a writer writes to the stream.
            if (streamResult.getOutputStream() != null) {
                return new FlatSaxWriter(schema, new FlatSaxWriterOutput(streamResult.getOutputStream()), writerConfig);
            }
            else if (streamResult.getWriter() != null) {
                return new FlatSaxWriter(schema, new FlatSaxWriterOutput(streamResult.getWriter()), writerConfig);
            }
            else if (streamResult.getSystemId() != null) {
                try {
                    String systemId = streamResult.getSystemId();
                    // The system id must be a URI the File constructor accepts, such as
                    // "file:/tmp/out.csv"; the file is created or truncated and buffered here.
                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
                    return new FlatSaxWriter(schema, new FlatSaxWriterOutput(outputStream), writerConfig);
                }
                catch (FileNotFoundException err) {
                    // getWriter declares no checked exceptions, so checked I/O and URI errors are
                    // wrapped in IOConfigException.
                    throw new IOConfigException(err);
                }
                catch (URISyntaxException err) {
                    throw new IOConfigException(err);
                }
            }
        }
        // Reached for unknown Result types, for a StreamResult with stream, writer and system id
        // all null, or for an ObjectResult with an unusable object; the system id in the message
        // may be null.
        throw new IOConfigException(Messages.getMessage("FlatSaxWriterFactory.UnsupportedResult", result.getSystemId()));
    }

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // Passes false as the third argument of the inherited overload.
        return getConfiguration(elemIOConfig, schema, false);
    }
}
