/*
 * Pulls a character or byte sink out of a JAXP Result and adapts it into a Writer. getOutputStream
 * and getWriter accept either an ObjectResult wrapping the sink or a StreamResult, and return null
 * when no sink of that kind is present. toWriter prefers an existing Writer, then an OutputStream,
 * then opens a buffered file stream at the result's system ID, and wraps any stream in a UTF-8
 * OutputStreamWriter.
 */
package org.talend.transform.io.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.Messages;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.config.IOConfigException;

public class StreamResultUtils {

    private static final String DEFAULT_ENCODING = "UTF-8";

    public static OutputStream getOutputStream(Result result) {
        // An ObjectResult counts only when its wrapped object is an OutputStream; any other object
        // falls through to null.
        if (result instanceof ObjectResult) {
            Object object = ((ObjectResult) result).getObject();
            if (object instanceof OutputStream) {
                return (OutputStream) object;
            }
        } else if (result instanceof StreamResult) {
            return ((StreamResult) result).getOutputStream();
        }

        return null;
    }

    public static Writer getWriter(Result result) {
        if (result instanceof ObjectResult) {
            Object object = ((ObjectResult) result).getObject();
            if (object instanceof Writer) {
                return (Writer) object;
            }
        } else if (result instanceof StreamResult) {
            return ((StreamResult) result).getWriter();
        }

        return null;
    }
    
    public static Writer toWriter(StreamResult streamResult) {
        try {
            Writer writer = StreamResultUtils.getWriter(streamResult);
            if (writer != null) {
                return writer;
            }

            OutputStream outputStream = StreamResultUtils.getOutputStream(streamResult);
            if (outputStream == null) {
                String systemId = streamResult.getSystemId();
                if (systemId != null) {
                    // The system ID is read as a file URI such as file:/tmp/out.xml; a URI syntax
                    // error or a file that cannot be opened is rethrown below as
                    // IOConfigException.
                    outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
                }
            }

            if (outputStream == null) {
                throw new IOConfigException(Messages.getMessage("StreamResultUtils.InvalidStreamResult"));
            }

            // Bytes are always encoded as UTF-8 here, whatever encoding is configured elsewhere.
            return new OutputStreamWriter(outputStream, DEFAULT_ENCODING);
            
        } catch (FileNotFoundException | UnsupportedEncodingException | URISyntaxException e) {
            throw new IOConfigException(Messages.getMessage("StreamResultUtils.InvalidStreamResult"), e);
        }
    }

}
