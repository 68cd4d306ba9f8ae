/*
 * Turns a Source into one BufferedReader for the character readers built on this base.
 * StreamSource and ObjectSource are the only source types accepted. Failures reading the input
 * come out as SAXException.
 */
package org.talend.transform.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * Base of the readers of character data.
 */
public abstract class AbstractSaxCharacterReader extends AbstractSaxReader {

    /**
     * A StreamSource gives its reader, else its input stream, else the URL of its system id, the
     * bytes being decoded with the encoding; an ObjectSource gives a String or a Reader.
     */
    protected BufferedReader getReader(Source input, String encoding) throws SAXException {
        Reader reader;
        try {
            // The branches are tried in order, so a StreamSource holding both a reader and a
            // stream uses the reader and ignores the encoding.
            if (input instanceof StreamSource) {
                StreamSource streamSource = (StreamSource) input;
                if (streamSource.getReader() != null) {
                    reader = streamSource.getReader();
                } else if (streamSource.getInputStream() != null) {
                    reader = toReader(streamSource.getInputStream(), encoding);
                } else if (streamSource.getSystemId() != null) {
                    // A system id that is not a valid URL raises MalformedURLException, an
                    // IOException, so it is wrapped below just like a failed open.
                    reader = toReader(new URL(streamSource.getSystemId()).openStream(), encoding);
                } else {
                    throw new SAXException(Messages.getMessage("AbstractSaxCharacterReader.EmptyStreamSource"));
                }
            } else if (input instanceof ObjectSource && ((ObjectSource) input).getObject() instanceof String) {
                reader = new StringReader((String) ((ObjectSource) input).getObject());
            } else if (input instanceof ObjectSource && ((ObjectSource) input).getObject() instanceof Reader) {
                reader = (Reader) ((ObjectSource) input).getObject();
            } else {
                // For an ObjectSource the message names the object it holds, so a Map or
                // Collection shows what was refused; otherwise it names the source itself.
                throw new SAXException(Messages.getMessage("AbstractSaxCharacterReader.UnsupportedSource",
                        input instanceof ObjectSource ? ((ObjectSource) input).getObject() : input));
            }
        } catch (IOException e) {
            // Also catches the UnsupportedEncodingException that toReader raises when the encoding
            // name is unknown.
            throw new SAXException(e);
        }
        // A BufferedReader given by the caller is returned as is rather than wrapped twice.
        return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    private static Reader toReader(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
        // With no encoding, InputStreamReader decodes with the platform default charset.
        return encoding == null ? new InputStreamReader(inputStream) : new InputStreamReader(inputStream, encoding);
    }
}
