/*
 * Wraps another XmlSaxCommonWriter and forwards SAX events to it, adding newlines and space
 * indentation around elements, dropping whitespace-only text before an element's first real data,
 * and optionally leaving out the XML declaration or all namespace information. Nesting is tracked
 * by _depth, which sets the indent width, and by state plus stateStack, which record whether the
 * open element has seen a child element or data. endElement uses that record to decide whether its
 * closing tag goes on a new line. Events must arrive in well-formed SAX order, since each
 * endElement pops what its startElement pushed.
 */
package org.talend.transform.io.xml;

import java.util.Stack;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxPrettyWriter extends DefaultHandler implements XmlSaxCommonWriter {

    /**
     * What the innermost open element has produced so far: nothing, at least one child element, or
     * non-whitespace text.
     */
    enum State {
        SEEN_NOTHING, SEEN_ELEMENT, SEEN_DATA
    }

    private State state = State.SEEN_NOTHING;

    /**
     * One entry per open element, always SEEN_ELEMENT, because once a child closes its parent has
     * seen an element; endElement pops it back into state.
     */
    private Stack<State> stateStack = new Stack<>();

    private final XmlSaxCommonWriter _saxWriter;
    private final boolean _indent;
    private final int _indentCount;
    private final boolean _omitXMLDeclaration;
    private final boolean _suppressNamespaces;
    /**
     * Number of open elements: 0 before the root start tag, 1 inside the root; indent() multiplies
     * it by _indentCount.
     */
    private int _depth;

    public XmlSaxPrettyWriter(XmlSaxCommonWriter saxWriter, boolean indent, int indentCount, boolean omitXMLDeclaration,
                              boolean suppressNamespaces) {
        _saxWriter = saxWriter;
        _indent = indent;
        _indentCount = indentCount;
        _omitXMLDeclaration = omitXMLDeclaration;
        _suppressNamespaces = suppressNamespaces;
    }

    @Override
    public void startDocument() throws SAXException {
        // When the declaration is omitted, startDocument is not forwarded at all, so the wrapped
        // writer writes no declaration and no newline follows.
        if (_omitXMLDeclaration) {
            return;
        }
        _saxWriter.startDocument();
        newLine();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Bindings are dropped here because suppressed names are rewritten without prefixes or
        // URIs, so nothing would refer to them.
        if (_suppressNamespaces) {
            return;
        }
        _saxWriter.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        if (_suppressNamespaces) {
            return;
        }
        _saxWriter.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Marks the parent as having a child element; the new element itself starts at
        // SEEN_NOTHING.
        stateStack.push(State.SEEN_ELEMENT);
        state = State.SEEN_NOTHING;
        if (_depth > 0) {
            newLine();
        }
        // Called before _depth++, so the root (depth 0) is not indented and a child of the root
        // gets _indentCount spaces.
        indent();
        if (_suppressNamespaces) {
            // Example: qName ns1:item becomes ns1_item with an empty URI, so the wrapped writer
            // treats it as unqualified.
            Attributes targetAtts = suppressNamespaces(atts);
            String targetLocalName = suppressPrefix(qName);
            _saxWriter.startElement("", targetLocalName, targetLocalName, targetAtts);
        } else {
            _saxWriter.startElement(uri, localName, qName, atts);
        }
        _depth++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Decremented first so the closing tag gets the same indent width as its start tag.
        _depth--;
        // Only elements that contained a child element close on a new line; one holding only text
        // or nothing stays on one line, e.g. <a>text</a>.
        if (state == State.SEEN_ELEMENT) {
            newLine();
            indent();
        }
        if (_suppressNamespaces) {
            String targetLocalName = suppressPrefix(qName);
            _saxWriter.endElement("", targetLocalName, targetLocalName);
        } else {
            _saxWriter.endElement(uri, localName, qName);
        }
        state = stateStack.pop();
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // Leading whitespace is skipped until the element has seen data: with state SEEN_NOTHING
        // and chunk "  ab", i stops at 2 and only "ab" is forwarded, while a whitespace-only chunk
        // leaves i equal to length and writes nothing. Once SEEN_DATA, i stays 0 and whole chunks
        // pass through. The stripping happens even when _indent is false.
        int i = 0;
        if (state != State.SEEN_DATA) {
            for (; i < length; i++) {
                if (!Character.isWhitespace(ch[start + i])) {
                    state = State.SEEN_DATA;
                    break;
                }
            }
        }
        if (i < length) {
            _saxWriter.characters(ch, start + i, length - i);
        }
    }

    private void indent() throws SAXException {
        // Example: _indentCount 2 at depth 3 writes 6 spaces; a zero or negative count or depth
        // writes nothing.
        if (!_indent || _indentCount <= 0 || _depth <= 0) {
            return;
        }
        int n = _indentCount * _depth;
        char[] ch = new char[n];
        for (int i = 0; i < n; i++) {
            ch[i] = ' ';
        }
        _saxWriter.characters(ch, 0, n);
    }

    private void newLine() throws SAXException {
        if (!_indent) {
            return;
        }
        _saxWriter.characters("\n".toCharArray(), 0, 1);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        _saxWriter.setDocumentLocator(locator);
    }

    @Override
    public void endDocument() throws SAXException {
        _saxWriter.endDocument();
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        _saxWriter.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        _saxWriter.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        _saxWriter.skippedEntity(name);
    }

    @Override
    public void setErrorHandler(SaxWriterErrorHandler handler) {
        _saxWriter.setErrorHandler(handler);
    }

    @Override
    public SaxWriterErrorHandler getErrorHandler() {
        return _saxWriter.getErrorHandler();
    }

    @Override
    public RepConfiguration getRepConfiguration() {
        return _saxWriter.getRepConfiguration();
    }

    /**
     * Builds a fresh attribute list without xmlns or xmlns:* declarations, renaming each remaining
     * name with suppressPrefix and giving it an empty URI; types and values are carried over.
     */
    private Attributes suppressNamespaces(Attributes atts) {
        AttributesImpl attributes = new AttributesImpl();
        int len = atts.getLength();
        for (int i = 0; i < len; i++) {
            String qName = atts.getQName(i);
            if (qName.startsWith("xmlns:") || qName.equals("xmlns")) {
                continue;
            }
            String targetLocalName = suppressPrefix(qName);
            attributes.addAttribute("", targetLocalName, targetLocalName, atts.getType(i), atts.getValue(i));
        }
        return attributes;
    }

    /**
     * Splits at the first colon: "p:item" gives "p_item", any prefix starting with "default" (e.g.
     * "default:item") is dropped to give "item", and names with no colon or a leading colon come
     * back unchanged.
     */
    private String suppressPrefix(String qName) {
        int pos = qName.indexOf(':');
        if (pos > 0) {
            String prefix = qName.substring(0, pos);
            String localName = qName.substring(pos + 1);
            if (prefix.startsWith("default")) {
                return localName;
            } else {
                return prefix + '_' + localName;
            }
        } else {
            return qName;
        }
    }

    @Override
    public String reportStatus() {
        return _saxWriter.reportStatus();
    }

}
