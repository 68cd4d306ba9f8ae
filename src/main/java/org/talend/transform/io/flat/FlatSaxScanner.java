/*
 * Wraps a CharScanner over a Reader resolved from a JAXP Source and exposes look-ahead matching of
 * initiators and terminators, plus the position data SAX expects from a Locator. A StreamSource is
 * read through its Reader, then its InputStream, then its system id URL. An ObjectSource may hold
 * a Reader, an InputStream, a ByteBuffer or a byte array. Binary input goes through
 * ByteInputStreamReader, and other input goes through InputStreamReader with the configured
 * encoding. When a release character is discarded, its line and column are remembered so that the
 * next look-ahead at that spot reports no match.
 */
package org.talend.transform.io.flat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.flat.antlr.CharBuffer;
import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.io.flat.antlr.CharStreamException;
import org.talend.transform.io.flat.antlr.MismatchedCharException;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class FlatSaxScanner implements Locator, Closeable {

    private static final Logger _log = LoggerFactory.getLogger(FlatSaxScanner.class);

    private final CharScanner _charScanner;

    private String _systemId;

    private String _publicId;

    /**
     * Line and column at which a release character was last discarded; -1 until the first discard.
     */
    private int _ignoreLine = -1;

    private int _ignoreColumn = -1;

    public FlatSaxScanner(Source input, FlatConfiguration config) throws SAXException {
        this._charScanner = createCharScanner(input, config.getEncoding(), config.getNewLineToUse(), config.isBinaryPhysicalEncoding());
    }

    /**
     * Only the first character of release is used. The call returns true without reading input
     * when type is 5, or when type is 3 and initTerm is null.
     */
    public boolean lookAheadMatch(String initTerm, String release, int type, int flags) throws CharStreamException {

        int releaseChar = -1;
        if (release != null) {
            releaseChar = release.charAt(0);
        }
        if ((initTerm == null && type == 3)
                || type == 5) {
            return true;
        }

        if (initTerm != null && releaseChar != -1) {

            // A release character was already discarded at this position
            if (getColumnNumber() == _ignoreColumn && getLineNumber() == _ignoreLine) {

                if (_log.isDebugEnabled()) {
                    _log.debug("previously matched release at col: " + _ignoreColumn);
                }

                return false;
            }
            // With release '\' and terminator ",", the input "\," has its release discarded and
            // its position recorded, and the call returns false.
            if (_charScanner.LARaw(1) == releaseChar && _charScanner.LARaw(2) == initTerm.charAt(0)) {

                if (_log.isDebugEnabled()) {
                    _log.debug("discard release: " + new String(new char[] { (char) releaseChar }) + " line: "
                            + getLineNumber() + " col: " + getColumnNumber());
                }

                _charScanner.discard();
                _ignoreColumn = getColumnNumber();
                _ignoreLine = getLineNumber();
                return false;
            }
        }

        char lastChar = 0;

        if (type == 2) {
            lastChar = '\uffff';
        }

        // The last argument is true only when bit 2 of flags is clear.
        if (_charScanner.checkMatch(initTerm, lastChar, (flags & 2) == 0) == false) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when term is null or empty, or when the next raw character equals term's first
     * character.
     */
    public boolean shouldLookForStop(String term) throws CharStreamException {

        if (term == null || term.length() == 0) {
            return true;
        }

        char c = this._charScanner.LARaw(1);
        if (term.charAt(0) == c) {
            return true;
        }

        return false;

    }

    public void consumeUntilColumn(int column) throws CharStreamException {
        _charScanner.consumeUntilColumn(column);
    }

    public boolean checkEof() throws CharStreamException {
        return _charScanner.checkMatch('\uffff');
    }

    public void matchNotEof(FlatElemNode delimElem) throws MismatchedCharException, CharStreamException {

        _charScanner.matchNot(delimElem, '\uffff');
    }

    public void match(FlatElemNode delimElem, String s) throws MismatchedCharException, CharStreamException {

        _charScanner.match(delimElem, s);
    }

    private CharScanner createCharScanner(Source input, String encoding, String newLine, boolean binary) throws SAXException {
        CharScanner charScanner = new CharScanner(new CharBuffer(getReader(input, encoding, binary)));
        // A null newline falls back to the system line separator.
        charScanner.setNewLineString((newLine == null) ? System.getProperty("line.separator") : newLine);
        return charScanner;
    }

    private Reader getReader(Source input, String encoding, boolean binary) throws SAXException {
        // The system id is recorded before dispatch, even when the source type turns out to be
        // unsupported.
        _systemId = input.getSystemId();

        if (input instanceof StreamSource) {
            return new BufferedReader(getReader((StreamSource) input, encoding, binary));
        } else if (input instanceof ObjectSource) {
            return new BufferedReader(getReader((ObjectSource) input, encoding, binary));
        } else {
            throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedSource", input.getClass().getName()));
        }
    }

    private Reader getReader(StreamSource input, String encoding, boolean binary) throws SAXException {
        _publicId = input.getPublicId();

        try {
            // The Reader takes precedence over the InputStream, which takes precedence over
            // opening the system id as a URL; when none is set, the call throws SAXException.
            if (input.getReader() != null) {
                return input.getReader();
            } else if (input.getInputStream() != null) {
                return getReader(input.getInputStream(), encoding, binary);
            } else if (input.getSystemId() != null) {
                return getReader(new URL(input.getSystemId()).openStream(), encoding, binary);
            } else {
                throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedStreamSource"));
            }
        } catch (MalformedURLException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private Reader getReader(ObjectSource input, String encoding, boolean binary) throws SAXException {
        Object content = input.getObject();

        // A null object throws SAXException, just as an unsupported type does.
        if (content == null) {
            throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedObjectSource", content));
        } else if (content instanceof Reader) {
            return (Reader) content;
        } else if (content instanceof InputStream) {
            return getReader((InputStream) content, encoding, binary);
        } else if (content instanceof ByteBuffer) {
            // The bytes between the buffer's position and limit, read from a copy of the buffer
            ByteBuffer buffer = ((ByteBuffer) content).duplicate();
            byte payload[] = new byte[buffer.remaining()];
            buffer.get(payload);
            return getReader(new ByteArrayInputStream(payload), encoding, binary);
        } else if (content instanceof byte[]) {
            byte payload[] = (byte[]) content;
            // ByteArrayInputStream reads the array in place.
            return getReader(new ByteArrayInputStream(payload), encoding, binary);
        } else {
            throw new SAXException(Messages.getMessage("FlatSaxReader.UnsupportedObjectSource", input.getObject().getClass().getName()));
        }
    }

    private Reader getReader(InputStream is, String encoding, boolean binary) throws SAXException {
        try {
            // Binary input ignores the encoding.
            if (binary) {
                return new ByteInputStreamReader(is);
            } else {
                // A null encoding uses the platform default charset; an unknown name throws
                // UnsupportedEncodingException, which is wrapped in a SAXException.
                return (encoding == null) ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
            }
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public int getLength() {
        return _charScanner.getTokenBuffer().length();
    }

    public String getText() {
        return _charScanner.getText();
    }

    public char[] getBuffer() {
        return _charScanner.getBuffer();
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        // Returns -1 when no scanner is present, as do getColumnNumber and getOffset.
        return (_charScanner == null) ? -1 : _charScanner.getLine();
    }

    @Override
    public int getColumnNumber() {
        return (_charScanner == null) ? -1 : _charScanner.getColumn();
    }

    public long getOffset() {
        return (_charScanner == null) ? -1L : _charScanner.getOffset();
    }

    public CharScanner get() {
        return _charScanner;
    }

    @Override
    public void close() throws IOException {
        _charScanner.close();
    }

}
