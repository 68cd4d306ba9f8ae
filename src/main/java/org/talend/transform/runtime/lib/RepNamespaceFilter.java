/*
 * Wraps a SAX ContentHandler and strips one family of representation namespaces from the event
 * stream before passing it on. Prefix mappings whose URI starts with the representation prefix are
 * withheld and their prefixes remembered, and elements in those namespaces are passed on with an
 * empty URI and their bare local name. All other events, attributes included, pass through
 * unchanged.
 */
package org.talend.transform.runtime.lib;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.common.utils.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class RepNamespaceFilter implements ContentHandler {

  private final static String REPRESENTATION_NS_PREFIX = "urn:valtano:rep:";

  private final ContentHandler _writer;
  /**
   * A list, not a set, so a prefix declared again in a nested scope is recorded once per
   * declaration and removed once per end mapping.
   */
  private final List<String> _repPrefixes = new ArrayList<>();

  public RepNamespaceFilter(ContentHandler writer) {
    _writer = writer;
  }

  @Override
  public void startDocument() throws SAXException {
    _writer.startDocument();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // A null or empty URI is forwarded as is, since it cannot start with the prefix.
    if (uri == null || uri.isEmpty() || !uri.startsWith(REPRESENTATION_NS_PREFIX)) {
      _writer.startPrefixMapping(prefix, uri);
    } else {
      _repPrefixes.add(prefix);
    }
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    // A withheld prefix gets no end event downstream, matching the start event that was never
    // sent.
    if (!_repPrefixes.contains(prefix)) {
      _writer.endPrefixMapping(prefix);
    } else {
      _repPrefixes.remove(prefix);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    _writer.startElement(cleanUri(uri), localName, cleanQname(qName, localName), atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    _writer.endElement(cleanUri(uri), localName, cleanQname(qName, localName));
  }

  private String cleanUri(String uri) {
    // Expects a non-null URI, as SAX passes an empty string for elements with no namespace.
    return uri.startsWith(REPRESENTATION_NS_PREFIX) ? "" : uri;
  }

  private String cleanQname(String qName, String localName) {
    // With prefix "r" recorded, qName "r:item" becomes "item"; names whose prefix was not withheld
    // are kept as given.
    return _repPrefixes.contains(StringUtils.getPrefix(qName)) ? localName : qName;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    _writer.characters(ch, start, length);
  }

  @Override
  public void endDocument() throws SAXException {
    _writer.endDocument();
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    _writer.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    _writer.processingInstruction(target, data);
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    _writer.setDocumentLocator(locator);
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    _writer.skippedEntity(name);
  }

}
