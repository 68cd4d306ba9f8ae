package org.talend.transform.runtime.base.map.executor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Merges the documents a streamed run writes, one per stream element read, into one document: the
 * ancestors of the output stream element are written from the first document and closed from the
 * last one, the content below them is written from every document. Without a stream element path,
 * the root element is the one written once.
 */
public class StreamingXMLWriter extends WrapperContentHandler {

    /**
     * Null or empty: only the root element is kept open across documents.
     */
    private final String _streamElemPath;

    private final StreamingStatus _status;

    /** Open elements, each with the prefix mappings it declares. */
    private final Deque<OpenElement> _elements = new ArrayDeque<>();

    /** Prefix mappings waiting for the element that declares them. */
    private final List<String[]> _prefixes = new ArrayList<>();

    public StreamingXMLWriter(ContentHandler writer, String streamElemPath, StreamingStatus status) {
        _streamElemPath = streamElemPath;
        _status = status;
        setContentHandler(writer);
    }

    @Override
    public void startDocument() throws SAXException {
        // Every input document starts with no open elements.
        _elements.clear();
        _prefixes.clear();
        // Only the first document opens the output document and only the last closes it.
        if (_status.isFirst()) {
            super.startDocument();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (_status.isLast()) {
            super.endDocument();
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Held until the next element, so a mapping is written only when its element is.
        _prefixes.add(new String[] { prefix, uri });
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // Ended with the element that declares the mapping, when that element is written.
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Built like the reader's paths, from qualified names, so the stream path must use the
        // same prefixes.
        String path = (_elements.isEmpty() ? "" : _elements.peek()._path) + "/" + qName;
        // The element is not pushed yet, hence size + 1; without a stream path only depth 1 is an
        // ancestor.
        OpenElement element = new OpenElement(path, isAncestor(path, _elements.size() + 1), _prefixes);
        _prefixes.clear();
        _elements.push(element);
        // Ancestors are written from the first document only, everything else from every document.
        if (!element._ancestor || _status.isFirst()) {
            for (String[] prefix : element._prefixes) {
                super.startPrefixMapping(prefix[0], prefix[1]);
            }
            super.startElement(uri, localName, qName, atts);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        OpenElement element = _elements.pop();
        // Ancestors stay open between documents, so later content lands inside them; they close
        // from the last one.
        if (!element._ancestor || _status.isLast()) {
            super.endElement(uri, localName, qName);
            for (String[] prefix : element._prefixes) {
                super.endPrefixMapping(prefix[0]);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inContent()) {
            super.characters(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (inContent()) {
            super.ignorableWhitespace(ch, start, length);
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        if (inContent()) {
            super.processingInstruction(target, data);
        }
    }

    private boolean isAncestor(String path, int depth) {
        // "/a/b" is an ancestor of "/a/b/c"; the stream element itself is not, so it is written
        // from every document.
        return _streamElemPath == null || _streamElemPath.isEmpty() ? depth == 1 : _streamElemPath.startsWith(path + "/");
    }

    /** Text and instructions are written inside the content only, not between ancestors. */
    private boolean inContent() {
        // Text between ancestors would repeat once per document, so it is dropped.
        return !_elements.isEmpty() && !_elements.peek()._ancestor;
    }

    private static final class OpenElement {

        private final String _path;
        private final boolean _ancestor;
        private final List<String[]> _prefixes;

        OpenElement(String path, boolean ancestor, List<String[]> prefixes) {
            _path = path;
            _ancestor = ancestor;
            _prefixes = new ArrayList<>(prefixes);
        }
    }
}
