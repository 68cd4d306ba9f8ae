/*
 * Turns a JAXP Source into a BytesStream for the COBOL reader. The Source is first resolved to an
 * InputStream and buffered unless it is already a BufferedInputStream. It is then wrapped in an
 * InputBytesStream, or in the CRLF-to-LF variant when the configuration asks for it. When variable
 * blocked format is on, two nested DWBytesStream layers are added on top. A null or unsupported
 * source raises a SAXException with a message from Messages, and URL and I/O errors are wrapped in
 * SAXException.
 */
package org.talend.transform.io.cobol;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.utils.ReaderInputStream;
import org.xml.sax.SAXException;

public class BytesStreamFactory {
    public static BytesStream create(CobolConfiguration config, Source input) throws SAXException {
        final String systemId = input.getSystemId();
        // Only a StreamSource carries a public ID; both IDs are passed on to the byte stream.
        final String publicId = (input instanceof StreamSource) ? ((StreamSource)input).getPublicId() : null;
        
        final InputStream is = getInputStream(input);
        InputBytesStream ibs = null;
        if (config.isInputReplaceAllCRLFWithLF()) {
            ibs = new CRLFtoLFBytesStream(is, systemId, publicId);
        }
        else {
            ibs = new InputBytesStream(is, systemId, publicId);
        }
        
        if (config.getInputVariableBlockedFormat()) {
            // The InputBytesStream is wrapped twice, each DWBytesStream taking the previous layer
            // as its source.
            return new DWBytesStream(new DWBytesStream(ibs));
        }
        else {
            return ibs;
        }
    }
    
    private static InputStream getInputStream(Source input) throws SAXException {
        if (input == null) {
            throw new SAXException(Messages.getMessage("CobolSaxReader.NullSource"));
        }

        InputStream is = null;
        // StreamSource and ObjectSource are the only accepted Source types.
        if (input instanceof StreamSource) {
            // Get inputStream/Reader/SystemId out of StreamSource
            is = getInputStream((StreamSource)input);
        }
        else if (input instanceof ObjectSource) {
            // Get inputStream out of ObjectSource
            is = getInputStream((ObjectSource)input);
        }
        else {
            throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedSource", input.getClass().getName()));
        }
            
        return (is instanceof BufferedInputStream) ? is : new BufferedInputStream(is);
    }
    
    private static InputStream getInputStream(StreamSource input) throws SAXException {
        try {
            InputStream is = null;
            // Resolution order is the input stream, then the system ID opened as a URL, then the
            // reader adapted through ReaderInputStream; the first one present is used.
            if (input.getInputStream() != null) {
                is = input.getInputStream();
            }
            else if (input.getSystemId() != null) {
                // The system ID must parse as a URL; a bare path with no scheme throws
                // MalformedURLException, which is rethrown as SAXException below.
                URL url = new URL(input.getSystemId());
                is = url.openStream();
            }
            else if (input.getReader() != null) {
                is = new ReaderInputStream(input.getReader());
            }
            else
                throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedStreamSource"));
            
            return is;
        }
        catch (MalformedURLException e) {
            throw new SAXException(e);
        }
        catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Accepts an InputStream as is, a ByteBuffer or a byte array; a null object or any other type
     * raises SAXException.
     */
    private static InputStream getInputStream(ObjectSource input) throws SAXException {
        Object content = input.getObject();
        if (content == null) {
            throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedObjectSource", content));            
        }
        else if (content instanceof InputStream) {
            return (InputStream)content;
        }
        else if (content instanceof ByteBuffer) {
            // The bytes between the buffer's position and limit, read from a copy of the buffer
            final ByteBuffer buffer = ((ByteBuffer)content).duplicate();
            final byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
            return new ByteArrayInputStream(payload);
        }
        else if (content instanceof byte[]) {
            final byte[] payload = (byte[])content;
            // ByteArrayInputStream reads the given array directly, so later changes to the array
            // are seen by the stream.
            return new ByteArrayInputStream(payload);
        }
        else {
            throw new SAXException(Messages.getMessage("CobolSaxReader.UnsupportedObjectSource", input.getObject().getClass().getName()));
        }
    }
}
