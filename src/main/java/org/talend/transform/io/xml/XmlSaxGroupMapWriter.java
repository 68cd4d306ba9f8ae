/*
 * Reverses the entry, key and value encoding of group maps while forwarding SAX events to another
 * writer. Inside an element at a configured path, each entry becomes one element named by its key
 * text, or by a generated name when it has no key, and the value's content becomes that element's
 * content. A stack of MapContext objects, one per open map, holds a state machine that
 * startElement, characters and endElement advance; out-of-order structure raises
 * SaxWriterException. Events outside any map, and document, prefix and error-handler calls, pass
 * straight to the target writer.
 */
package org.talend.transform.io.xml;

import java.util.List;
import java.util.Stack;

import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.common.utils.XmlUtils;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.XPathLocationBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Wraps "entry", "key", "value" elements created from 'Group Map' elements.
 */
public class XmlSaxGroupMapWriter extends DefaultHandler implements XmlSaxCommonWriter {

	private final XmlSaxCommonWriter _xmlSaxWriter;
	
	/**
	 * Compared by exact match with the full location path at each element start.
	 */
	private final List<String> _groupMapPaths;

	/**
	 * Extended at every element start and shortened at the end, so isGroupMap sees the path of the
	 * element just started.
	 */
	private final XPathLocationBuilder _xpathLocation = new XPathLocationBuilder();
	
	/**
	 * One context per open map, innermost on top; empty means PASSTHROUGH.
	 */
	private Stack<MapContext> _mapStack = new Stack<>();

	public XmlSaxGroupMapWriter(XmlSaxCommonWriter target, List<String> groupMapPaths) {
		_xmlSaxWriter = target;
		_groupMapPaths = groupMapPaths;
	}

