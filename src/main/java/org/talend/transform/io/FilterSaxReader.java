/*
 * Base for SAX filters over a SaxReader. The target is also the XMLFilterImpl parent, so
 * subclasses can override SAX callbacks. Reader-specific settings and getters, and the
 * startElement, endElement, characters and parse(Source) calls, go straight to the target. Setting
 * the error handler updates both this filter and the target.
 */
package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public abstract class FilterSaxReader extends XMLFilterImpl implements SaxReader {

    private final SaxReader _targetSaxReader;

    /**
     * Passing the target to super makes it this filter's parent XMLReader, which XMLFilterImpl
     * needs for its pass-through behaviour.
     */
    public FilterSaxReader(SaxReader targetSaxReader) {
        super(targetSaxReader);
        this._targetSaxReader = targetSaxReader;
    }

    @Override
    public SaxReader setXmlNamespace(String xmlNamespace) {
        // Returns whatever the target returns rather than this filter, so a chained call may
        // continue on the unwrapped reader; the other fluent setters here do the same.
        return _targetSaxReader.setXmlNamespace(xmlNamespace);
    }

    @Override
    public String getXmlNamespace() {
        return _targetSaxReader.getXmlNamespace();
    }

    @Override
    public SaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
        return _targetSaxReader.setXmlNamespacePrefix(xmlNamespacePrefix);
    }

    @Override
    public String getXmlNamespacePrefix() {
        return _targetSaxReader.getXmlNamespacePrefix();
    }

    @Override
    public void startElement(String localName) throws SAXException {
        _targetSaxReader.startElement(localName);
    }

    @Override
    public void endElement(String localName) throws SAXException {
        _targetSaxReader.endElement(localName);
    }

    @Override
    public void characters(String localName, String value) throws SAXException {
        _targetSaxReader.characters(localName, value);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        // Unlike XMLFilterImpl.parse(InputSource), this does not register the filter as the
        // target's handler; it only starts the target's own parse.
        _targetSaxReader.parse(input);
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        // Set on both so errors raised by the target and by this filter reach the same handler.
        super.setErrorHandler(handler);
        _targetSaxReader.setErrorHandler(handler);
    }

    @Override
    public SaxReader setRecordElementPathToRoot(String recordPathToRoot) {
        return _targetSaxReader.setRecordElementPathToRoot(recordPathToRoot);
    }

    @Override
    public String getRecordElementName() {
        return _targetSaxReader.getRecordElementName();
    }

    @Override
    public boolean isNoDocumentHandling() {
        return _targetSaxReader.isNoDocumentHandling();
    }

    @Override
    public void setNoDocumentHandling(boolean noDocumentHandling) {
        _targetSaxReader.setNoDocumentHandling(noDocumentHandling);
    }

    @Override
    public boolean isNoRootElementEvents() {
        return _targetSaxReader.isNoRootElementEvents();
    }

    @Override
    public void setNoRootElementEvents(boolean noRootElementEvents) {
        _targetSaxReader.setNoRootElementEvents(noRootElementEvents);
    }

    /**
     * @return the targetSaxReader
     */
    public SaxReader getTargetSaxReader() {
        return _targetSaxReader;
    }
}
