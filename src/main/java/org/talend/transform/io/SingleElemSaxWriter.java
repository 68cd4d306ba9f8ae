package org.talend.transform.io;

import java.util.Stack;

import org.talend.transform.runtime.common.CommonConstants;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SingleElemSaxWriter <br>
 * Sax Writer that receives sax calls and redirect them only on the specified single
 * element node.
 *
 */
public class SingleElemSaxWriter extends DefaultHandler implements SaxWriter
{
  /** the path separator */
  private static final String PATH_SEP = "/";

  /** the next content handler */
  private final ContentHandler _handler;

  /** the SaxWriter linked (null if none) */
  private final SaxWriter _saxWriter;

  /** the path steps of the node we are looking for (might be :Person,Cities,City) */
  private final String[] _elemSteps;

  /** the indexed path of the node we are looking for (might be (4)Person[25],Cities,City[1]) */
  private final String _elemIndexedPath;

  /** the current pathStack for navigation */
  private final Stack<ElemInfo> _received = new Stack<>();

  /**
   * Internal class to hold information on each elem
   */
  class ElemInfo
  {
    String name;
    String elemIndexedPath;

    public ElemInfo(String name, String dsqlPath)
    {
      this.name = name;
      this.elemIndexedPath = dsqlPath;
    }
  }

  /**
   * constructor
   *
   * @param writer the next content handler
   * @param elemXPath the xpath of the node to fetch
   */
  public SingleElemSaxWriter(ContentHandler writer, String elemXPath)
  {
    _handler = writer;
    _saxWriter = null;
    // A leading separator is dropped, so "/a/b" and "a/b" give the same steps.
    this._elemSteps = elemXPath.startsWith(PATH_SEP) ?
        elemXPath.substring(1).split(PATH_SEP) :
        elemXPath.split(PATH_SEP);
    _elemIndexedPath = null;
  }

  /**
   * constructor
   *
   * @param writer the underlying SaxWriter
   * @param elemXPath the xpath of the node to fetch
   * @param elemIndexedPath the indexed path of the node to fetch
   */
  public SingleElemSaxWriter(SaxWriter writer, String elemXPath, String elemIndexedPath)
  {
    // The same object serves as both content handler and SaxWriter, so error handler and
    // configuration calls can be delegated.
    _handler = writer;
    _saxWriter = writer;
    this._elemSteps = elemXPath.startsWith(PATH_SEP) ?
        elemXPath.substring(1).split(PATH_SEP) :
        elemXPath.split(PATH_SEP);
    _elemIndexedPath = elemIndexedPath;
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
   * java.lang.String, java.lang.String, org.xml.sax.Attributes) */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException
  {
    // The indexed path is read from a marker attribute on each element. It is null when the
    // attribute is absent.
    String elemIndexedPath = attributes.getValue
        (CommonConstants.TEST_RUN_OUTPUT_SINGLE_ELEM_INDEXEDPATH_ATTR);
    // The qualified name is preferred when it differs from the local name, so path steps must be
    // written with any prefix they carry.
    _received.push(new ElemInfo(qName.equals(localName) ? localName : qName, elemIndexedPath));
    // Elements are forwarded while the received path so far is a prefix of the target path. This
    // keeps ancestors of the target open, as well as the target and all its descendants.
    if(match()) _handler.startElement(uri, localName, qName, attributes);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
   * java.lang.String) */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // The match is checked before popping, so an end tag is forwarded exactly when its start tag
    // was.
    if(match()) _handler.endElement(uri, localName, qName);
    _received.pop();
  }

  /**
   * Test if the currently received path matches the one asked for and that
   * this current path matches the indexed one if provided
   * @return true if the 'received' element path is the same as the elem xPath
   */
  private boolean match()
  {
    // Only the common depth is compared. For target A/B/C, a stack of A/B matches as an ancestor,
    // and a stack of A/B/C/D matches as a descendant.
    int max = Math.min(_received.size(), _elemSteps.length);
    String currentReceivedElemIndexedPath = null;
    for(int i = 0; i < max; i++)
    { // go through received and check that both are the same
      if(!_received.get(i).name.equals(_elemSteps[i])) return false;
      currentReceivedElemIndexedPath = _received.get(i).elemIndexedPath;
    }
    // The filter only applies when both the received element and the constructor supply an indexed
    // path. The last compared element's path must be a prefix of the wanted one, which tells apart
    // siblings with the same name.
    if (currentReceivedElemIndexedPath != null && _elemIndexedPath != null)
    {
      return _elemIndexedPath.startsWith(currentReceivedElemIndexedPath);
    }
    return true; // same nodes path
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int) */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // Text is forwarded only at or below the target depth, so text in ancestor elements is
    // dropped.
    if(match() && _received.size() >= _elemSteps.length) _handler.characters(ch, start, length);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#ignorableWhitespace(char[], int, int) */
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    //nothing
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startDocument() */
  @Override
  public void startDocument() throws SAXException
  {
    _handler.startDocument();
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endDocument() */
  @Override
  public void endDocument() throws SAXException
  {
    _handler.endDocument();
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#setDocumentLocator(org.xml.sax.Locator) */
  @Override
  public void setDocumentLocator(Locator locator)
  {
    _handler.setDocumentLocator(locator);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String) */
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    _handler.startPrefixMapping(prefix, uri);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endPrefixMapping(java.lang.String) */
  @Override
  public void endPrefixMapping(String prefix) throws SAXException
  {
    _handler.endPrefixMapping(prefix);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang.String,
   * java.lang.String) */
  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    _handler.processingInstruction(target, data);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#skippedEntity(java.lang.String) */
  @Override
  public void skippedEntity(String name) throws SAXException
  {
    _handler.skippedEntity(name);
  }

  /* (non-Javadoc)
   * @see org.talend.transform.io.SaxWriter#setErrorHandler(org.talend.transform.io.SaxWriterErrorHandler) */
  @Override
  public void setErrorHandler(SaxWriterErrorHandler handler)
  {
    // Without a linked SaxWriter the handler is dropped, and the getters below return null.
    if (_saxWriter != null)
    {
      _saxWriter.setErrorHandler(handler);
    }
  }

  /* (non-Javadoc)
   * @see org.talend.transform.io.SaxWriter#getErrorHandler() */
  @Override
  public SaxWriterErrorHandler getErrorHandler()
  {
    return _saxWriter == null ? null : _saxWriter.getErrorHandler();
  }

  /* (non-Javadoc)
   * @see org.talend.transform.io.SaxWriter#getRepConfiguration() */
  @Override
  public RepConfiguration getRepConfiguration()
  {
    return _saxWriter == null ? null : _saxWriter.getRepConfiguration();
  }
}
