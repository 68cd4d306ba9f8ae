package org.talend.transform.runtime.base.map.executor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.talend.transform.io.SingleSourceXMLReader;
import org.talend.transform.io.SourceXMLReader;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Splits the document of a reader at its stream element: each stream element is passed as a
 * document of its own, inside the elements that enclose it (its ancestors, replayed for each
 * document). Content outside the stream elements and their ancestors is not passed. A document
 * without any stream element is passed as its root element alone.
 */
public class StreamingXMLReader extends XMLFilterImpl implements SourceXMLReader {

    /**
     * Path of qualified names from the root, as "/a/b/c"; prefixes are part of the match.
     */
    private final String _streamElemPath;

    private final SingleSourceXMLReader _reader;

    private final StreamingStatus _status;

    /** Paths of the open elements. */
    private final Deque<String> _paths = new ArrayDeque<>();

    /** Open ancestors of the stream element. */
    private final List<StartElement> _ancestors = new ArrayList<>();

    /** Prefix mappings waiting for the element that declares them. */
    private final List<String[]> _prefixes = new ArrayList<>();

    /** Ancestors of the document being passed, to be closed when it ends. */
    private List<StartElement> _chunkAncestors;

    private StartElement _streamElement;

    private StartElement _root;

    /** Depth in the stream element being passed, 0 outside. */
    private int _depth;

    /**
     * Documents started so far; 0 at the end means no stream element was found.
     */
    private int _chunks;

    public StreamingXMLReader(String streamElemPath, SingleSourceXMLReader reader, StreamingStatus status) {
        super(reader);
        _streamElemPath = streamElemPath;
        _reader = reader;
        _status = status;
    }

    @Override
    public void parse() throws IOException, SAXException {
        // Parses straight from the source reader, which has its own input, with this filter as its
        // handlers.
        _reader.setContentHandler(this);
        _reader.setErrorHandler(this);
        _reader.parse();
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        // The input source is ignored; the reader parses its own source.
        parse();
    }

    @Override
    public void startDocument() throws SAXException {
        // Everything is reset so one instance can parse again.
        _paths.clear();
        _ancestors.clear();
        _prefixes.clear();
        _chunkAncestors = null;
        _root = null;
        _depth = 0;
        _chunks = 0;
    }

    @Override
    public void endDocument() throws SAXException {
        // The open document is closed here, the only place it is marked last.
        if (_chunkAncestors != null) {
            endChunk(true);
        } else if (_chunks == 0) {
            // No stream element: one document with the root element alone.
            _status.setFirst(true);
            _status.setLast(true);
            super.startDocument();
            // Null only when the document has no element at all.
            if (_root != null) {
                _root.start(getContentHandler());
                _root.end(getContentHandler());
            }
            super.endDocument();
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Outside a stream element the mappings are kept with the next element and replayed with
        // it in every document.
        if (_depth > 0) {
            super.startPrefixMapping(prefix, uri);
        } else {
            _prefixes.add(new String[] { prefix, uri });
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // Outside a stream element, the mappings are ended with the elements that declare them.
        if (_depth > 0) {
            super.endPrefixMapping(prefix);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // "/a" and "b" give "/a/b".
        String path = (_paths.isEmpty() ? "" : _paths.peek()) + "/" + qName;
        _paths.push(path);
        if (_depth > 0) {
            _depth++;
            super.startElement(uri, localName, qName, atts);
            return;
        }
        // Built for every element outside a stream element, so the pending mappings are taken even
        // by an element that is then dropped.
        StartElement element = new StartElement(path, uri, localName, qName, atts, _prefixes);
        _prefixes.clear();
        // Kept so a document without a stream element still passes its root.
        if (_root == null) {
            _root = element;
        }
        if (path.equals(_streamElemPath)) {
            // The previous document ends only now, as not last, since another stream element
            // follows.
            if (_chunkAncestors != null) {
                endChunk(false);
            }
            startChunk();
            _streamElement = element;
            _depth = 1;
            element.start(getContentHandler());
        } else if (_streamElemPath.startsWith(path + "/")) {
            _ancestors.add(element);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String path = _paths.pop();
        if (_depth > 0) {
            _depth--;
            if (_depth == 0) {
                // The document stays open until the next stream element or the end shows whether
                // it is the last one.
                _streamElement.end(getContentHandler());
            } else {
                super.endElement(uri, localName, qName);
            }
        } else if (!_ancestors.isEmpty() && _ancestors.get(_ancestors.size() - 1).getPath().equals(path)) {
            _ancestors.remove(_ancestors.size() - 1);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_depth > 0) {
            super.characters(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (_depth > 0) {
            super.ignorableWhitespace(ch, start, length);
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        if (_depth > 0) {
            super.processingInstruction(target, data);
        }
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        if (_depth > 0) {
            super.skippedEntity(name);
        }
    }

    private void startChunk() throws SAXException {
        _status.setFirst(_chunks == 0);
        _status.setLast(false);
        _chunks++;
        super.startDocument();
        // A copy, since ancestors may close while this document is still open, and it must close
        // the ones it started.
        _chunkAncestors = new ArrayList<>(_ancestors);
        for (StartElement ancestor : _chunkAncestors) {
            ancestor.start(getContentHandler());
        }
    }

    private void endChunk(boolean last) throws SAXException {
        _status.setLast(last);
        // Innermost first, the reverse of the start order.
        for (int i = _chunkAncestors.size() - 1; i >= 0; i--) {
            _chunkAncestors.get(i).end(getContentHandler());
        }
        _chunkAncestors = null;
        super.endDocument();
    }

    /**
     * A start element event kept to be replayed, with the prefix mappings it declares.
     */
    private static final class StartElement {

        private final String _path;
        private final String _uri;
        private final String _localName;
        private final String _qName;
        private final Attributes _atts;
        private final List<String[]> _prefixes;

        StartElement(String path, String uri, String localName, String qName, Attributes atts, List<String[]> prefixes) {
            _path = path;
            _uri = uri;
            _localName = localName;
            _qName = qName;
            // Copied because a parser may reuse its Attributes object once startElement returns.
            _atts = new AttributesImpl(atts);
            // Copied because the caller clears its list right after.
            _prefixes = new ArrayList<>(prefixes);
        }

        String getPath() {
            return _path;
        }

        void start(ContentHandler handler) throws SAXException {
            for (String[] prefix : _prefixes) {
                handler.startPrefixMapping(prefix[0], prefix[1]);
            }
            handler.startElement(_uri, _localName, _qName, _atts);
        }

        /**
         * Mappings end after the element, mirroring start().
         */
        void end(ContentHandler handler) throws SAXException {
            handler.endElement(_uri, _localName, _qName);
            for (String[] prefix : _prefixes) {
                handler.endPrefixMapping(prefix[0]);
            }
        }
    }
}
