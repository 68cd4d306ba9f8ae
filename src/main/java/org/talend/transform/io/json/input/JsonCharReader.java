/*
 * Puts each supported Source behind a single Reader and keeps the public and system ids the source
 * carries. All reading and closing is delegated to the reader chosen in the constructor.
 */
package org.talend.transform.io.json.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.ObjectSource;
import org.xml.sax.SAXException;

/**
 * The characters of a JSON input: the reader of a StreamSource, else its input stream, else the
 * URL of its system id, or the String or Reader of an ObjectSource. Bytes are decoded with the
 * given encoding, UTF-8 when none is given.
 */
public class JsonCharReader extends Reader {

  private static final String DEFAULT_ENCODING = "UTF-8";

  private final Reader _reader;
  private final String _publicId;
  private final String _systemId;

  public JsonCharReader(Source input, String encoding) throws IOException, SAXException {
    // The charset is used only when bytes must be decoded; a String or a Reader is used as it is.
    // An unknown encoding name makes InputStreamReader throw UnsupportedEncodingException, which
    // is an IOException.
    String charset = encoding == null ? DEFAULT_ENCODING : encoding;
    if (input instanceof StreamSource) {
      StreamSource streamSource = (StreamSource) input;
      _publicId = streamSource.getPublicId();
      if (streamSource.getReader() != null) {
        // Order matters here: a StreamSource that holds both a reader and a stream is read through
        // its reader.
        _reader = streamSource.getReader();
      } else if (streamSource.getInputStream() != null) {
        _reader = new InputStreamReader(streamSource.getInputStream(), charset);
      } else if (streamSource.getSystemId() != null) {
        // The system id must be a URL, e.g. file:/data/in.json; a bare path throws
        // MalformedURLException. The stream opened here is closed only by close().
        InputStream inputStream = new URL(streamSource.getSystemId()).openStream();
        _reader = new InputStreamReader(inputStream, charset);
      } else {
        throw new SAXException(Messages.getMessage("JsonCharReader.EmptyStreamSource"));
      }
    } else if (input instanceof ObjectSource && ((ObjectSource) input).getObject() instanceof String) {
      // An ObjectSource has no public id. Its system id is still taken after the branches.
      _publicId = null;
      _reader = new StringReader((String) ((ObjectSource) input).getObject());
    } else if (input instanceof ObjectSource && ((ObjectSource) input).getObject() instanceof Reader) {
      _publicId = null;
      _reader = (Reader) ((ObjectSource) input).getObject();
    } else {
      // For an ObjectSource the message names the wrapped object, else the source itself. A null
      // input also ends up here, because instanceof is false for null.
      throw new SAXException(Messages.getMessage("JsonCharReader.UnsupportedSource",
                                                 input instanceof ObjectSource ? ((ObjectSource) input).getObject()
                                                                               : input));
    }
    // Taken after the branches, so every accepted source keeps its own system id.
    _systemId = input.getSystemId();
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    // End of input is the -1 of the wrapped reader.
    return _reader.read(cbuf, off, len);
  }

  @Override
  public void close() throws IOException {
    // Closes whatever the source supplied, including a Reader the caller passed in.
    _reader.close();
  }

  public String getPublicId() {
    return _publicId;
  }

  public String getSystemId() {
    return _systemId;
  }
}
