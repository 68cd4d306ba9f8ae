package org.talend.transform.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public abstract class AbstractSaxReader implements XMLReader, SaxReader {

    private static final Logger _log = LoggerFactory.getLogger(AbstractSaxReader.class);

    public static final AttributesImpl EMPTY_ATTR = new AttributesImpl();

    public static final String QUALIFIER_INDEX_ATTR = "__osdtQualElemIndex";

    private static final QName XSI_NIL_ATTRIBUTE_QNAME = new QName("http://www.w3.org/2001/XMLSchema-instance", "nil", "xsi");

    /**
     * Features set on this reader. They are only stored and returned.
     */
    private Map<String, Boolean> _featureMap = new HashMap<String, Boolean>();

    /**
     * A property on this reader.
     */
    private Map<String, Object> _propertyMap = new HashMap<String, Object>();

    /**
     * The entity resolver.
     */
    private EntityResolver _entityResolver;

    /**
     * The DTD handler.
     */
    private DTDHandler _dtdHandler;

    /**
     * The SAX document handler.
     */
    protected ContentHandler _contentHandler;

    /**
     * The error handler.
     */
    private ErrorHandler _errorHandler;

    private Locator _locator;

    private String _encoding;

    private List<String> _parentElementNames;

    private String _recordName;

    private String _xmlNamespace;

    private String _xmlNamespacePrefix;

    private boolean _noDocumentHandling;

    private boolean _noRootElementEvents;

    private final XPathLocationBuilder _xpathLocation = new XPathLocationBuilder();

    // --------------------------------------------------------------
    // XMLReader methods
    // --------------------------------------------------------------

    /**
     * Parse an XML document.
     *
     * During the parse, the reader reports the XML document through the registered content handler.
     *
     * @param source
     *            A Source for the XML document to be parsed.
     * @exception java.io.IOException
     *                An IO exception from the parser, possibly from a byte stream or character stream supplied by the
     *                application.
     * @exception org.xml.sax.SAXException
     *                Any SAX exception, possibly wrapping another exception.
     */
    @Override
    public abstract void parse(Source source) throws java.io.IOException, org.xml.sax.SAXException;

    @Override
    public void parse(InputSource input) throws java.io.IOException, org.xml.sax.SAXException {
        // The location path is reset so that a reader used again does not start from the previous
        // document's depth.
        _xpathLocation.clear();
        if (input != null) {
            // The encoding is only replaced when an input is given, so a null input keeps any
            // encoding set earlier.
            _encoding = input.getEncoding();
        }
        parse(SourceUtils.toStreamSource(input));
    }

    /**
     * Look up the value of a feature.
     *
     * @param name
     *            The feature name, which is a fully-qualified URI.
     * @return The current state of the feature, false if it was never set.
     * @see #setFeature
     */
    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        Boolean featureValue = _featureMap.get(name);
        return (featureValue == null) ? false : featureValue;
    }

    /**
     * Set the state of a feature.
     *
     * @param name
     *            The feature name, which is a fully-qualified URI.
     * @param value
     *            The requested state for the feature (<var>true</var> or <var>false</var>).
     * @see #getFeature
     */
    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        _featureMap.put(name, value);
    }

    /**
     * Look up the value of a property.
     *
     * @param name
     *            The property name, which is a fully-qualified URI.
     * @return The current value of the property, or null
     * @see #setProperty
     */
    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return _propertyMap.get(name);
    }

    /**
     * Set the value of a property.
     *
     * @param name
     *            The property name, which is a fully-qualified URI.
     * @param value
     *            The requested value for the property.
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        _propertyMap.put(name, value);
    }

    /**
     * Allow an application to register an entity resolver.
     *
     * @param e
     *            The resolver.
     */
    public void setEntityResolver(EntityResolver e) {
        _entityResolver = e;
    }

    /**
     * Return the current entity resolver.
     *
     * @return The current entity resolver, or null
     */
    public EntityResolver getEntityResolver() {
        return _entityResolver;
    }

    /**
     * Allow an application to register a DTD event handler.
     *
     * @param d
     *            The DTD handler.
     */
    public void setDTDHandler(DTDHandler d) {
        _dtdHandler = d;
    }

    /**
     * Return the current DTD handler.
     *
     * @return The current DTD handler, or null
     */
    public DTDHandler getDTDHandler() {
        return _dtdHandler;
    }

    /**
     * Allow an application to register a SAX document handler.
     *
     * @param c
     *            The document handler.
     */
    public void setContentHandler(ContentHandler c) {
        _contentHandler = c;
    }

    /**
     * Return the current SAX document handler.
     *
     * @return The current document handler
     */
    public ContentHandler getContentHandler() {
        return _contentHandler;
    }

    /**
     * Allow an application to register an error event handler.
     *
     * @param e
     *            The error handler.
     */
    public void setErrorHandler(ErrorHandler e) {
        _errorHandler = e;
    }

    /**
     * Return the current error handler.
     *
     * @return The current error handler
     */
    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    // --------------------------------------------------------------
    // Other methods
    // --------------------------------------------------------------

    /**
     * This method is a shortcut to invoke parse(InputSource)
     */
    public void parse(String systemId) throws java.io.IOException, org.xml.sax.SAXException {

        parse(new InputSource(systemId));
    }

    public String getRecordElementName() {
        return _recordName;
    }

    /**
     * Set the name of the record elements for all children of the corresponding file set.
     * 
     * @param recordPathToRoot
     */
    public AbstractSaxReader setRecordElementPathToRoot(String recordPathToRoot) {

        // A null path clears the record name but leaves any parent element names from an earlier
        // call in place.
        if (recordPathToRoot == null) {
            _recordName = null;
            return this;
        }
        _parentElementNames = new ArrayList<String>();

        // For example "a/b/rec" gives parents [a, b] and record "rec". Empty or blank segments
        // such as a leading "/" are skipped, but kept names are not trimmed.
        String[] segments = recordPathToRoot.split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            String segment = segments[i].trim();
            if (segment.length() > 0) {
                _parentElementNames.add(segments[i]);
            }
        }

        // String.split returns an empty array for "/" or "//", so in that case there is no record
        // name.
        if (segments.length == 0) {
            _recordName = null;
        } else {
            _recordName = segments[segments.length - 1];
        }
        return this;
    }

    /**
     * Start the elements that contain all records
     * 
     * @throws SAXException
     */
    public void startParentElements() throws SAXException {
        if (_parentElementNames == null) {
            return;
        }
        for (String parentElementName : _parentElementNames) {
            startElement(parentElementName);
        }
    }

    /**
     * End the elements that contain all records
     * 
     * @throws SAXException
     */
    public void endParentElements() throws SAXException {
        if (_parentElementNames == null) {
            return;
        }
        // Parents are closed in reverse order so the emitted elements nest properly.
        for (int i = _parentElementNames.size() - 1; i >= 0; i--) {
            endElement(_parentElementNames.get(i));
        }
    }

    public Locator getLocator() {
        return _locator;
    }

    public void setLocator(Locator locator) {
        _locator = locator;
    }

    public String getEncoding() {
        return _encoding;
    }

    public void setEncoding(String encoding) {
        _encoding = encoding;
    }

    public AbstractSaxReader setXmlNamespace(String xmlNamespace) {
        _xmlNamespace = xmlNamespace;
        return this;
    }

    public AbstractSaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
        _xmlNamespacePrefix = xmlNamespacePrefix;
        return this;
    }

    public String getXmlNamespace() {
        return _xmlNamespace;
    }

    public String getXmlNamespacePrefix() {
        return _xmlNamespacePrefix;
    }

    @Override
    public void startDocument() throws SAXException {
        if (isNoDocumentHandling()) {
            return;
        }

        // A content handler is required before the document can start; the other callbacks use it
        // without this check.
        if (_contentHandler == null) {
            throw new SAXException(Messages.getMessage("AbstractSaxReader.ContentHandlerNotProvided")); //$NON-NLS-1$
        }
        _contentHandler.startDocument();
        if (_xmlNamespacePrefix != null) {
            _contentHandler.startPrefixMapping(_xmlNamespacePrefix, _xmlNamespace);
        }

        // The location is cleared after the prefix mapping so that elements of the new document
        // are counted from the root.
        _xpathLocation.clear();
    }

    @Override
    public void endDocument() throws SAXException {
        if (isNoDocumentHandling()) {
            return;
        }

        if (_xmlNamespacePrefix != null) {
            _contentHandler.endPrefixMapping(_xmlNamespacePrefix);
        }
        _contentHandler.endDocument();

    }

    @Override
    public void startElement(String localName) throws SAXException {
        startElement(localName, EMPTY_ATTR);

    }

    public void startElement(String localName, Attributes attrs) throws SAXException {
        // qualified name is prefix:localName
        startElement(_xmlNamespace == null ? "" : _xmlNamespace, localName, getPrefixedName(localName), attrs);
    }

    @Override
    public void endElement(String localName) throws SAXException {
        // qualified name is prefix:localName
        endElement(_xmlNamespace == null ? "" : _xmlNamespace, localName, getPrefixedName(localName));
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // The location is pushed even when no event is emitted, so depth stays right for
        // isEmitStartAndEndElement().
        _xpathLocation.startElement(localName);
        if (isEmitStartAndEndElement()) {
            _contentHandler.startElement(uri, localName, qName, atts);

            if (_log.isDebugEnabled()) {
                _log.debug("Started " + _xpathLocation);
            }
        }
    }

    public void startElement(String name, int qualifierIndex, int positionWithinParent) throws SAXException {
        startElement(name, new AttributesImpl(), qualifierIndex, positionWithinParent);
    }

    public void startElement(String name, AttributesImpl attrs, int qualifierIndex, int positionWithinParent)
            throws SAXException {
        // A qualifier index of -1 means no qualifier attributes. The attrs argument is changed in
        // place, so a shared AttributesImpl such as EMPTY_ATTR must not be passed with an index.
        if (qualifierIndex == -1) {
            startElement(name, attrs);
        } else {
            addQualifierIndexAttribute(attrs, qualifierIndex, positionWithinParent);
            startElement(name, attrs);
        }
    }

    public void startElement(String uri, String localName, String qName, AttributesImpl attrs, int qualifierIndex,
            int positionWithinParent) throws SAXException {
        if (qualifierIndex > -1) {
            addQualifierIndexAttribute(attrs, qualifierIndex, positionWithinParent);
        }
        startElement(uri, localName, qName, attrs);
    }

    private void addQualifierIndexAttribute(AttributesImpl attrs, int qualifierIndex, int positionWithinParent) {
        attrs.addAttribute("", QUALIFIER_INDEX_ATTR, QUALIFIER_INDEX_ATTR, "CDATA", Integer.toString(qualifierIndex));
        attrs.addAttribute("", "__talendQualFieldPos", "__talendQualFieldPos", "CDATA", Integer.toString(positionWithinParent));
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (isEmitStartAndEndElement()) {
            _contentHandler.endElement(uri, localName, qName);

            if (_log.isDebugEnabled()) {
                _log.debug("Ended " + _xpathLocation);
            }

        }

        // The location is popped after the check, so the end event of the root is hidden by the
        // same depth test as its start.
        _xpathLocation.endElement();
    }

    public void emitNilElement(String localName) throws SAXException {
        startElement(localName, this.getNilAttributes());
        endElement(localName);
    }

    public AttributesImpl getNilAttributes() {
        AttributesImpl attrs = new AttributesImpl();
        addNilAttribute(attrs);

        return attrs;
    }

    public AttributesImpl addNilAttribute(AttributesImpl attrs) {
        attrs.addAttribute(XSI_NIL_ATTRIBUTE_QNAME.getNamespaceURI(), XSI_NIL_ATTRIBUTE_QNAME.getLocalPart(),
                XSI_NIL_ATTRIBUTE_QNAME.getPrefix() + ':' + XSI_NIL_ATTRIBUTE_QNAME.getLocalPart(), "NMTOKEN", "true");
        return attrs;
    }

    public AttributesImpl getEmptyArrayAttributes() {
        AttributesImpl attrs = new AttributesImpl();
        addEmptyArrayAttribute(attrs);

        return attrs;
    }

    public AttributesImpl addEmptyArrayAttribute(AttributesImpl attrs) {
        String attrName = "__osdt" + "__empty_array";
        attrs.addAttribute("", attrName, attrName, "CDATA", "true");
        return attrs;
    }

    public boolean isEmitStartAndEndElement() {
        // When root events are suppressed, only events at depth 1, the outermost element, are
        // skipped; its children are still sent.
        if (_noRootElementEvents && _xpathLocation.size() <= 1) {
            return false;
        }
        return true;
    }

    public void characters(String localName, String value) throws SAXException {

        // A null value throws a NullPointerException here, so callers must emit nil elements
        // instead.
        _contentHandler.characters(value.toCharArray(), 0, value.length());

        if (_log.isDebugEnabled()) {
            _log.debug("Value " + value + " set for " + localName);
        }
    }

    private String getPrefixedName(String localName) {
        return _xmlNamespacePrefix == null ? localName : _xmlNamespacePrefix + ":" + localName;
    }

    public boolean isNoDocumentHandling() {
        return _noDocumentHandling;
    }

    public void setNoDocumentHandling(boolean noDocumentHandling) {
        _noDocumentHandling = noDocumentHandling;
    }

    public boolean isNoRootElementEvents() {
        return _noRootElementEvents;
    }

    public void setNoRootElementEvents(boolean noRootElementEvents) {
        _noRootElementEvents = noRootElementEvents;
    }

    public XPathLocationBuilder getXpathLocation() {
        return _xpathLocation;
    }

}