	@Override
	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
		_xpathLocation.startElement(localName);
		switch(getState()) {
		// Only an unqualified entry may follow the map start or the previous entry; entry elements
		// are never forwarded.
		case GROUP_MAP_STARTED: 
			if(! "entry".equals(localName) || ! uri.isEmpty()) {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedStartEntryError", localName), this);
			}
			setState(State.ENTRY_STARTED);
			break;
		case ENTRY_STARTED:
			// The key element cannot be opened yet because its name arrives as text, so its
			// attributes are kept for startKey.
			if("key".equals(localName) && uri.isEmpty()) {
				setState(State.KEY_STARTED);
				_mapStack.peek()._keyAttributes = attributes;
			} else if("value".equals(localName) && uri.isEmpty()) {
				startDummyKey();
				setState(State.VALUE_STARTED);
				if(isGroupMap()) {
					startNewGroupMap(uri, localName, qName);
				}
			} else {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedStartKeyError", localName), this);
			}
			break;
		case KEY_STARTED:
			// Only text is allowed inside a key.
			throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedKeyValueError", localName), this);
		case KEY_ENDED:
		case VALUE_ENDED:
			if("value".equals(localName) && uri.isEmpty()) {
				setState(State.VALUE_STARTED);
			} else {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedStartValueError", localName), this);
			}
			if(isGroupMap()) {
				startNewGroupMap(uri, localName, qName);
			}
			break;
		// Value content is forwarded. The stack counts open descendants so endElement can tell
		// their ends from the value's own end. A descendant at a configured path also opens a
		// nested map, and is still forwarded.
		case VALUE_STARTED:
			_mapStack.peek()._valueStack.push(localName);
			//no break
		case PASSTHROUGH:
			if(isGroupMap()) {
				startNewGroupMap(uri, localName, qName);
			}
			_xmlSaxWriter.startElement(uri, localName, qName, attributes);
			break;
		case ENTRY_ENDED:
			if("entry".equals(localName) && uri.isEmpty()) {
				setState(State.ENTRY_STARTED);
			} else {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedStartEntryError", localName), this);
			}
			break;
		}
	}

	/**
	 * The map's namespace URI and prefix are kept so key elements are created with the same URI
	 * and prefix.
	 */
	private void startNewGroupMap(String uri, String localName, String qName) {
		MapContext mapContext = new MapContext();
		mapContext._state = State.GROUP_MAP_STARTED;
		mapContext._mapUri = uri;
		mapContext._mapLocalName = localName;
		mapContext._mapPrefix = StringUtils.getPrefix(qName);
		_mapStack.push(mapContext);
	}

	private boolean isGroupMap() {
		return _groupMapPaths.contains(_xpathLocation.get());
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text between the structural elements is dropped, text in a key opens the key element,
		// and text in a value or outside maps is forwarded.
		switch(getState()) {
		case GROUP_MAP_STARTED:
		case ENTRY_STARTED:
		case KEY_ENDED:
		case VALUE_ENDED:
		case ENTRY_ENDED:
			// ignore characters within map, between entries and around key and value
			break;
		case KEY_STARTED:
			startKey(ch, start, length);
			break;
		default:
			_xmlSaxWriter.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch(getState()) {
		// The map's own end is checked against the stored name and URI, then the context is
		// popped. The call is repeated so the enclosing state handles it, for example forwarding
		// it in PASSTHROUGH or ending the outer value. The return skips the location pop here
		// because the repeated call already does it.
		case GROUP_MAP_STARTED:
		case ENTRY_ENDED:
			MapContext mapContext = _mapStack.peek();
			if(! (mapContext._mapLocalName.equals(localName) && (uri.equals(mapContext._mapUri)))) {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedEndMapError", mapContext._mapLocalName, localName), this);
			}
			_mapStack.pop();
			endElement(uri, localName, qName);
			return;
		case KEY_STARTED:
			if(! "key".equals(localName) || ! uri.isEmpty()) {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedEndKeyError", localName), this);
			}
			setState(State.KEY_ENDED);
			break;
		// An entry with only a key ends as an empty element named by the key.
		case KEY_ENDED:
			if(! "entry".equals(localName) || ! uri.isEmpty()) {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedEndEntryError", localName), this);
			}
			endKey();
			setState(State.ENTRY_ENDED);
			break;
		case VALUE_ENDED:
			if(! "entry".equals(localName) || ! uri.isEmpty()) {
				throw new SaxWriterException(Messages.getMessage("XmlSaxGroupMapWriter.ExpectedEndEntryError", localName), this);
			}
			endKey();
			setState(State.ENTRY_ENDED);
			break;
		case VALUE_STARTED:
			// The value's own end changes state without output; any other end, including a nested
			// element named value, pops the descendant stack and is forwarded.
			if("value".equals(localName) && uri.isEmpty() && _mapStack.peek()._valueStack.isEmpty()) {
				setState(State.VALUE_ENDED);
			} else {
				_mapStack.peek()._valueStack.pop();
				_xmlSaxWriter.endElement(uri, localName, qName);
				}
			break;
		default:
			_xmlSaxWriter.endElement(uri, localName, qName);
		}
		_xpathLocation.endElement();
	}

	/**
	 * Key text is escaped into an element name and given the map's URI and prefix plus the
	 * attributes saved from the key start.
	 */
	private void startKey(char[] ch, int start, int length) throws SAXException {
		MapContext mapContext = _mapStack.peek();
		mapContext._keyLocalName = XmlUtils.escapeTag(new String(ch, start, length));
		mapContext._keyUri = mapContext._mapUri;
		mapContext._keyQName = StringUtils.addPrefix(mapContext._keyLocalName, mapContext._mapPrefix);
		_xmlSaxWriter.startElement(mapContext._keyUri, mapContext._keyLocalName, mapContext._keyQName, mapContext._keyAttributes);
	}

	private void endKey() throws SAXException {
		MapContext mapContext = _mapStack.peek();
		_xmlSaxWriter.endElement(mapContext._keyUri, mapContext._keyLocalName, mapContext._keyQName);
	}

	/**
	 * Generated names count per map from 1, so keyless entries become _1, _2 and so on, with no
	 * namespace and no attributes. The counter is stored only after the start event has been sent.
	 */
	private void startDummyKey() throws SAXException {
		MapContext mapContext = _mapStack.peek();
		int counter = mapContext._dummyMapKeyCounter + 1;
		String dummyKey = new StringBuilder("_").append(counter).toString();
		mapContext._keyLocalName = dummyKey;
		mapContext._keyUri = "";
		mapContext._keyQName = dummyKey;
		mapContext._keyAttributes = new AttributesImpl();
		_xmlSaxWriter.startElement(mapContext._keyUri, mapContext._keyLocalName, mapContext._keyQName, mapContext._keyAttributes);
		mapContext._dummyMapKeyCounter = counter;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		_xmlSaxWriter.setDocumentLocator(locator);
	}

	@Override
	public void startDocument() throws SAXException {
		_xpathLocation.clear();	
		_xmlSaxWriter.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		_xmlSaxWriter.endDocument();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		_xmlSaxWriter.startPrefixMapping(prefix, uri);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		_xmlSaxWriter.endPrefixMapping(prefix);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		_xmlSaxWriter.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		_xmlSaxWriter.processingInstruction(target, data);
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		_xmlSaxWriter.skippedEntity(name);
	}

	@Override
	public void setErrorHandler(SaxWriterErrorHandler handler) {
		_xmlSaxWriter.setErrorHandler(handler);
	}

	@Override
	public SaxWriterErrorHandler getErrorHandler() {
		return _xmlSaxWriter.getErrorHandler();
	}

	@Override
	public RepConfiguration getRepConfiguration() {
		return _xmlSaxWriter.getRepConfiguration();
	}

	private enum State  {PASSTHROUGH, GROUP_MAP_STARTED, ENTRY_STARTED, KEY_STARTED, KEY_ENDED, VALUE_STARTED, VALUE_ENDED, ENTRY_ENDED; } 
	
	/**
	 * The setter throws IllegalArgumentException when no map is open.
	 */
	private State getState() {
		return _mapStack.isEmpty()? State.PASSTHROUGH : _mapStack.peek()._state;
	}

	private void setState(State state) {
		if(_mapStack.isEmpty()) {
			throw new IllegalArgumentException();
		}
		_mapStack.peek()._state = state;
	}
	
	/**
	 * Key fields are filled when a key or generated key starts and read again by endKey when the
	 * entry ends.
	 */
	private class MapContext {
		State _state;
		String _mapUri, _mapLocalName, _mapPrefix;
		Stack<String> _valueStack = new Stack<>();
		Attributes _keyAttributes;
		String _keyUri, _keyLocalName, _keyQName;
		int _dummyMapKeyCounter;
	}

	@Override
	public String reportStatus() {
		return _xmlSaxWriter.reportStatus();
	}
	
	
}
