/*
 * Turns SAX events into XML text through a StAX XMLStreamWriter, working out which namespace
 * declarations each start tag needs. Bindings from startPrefixMapping, from element and attribute
 * names and, on the root, from the configuration collect in a pending context. startElement writes
 * the start tag, emits that context as xmlns attributes, tags it with the element's name and
 * pushes it on a stack that endElement pops when the same element closes. Prefix lookups search
 * the pending context and then the stack from innermost outwards, so inner bindings shadow outer
 * ones. A stack of open local names supplies the path reportStatus gives to errors.
 */
package org.talend.transform.io.xml;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriterError;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxWriter extends DefaultHandler implements XmlSaxCommonWriter {

    /**
     * One factory is shared by every instance; each constructor asks it for a new stream writer.
     */
    private static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    private static final String XML_VERSION = "1.0";

    private static final String TDM_DEFAULT_XML_PREFIX = "default";

    private static final String TDM_DEFAULT_OUTPUT_XML_PREFIX = "default_";

    private final XMLStreamWriter _xmlWriter;

    private final XmlConfiguration _repConfig;

    /**
     * Local names of open elements, root at the bottom; an empty stack means the next start tag is
     * the root.
     */
    private Stack<String> _hierarchy = new Stack<>();

    /**
     * Bindings gathered for the next start tag, or null when there are none; reset to null once
     * that tag is written.
     */
    private NamespaceContextImpl _pendingStartNamespaceContext;

    /**
     * One context per open element that declared bindings, each tagged with its element's QName;
     * elements that declared nothing have no entry.
     */
    private Stack<NamespaceContextImpl> _startedNamespaceContexts = new Stack<>();

    /**
     * Null until set; signalError then drops errors.
     */
    private SaxWriterErrorHandler _errorHandler;

    public XmlSaxWriter(OutputStream outputStream) {
        this(outputStream, new XmlConfiguration());
    }

    public XmlSaxWriter(Writer writer) {
        this(writer, new XmlConfiguration());
    }

    public XmlSaxWriter(Result result) {
        this(result, new XmlConfiguration());
    }

    /**
     * Only this constructor passes the configured encoding to the stream writer; the Writer and
     * Result forms do not. Creation failure is rethrown as the unchecked SaxWriterException.
     */
    public XmlSaxWriter(OutputStream outputStream, XmlConfiguration repConfig) {
        _repConfig = repConfig;
        try {
            _xmlWriter = XML_OUTPUT_FACTORY.createXMLStreamWriter(outputStream, repConfig.getEncoding());
        } catch (XMLStreamException e) {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.XMLWriterCreationFailed"), this, e);
        }
    }

    public XmlSaxWriter(Writer writer, XmlConfiguration repConfig) {
        _repConfig = repConfig;
        try {
            _xmlWriter = XML_OUTPUT_FACTORY.createXMLStreamWriter(writer);
        } catch (XMLStreamException e) {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.XMLWriterCreationFailed"), this, e);
        }
    }

    public XmlSaxWriter(Result result, XmlConfiguration repConfig) {
        _repConfig = repConfig;
        try {
            _xmlWriter = XML_OUTPUT_FACTORY.createXMLStreamWriter(result);
        } catch (XMLStreamException e) {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.XMLWriterCreationFailed"), this, e);
        }
    }

    @Override
    public void startDocument() throws SAXException {

        try {
            if(!_repConfig.getOmitXMLDeclaration()) {
                // The declaration carries the configured encoding and version 1.0, e.g. <?xml
                // version="1.0" encoding="UTF-8"?> for UTF-8.
                _xmlWriter.writeStartDocument(_repConfig.getEncoding(), XML_VERSION);
            }
        } catch (XMLStreamException e) {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.StartDocumentFailed"), this, e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // The binding is only queued; it is written on the next start tag, the element whose scope
        // it opens.
        String fixedPrefix = fixPrefix(prefix, uri);

        NamespaceAndPrefix nsp = new NamespaceAndPrefix(fixedPrefix, uri);
        addToPendingStartNamespaceContext(nsp);
    }

    /**
     * Nothing to write here because a scope ends with its element, when endElement pops that
     * element's context.
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // Nothing to do
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
        try {
            // Configured namespaces and the optional xsi binding are declared once, on the root
            // element.
            if (_hierarchy.isEmpty()) {
                // The root element
                addConfiguredNamespacesToPendingStart();
            }
            _hierarchy.push(localName);

            // Example: qName default:order with URI urn:o gives prefix "" and queues the binding
            // ""→urn:o, making urn:o the default namespace; an element with neither prefix nor URI
            // queues nothing.
            String prefix = fixPrefix(StringUtils.getPrefix(qName), namespaceURI);
            if (!prefix.isEmpty() || !namespaceURI.isEmpty()) {
                NamespaceAndPrefix nsp = new NamespaceAndPrefix(prefix, namespaceURI);
                addToPendingStartNamespaceContext(nsp);

            }
            // This element's own binding is already pending, so getDefaultNamespace sees it; the
            // example above is written unprefixed with xmlns="urn:o".
            if (namespaceURI.isEmpty()) {
                _xmlWriter.writeStartElement(localName);
            } else if (namespaceURI.equals(getDefaultNamespace())) {
                _xmlWriter.writeStartElement("", localName, namespaceURI);
            } else {
                _xmlWriter.writeStartElement(prefix, localName, namespaceURI);
            }

            // Attribute bindings join the pending context before it is written, so they are
            // declared on this same start tag.
            if (attrs != null) {
                addToPendingStartNamespaceContext(attrs);
            }
            // The start tag must be open first because StAX adds namespace and attribute output to
            // the current start tag; xmlns declarations go before ordinary attributes, and
            // writeAttributes then resolves prefixes with this element's context already on the
            // stack.
            if (_pendingStartNamespaceContext != null) {
                writeXmlnsAttributes(_pendingStartNamespaceContext);
                _pendingStartNamespaceContext.setStartingElement(new QName(namespaceURI, localName));
                _startedNamespaceContexts.push(_pendingStartNamespaceContext);
                _pendingStartNamespaceContext = null;
            }
            if (attrs != null) {
                writeAttributes(attrs);
            }
        } catch (XMLStreamException e) {
            // Only XMLStreamException is wrapped; a conflicting prefix raised by addNamespace
            // propagates as IllegalArgumentException.
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.StartElementFailed"), this, e);
        }
    }

    @Override
    public void characters(char[] chars, int start, int len) throws SAXException {
        try {
            _xmlWriter.writeCharacters(chars, start, len);
        } catch (XMLStreamException e) {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.WriteCharactersFailed"), this, e);
        }
    }

    @Override
    public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
        // Ignorable whitespace is written as ordinary text.
        characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            // StAX closes the innermost open element itself, so the names passed in matter only
            // for the context pop below.
            _xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.EndElementFailed"), this, e);
        }

        _hierarchy.pop();

        if (_startedNamespaceContexts.isEmpty()) {
            return;
        }
        // Only the element that owns the top context pops it; QName equality compares URI and
        // local name, so closing an element that declared nothing leaves the stack unchanged.
        NamespaceContextImpl nsc = _startedNamespaceContexts.peek();
        if (nsc.getStartingElement().equals(new QName(uri, localName))) {
            _startedNamespaceContexts.pop();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            // writeEndDocument closes any still-open elements and flush pushes buffered output to
            // the target; the underlying stream is not closed here.
            _xmlWriter.writeEndDocument();
            _xmlWriter.flush();
        } catch (XMLStreamException e) {
            throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.EndDocumentFailed"), this, e);
        }
    }

    @Override
    public void setErrorHandler(SaxWriterErrorHandler handler) {
        _errorHandler = handler;
    }

    @Override
    public SaxWriterErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    @Override
    public String reportStatus() {
        // Example: inside <root><order><line> this returns "/root/order/line"; with no open
        // element it returns an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _hierarchy.size(); i++) {
            sb.append("/");
            sb.append(_hierarchy.get(i));

        }
        return sb.toString();
    }

    @Override
    public RepConfiguration getRepConfiguration() {
        return _repConfig;
    }

    /**
     * Errors reach the handler with the current element path; without a handler they are dropped
     * and writing continues.
     */
    private void signalError(int num, String msg) {
        if (_errorHandler != null) {
            _errorHandler.error(new SaxWriterError(num, reportStatus(), msg));
        }
    }

    private void writeAttributes(Attributes attrs) throws XMLStreamException {
        for (int i = 0; i < attrs.getLength(); i++) {
            String localName = attrs.getLocalName(i);
            if (isInternalXmlAttribute(localName)) {
                continue;
            }
            String uri = attrs.getURI(i);
            String qName = attrs.getQName(i);
            String value = attrs.getValue(i);

            // Example: an unprefixed attribute in the XML Schema instance namespace gets prefix
            // xsi from fixPrefix and is written as xsi:localName.
            String prefix = fixPrefix(StringUtils.getPrefix(qName), uri);

            if (prefix.isEmpty()) {
                if (uri.isEmpty()) {
                    _xmlWriter.writeAttribute(localName, value);
                } else {
                    // With a URI but no prefix, the prefix comes from the innermost visible
                    // binding for that URI; if none is found, error 286 is reported and the
                    // attribute is written without a namespace.
                    prefix = getPrefix(uri);
                    if (prefix == null) {
                        signalError(286,
                                Messages.getMessage("XmlSaxWriter.NamespacedAttributeWithNoPrefix", localName, uri));
                        _xmlWriter.writeAttribute(localName, value);
                    } else {
                        _xmlWriter.writeAttribute(prefix, uri, localName, value);
                    }
                }
            } else {
                _xmlWriter.writeAttribute(prefix, uri, localName, value);
            }
        }
    }

    /**
     * Writes the pending bindings in the order they were added.
     */
    private void writeXmlnsAttributes(NamespaceContextImpl context) throws XMLStreamException {
        for (NamespaceAndPrefix nsp : context._namespaces) {
            if (nsp.prefix.equals("xml") && nsp.uri.equals("http://www.w3.org/XML/1998/namespace")) {
                // The xml prefix is reserved, so its binding is written as a plain attribute
                _xmlWriter.writeAttribute("xmlns:xml", nsp.uri);
            } else {
                _xmlWriter.writeNamespace(nsp.prefix, nsp.uri);
            }
        }
    }

    /**
     * Prefix/URI pair whose equals and hashCode cover both fields, null-tolerant, so List.contains
     * finds identical bindings.
     */
    private static class NamespaceAndPrefix {

        final String prefix;
        final String uri;

        NamespaceAndPrefix(String prefix, String uri) {
            this.prefix = prefix;
            this.uri = uri;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + ((prefix == null) ? 0 : prefix.hashCode());
            result = 31 * result + ((uri == null) ? 0 : uri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            NamespaceAndPrefix other = (NamespaceAndPrefix) obj;
            if (prefix == null) {
                if (other.prefix != null) {
                    return false;
                }
            } else if (!prefix.equals(other.prefix)) {
                return false;
            }
            if (uri == null) {
                if (other.uri != null) {
                    return false;
                }
            } else if (!uri.equals(other.uri)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "[" + (prefix != null ? ("prefix=" + prefix + ", ") : "") + (uri != null ? ("uri=" + uri) : "") + "]";
        }
    }

    /**
     * Bindings declared on one element, kept in insertion order.
     */
    private class NamespaceContextImpl implements NamespaceContext {

        private QName _startingElement;

        private final List<NamespaceAndPrefix> _namespaces = new ArrayList<>();

        /**
         * Adding a pair already present does nothing; binding a prefix already in this context to
         * a different URI throws IllegalArgumentException. Only this context is checked, so
         * redeclaring an ancestor's prefix with a new URI is allowed.
         */
        public void addNamespace(NamespaceAndPrefix nsp) {
            String ns = getNamespaceURI(nsp.prefix);
            if (ns == null) {
                _namespaces.add(nsp);
            } else if (!ns.equals(nsp.uri)) {
                throw new IllegalArgumentException(Messages.getMessage("XmlSaxWriter.DuplicatePrefixMapping", nsp.prefix, ns));
            }
        }

        @Override
        public String getNamespaceURI(String prefix) {
            // First match wins; null when the prefix is not bound in this context.
            return _namespaces.stream().filter(n -> n.prefix.equals(prefix)).map(n -> n.uri).findFirst().orElse(null);
        }

        @Override
        public String getPrefix(String namespaceURI) {
            return _namespaces.stream().filter(n -> n.uri.equals(namespaceURI)).map(n -> n.prefix).findFirst().orElse(null);
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            return _namespaces.stream().map(n -> n.prefix).collect(Collectors.toList()).iterator();
        }

        public QName getStartingElement() {
            return _startingElement;
        }

        public void setStartingElement(QName startingElement) {
            _startingElement = startingElement;
        }
    }

    /**
     * Searches the pending context first, then started contexts from innermost to root, stopping
     * at the first non-null prefix.
     */
    private String getPrefix(String namespaceURI) {
        String prefix = null;
        if (_pendingStartNamespaceContext != null) {
            prefix = _pendingStartNamespaceContext.getPrefix(namespaceURI);
        }
        for (int i = _startedNamespaceContexts.size(); i > 0 && prefix == null; i--) {
            prefix = _startedNamespaceContexts.get(i - 1).getPrefix(namespaceURI);
        }
        return prefix;
    }

    /**
     * Same search order as getPrefix, keyed by prefix instead of URI.
     */
    private String getNamespace(String prefix) {
        String uri = null;
        if (_pendingStartNamespaceContext != null) {
            uri = _pendingStartNamespaceContext.getNamespaceURI(prefix);
        }
        for (int i = _startedNamespaceContexts.size(); i > 0 && uri == null; i--) {
            uri = _startedNamespaceContexts.get(i - 1).getNamespaceURI(prefix);
        }
        return uri;
    }

    /**
     * The URI bound to the empty prefix, or null when no default namespace is in scope.
     */
    private String getDefaultNamespace() {
        return getNamespace("");
    }

    /**
     * Matches only identical prefix/URI pairs, so a binding already in scope is not redeclared on
     * descendants, while the same prefix with a different URI is.
     */
    private boolean isAlreadyStartedOrPendingStart(NamespaceAndPrefix nsp) {
        if (_pendingStartNamespaceContext != null) {
            if (_pendingStartNamespaceContext._namespaces.contains(nsp)) {
                return true;
            }
        }
        for (int i = _startedNamespaceContexts.size(); i > 0; i--) {
            if (_startedNamespaceContexts.get(i - 1)._namespaces.contains(nsp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Configured prefixes go through fixPrefix, so a "default" key becomes the default namespace;
     * xsi is added only when requested and the configuration has no "xsi" key.
     */
    private void addConfiguredNamespacesToPendingStart() throws XMLStreamException {
        Map<String, String> namespaces = _repConfig.getNamespaces();
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            String prefix = fixPrefix(entry.getKey(), entry.getValue());
            NamespaceAndPrefix nsp = new NamespaceAndPrefix(prefix, entry.getValue());
            addToPendingStartNamespaceContext(nsp);
        }
        if (_repConfig.isOutputGenerateXsiNamespace() && !namespaces.containsKey("xsi")) {
            NamespaceAndPrefix nsp = new NamespaceAndPrefix("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
            addToPendingStartNamespaceContext(nsp);
        }
    }

    /**
     * Skips bindings already visible and creates the pending context on the first new one.
     */
    private void addToPendingStartNamespaceContext(NamespaceAndPrefix nsp) {
        if (isAlreadyStartedOrPendingStart(nsp)) {
            return;
        }
        if (_pendingStartNamespaceContext == null) {
            _pendingStartNamespaceContext = new NamespaceContextImpl();
        }
        _pendingStartNamespaceContext.addNamespace(nsp);
    }

    /**
     * Attributes with both prefix and URI contribute their binding, and an unprefixed attribute in
     * the schema instance namespace is bound to xsi; other unprefixed namespaced attributes
     * declare nothing and rely on writeAttributes finding a prefix in scope.
     */
    private void addToPendingStartNamespaceContext(Attributes attrs) {
        for (int i = 0; i < attrs.getLength(); i++) {
            String localName = attrs.getLocalName(i);
            if (isInternalXmlAttribute(localName)) {
                continue;
            }

            String uri = attrs.getURI(i);
            String prefix = StringUtils.getPrefix(attrs.getQName(i));

            if (!uri.isEmpty() && !prefix.isEmpty()) {
                NamespaceAndPrefix nsp = new NamespaceAndPrefix(prefix, uri);
                addToPendingStartNamespaceContext(nsp);
            } else if (prefix.isEmpty() && XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(uri)) {
                // Special case, to write xsi with its reserved prefix
                NamespaceAndPrefix nsp = new NamespaceAndPrefix("xsi", uri);
                addToPendingStartNamespaceContext(nsp);
            }
        }
    }

    /**
     * Examples: null gives ""; "default" and "default_" give ""; "" with the schema instance URI
     * gives "xsi"; "ns1" stays "ns1".
     */
    private String fixPrefix(String prefix, String uri) {
        String fixedPrefix;

        if (prefix == null) {
            fixedPrefix = "";
        } else {
            // If we have TDM_DEFAULT_XML_PREFIX, this is one of our reserved prefix remove it
            // If we have TDM_DEFAULT_OUTPUT_XML_PREFIX, revert to default name
            fixedPrefix = (prefix.equals(TDM_DEFAULT_XML_PREFIX) || prefix.equals(TDM_DEFAULT_OUTPUT_XML_PREFIX)) ? "" : prefix;
        }

        // This is a reserved prefix
        if (fixedPrefix.isEmpty() && XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(uri)) {
            fixedPrefix = "xsi";
        }

        return fixedPrefix;
    }
}
