/*
 * Sits as a SAX filter between a parser and a downstream handler. Each child of an element found
 * at a configured group-map path is rewritten into an entry element. The entry holds a key with
 * the child's local name and a value wrapping the child's content. A stack of GroupMapContext
 * objects, one per open group map, carries the state; startElement and endElement compare the
 * current location with the stored group-map and key paths to decide when to open or close the
 * synthetic elements. Before each forwarded event the filter copies line and column from the
 * parser's locator, and it passes itself downstream as the locator.
 */
package org.talend.transform.io.xml;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Source;

import org.talend.transform.io.SaxReader;
import org.talend.transform.io.XPathLocationBuilder;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Handles  "entry", "key", "value" elements created from 'Group Map' elements
 * found by location path. 
 */
public class XmlSaxGroupMapReader extends XMLFilterImpl implements SaxReader, Locator {

	/**
	 * Shared empty attribute set given to every synthetic entry, key and value start.
	 */
	public static final Attributes EMPTY_ATTR = new AttributesImpl();

    /**
     * Location with a single empty step, used instead of the current path when checking whether a
     * group-map child is itself a nested group map.
     */
    private static final XPathLocationBuilder EMPTY_XPATH = new XPathLocationBuilder().startElement("");
	
	private final XmlSaxReader _target;
	
	/**
	 * Top-level group maps, matched by exact equality with the full location path and only while
	 * no group map is open.
	 */
	private final List<XmlSaxGroupMap> _topGroupMaps;

	private Locator _locator;

	/**
	 * Position last copied from _locator by alignLocation; the Locator getters report these, so
	 * synthetic events get the position of the last aligned event.
	 */
	private int _lineNumber;

	private int _columnNumber;

	/**
	 * Path of the element being handled; the element is added before matching and removed only
	 * after endElement's comparisons, so both see the path including that element.
	 */
	private final XPathLocationBuilder _xpathLocation = new XPathLocationBuilder();

	/**
	 * One context per open group map, innermost on top; an empty stack means PASSTHROUGH.
	 */
	private Stack<GroupMapContext> _groupMapContexts = new Stack<>();


	/**
	 * The parent is both the reader this filter parses through and the SaxReader that receives the
	 * delegated configuration calls.
	 */
	public XmlSaxGroupMapReader(XmlSaxReader parent, List<String> groupMapPaths) {
		super(parent);
		_target = parent;
		_topGroupMaps = XmlSaxGroupMap.build(groupMapPaths);
	}

	@Override
	public void startDocument() throws SAXException {
		_xpathLocation.clear();
		startDocumentAlign();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		_xpathLocation.startElement(localName);
		switch (getState()) {
		// Inside a group map the child element is not forwarded: its local name becomes the key
		// text and its content goes inside the value. Example: with a group map at the props
		// element's path, props containing color with text red reaches the handler as props,
		// entry, key color, value red.
		case GROUP_MAP:
			startGroupMapEntry(localName);
			// A child that is itself a nested group map opens its context after its entry has
			// started, so its own children become entries of the nested map inside this value.
			XmlSaxGroupMap matchingNestedGroupMap = matchNestedGroupMap(EMPTY_XPATH);
			if(matchingNestedGroupMap!=null) {
				startGroupMap(matchingNestedGroupMap);
			}
			break;
		// PASSTHROUGH and GROUP_MAP_ENTRY: the element is forwarded unchanged, after any group map
		// starting at it has been pushed so that its children are treated as entries.
		default:
			XmlSaxGroupMap matchingGroupMap = matchGroupMap(_xpathLocation);
			if(matchingGroupMap!=null) {
				startGroupMap(matchingGroupMap);
			}
			startElementAlign(uri, localName, qName, atts);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is forwarded in every state, including text between the children of a group map.
		charactersAlign(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (getState()) {
		case GROUP_MAP:
			// The group map element itself is closing, so its context is popped. If the location
			// then equals the enclosing context's key path, this map was an entry child whose
			// start was replaced by entry, key and value. In that case the outer entry is closed
			// instead of forwarding an end tag whose start was never sent.
			if(_xpathLocation.get().equals(getGroupMapPath())) {
				endGroupMap();
				if(_xpathLocation.get().equals(getKeyPath())) {
					endGroupMapEntry();
				} else {
					endElementAlign(uri, localName, qName);
				}
			} else {
				endElementAlign(uri, localName, qName);
			}
			break;
		case GROUP_MAP_ENTRY:
			// Only the end of the entry child itself closes the synthetic value and entry; ends of
			// deeper elements inside the value are forwarded.
			if(_xpathLocation.get().equals(getKeyPath())) {
				endGroupMapEntry();
			} else {
				endElementAlign(uri, localName, qName);
			}
			break;
		default:
			endElementAlign(uri, localName, qName);
		}
		_xpathLocation.endElement();
	}

	/**
	 * Top-level maps need the exact full path; once a map is open, only its nested maps are
	 * candidates, matched by path suffix.
	 */
	private XmlSaxGroupMap matchGroupMap(XPathLocationBuilder xpathLocation) {
		if(_groupMapContexts.isEmpty()) {
			return _topGroupMaps.stream()
					.filter(gm -> gm.getPath().equals(xpathLocation.get()))
					.findAny().orElse(null);
		} else {
			return matchNestedGroupMap(xpathLocation);
		}
	}

	/**
	 * Peeks without checking, so it needs at least one open context; when several nested paths
	 * match, findAny may return any of them.
	 */
	private XmlSaxGroupMap matchNestedGroupMap(XPathLocationBuilder xpathLocation) {
		GroupMapContext context = _groupMapContexts.peek();
		if(context.hasNestedGroupMaps()) {
			return context.getNestedGroupMaps().entrySet()
					.stream()
					.filter(en->isNestedGroupMap(en.getKey(), xpathLocation))
					.findAny().map(en -> en.getValue())
					.orElse(null);
		}
		return null;
	}

	/**
	 * Compares the relative path's steps with the last steps of the location, aligned at the end.
	 * Example: relative path a/b against a location of size 4 ending in a then b gives j = 2 and
	 * 3, both matching, so true. A location shorter than the relative path makes j negative and
	 * gives false.
	 */
	private boolean isNestedGroupMap(String rPath, XPathLocationBuilder xpathLocation) {
		String[] steps = rPath.split("/");
		for (int i = 0; i < steps.length; i++) {
			int j = xpathLocation.size() - steps.length + i;
			if(j>=0 && xpathLocation.get(j).equals(steps[i])) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	private void startGroupMap(XmlSaxGroupMap gm) {
		// The current location is stored so endElement can recognise the group map's own closing
		// tag.
		GroupMapContext context = new GroupMapContext(_xpathLocation.get(),gm);
		_groupMapContexts.push(context);
	}

	private void endGroupMap() {
		_groupMapContexts.pop();
	}

	/**
	 * Emits the synthetic opening sequence through the superclass, bypassing this filter's
	 * overrides. It records the current path as the key path whose end will close the entry.
	 */
	private void startGroupMapEntry(String key) throws SAXException {
		super.startElement("", "entry",  "entry", EMPTY_ATTR);
		super.startElement("", "key",  "key", EMPTY_ATTR);
		// The key text is reported at the parser's current position.
		alignLocation();
		super.characters(key.toCharArray(), 0, key.length());
		super.endElement("", "key",  "key");
		super.startElement("", "value",  "value", EMPTY_ATTR);
		setKeyPath(_xpathLocation.get());
		setState(State.GROUP_MAP_ENTRY);
	}

	/**
	 * Closes value and entry and returns the context to GROUP_MAP, so the next child starts a new
	 * entry. The column for the closing value is moved two back when above two; the closing entry
	 * then gets the parser's current position again.
	 */
	private void endGroupMapEntry() throws SAXException {
		if(_columnNumber>2){
			_columnNumber-=2;
		}
		super.endElement("", "value",  "value");
		alignLocation();
		super.endElement("", "entry",  "entry");
		setState(State.GROUP_MAP);
	}

	/**
	 * State of the innermost open group map; the getters return PASSTHROUGH or null with no open
	 * map, and the setters throw IllegalArgumentException.
	 */
	private State getState() {
		return _groupMapContexts.isEmpty()? State.PASSTHROUGH : _groupMapContexts.peek()._state;
	}

	private void setState(State state) {
		if(_groupMapContexts.isEmpty()) {
			throw new IllegalArgumentException();
		}
		_groupMapContexts.peek()._state = state;
	}

	private String getKeyPath() {
		return _groupMapContexts.isEmpty()? null : _groupMapContexts.peek()._keyPath;
	}

	private void setKeyPath(String key) {
		if(_groupMapContexts.isEmpty()) {
			throw new IllegalArgumentException();
		}
		 _groupMapContexts.peek()._keyPath = key;
	}

	private String getGroupMapPath() {
		return _groupMapContexts.isEmpty()? null : _groupMapContexts.peek()._groupMapPath;
	}

	/**
	 * The SaxReader configuration and element methods below all delegate to the reader given to
	 * the constructor.
	 */
	@Override
	public SaxReader setXmlNamespace(String xmlNamespace) {
		_target.setXmlNamespace(xmlNamespace);
		return this;
	}

	@Override
	public String getXmlNamespace() {
		return _target.getXmlNamespace();
	}

	@Override
	public SaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
		_target.setXmlNamespacePrefix(xmlNamespacePrefix);
		return this;
	}

	@Override
	public String getXmlNamespacePrefix() {
		return _target.getXmlNamespacePrefix();
	}
	
	@Override
	public void startElement(String localName) throws SAXException {
		_target.startElement(localName);
	}

	@Override
	public void endElement(String localName) throws SAXException {
		_target.endElement(localName);
	}

	@Override
	public void characters(String localName, String value) throws SAXException {
		_target.characters(localName, value);
	}

	@Override
	public void parse(Source input) throws IOException, SAXException {
		parse(SourceUtils.toInputSource(input));
	}

	private enum State  {PASSTHROUGH, GROUP_MAP, GROUP_MAP_ENTRY ;}
	
	/**
	 * Starts in GROUP_MAP when pushed and switches to GROUP_MAP_ENTRY while one child's content is
	 * open inside a value.
	 */
	class GroupMapContext  {
		
		final String _groupMapPath;
		
		final XmlSaxGroupMap _groupMap;
		
		State _state = State.GROUP_MAP;
		
		String _keyPath;
		
		GroupMapContext(String groupMapPath, XmlSaxGroupMap groupMap) {
			_groupMapPath = groupMapPath;
			_groupMap = groupMap;
		}
		
		Map<String, XmlSaxGroupMap> getNestedGroupMaps() {
			return _groupMap.getNestedGroupMaps();
		}
		
		/**
		 * True whenever the nested map is non-null, even if it is empty.
		 */
		public boolean hasNestedGroupMaps() {
			if(_groupMap.getNestedGroupMaps()!=null) {
				return true;
			}
			return false;
		}
	}

	@Override
	public SaxReader setRecordElementPathToRoot(String recordPathToRoot) {
		_target.setRecordElementPathToRoot(recordPathToRoot);
		return this;
	}

	@Override
	public String getRecordElementName() {
		return _target.getRecordElementName();
	}

	@Override
	public boolean isNoDocumentHandling() {
		return _target.isNoDocumentHandling();
	}

	@Override
	public void setNoDocumentHandling(boolean noDocumentHandling) {
		_target.setNoDocumentHandling(noDocumentHandling);
	}

	@Override
	public boolean isNoRootElementEvents() {
		return _target.isNoRootElementEvents();
	}

	@Override
	public void setNoRootElementEvents(boolean noRootElementEvents) {
		_target.setNoRootElementEvents(noRootElementEvents);
	}

	@Override
	public String getPublicId() {
		return _locator==null? null : _locator.getPublicId();
	}

	@Override
	public String getSystemId() {
		return _locator==null? null : _locator.getSystemId();
	}

	@Override
	public int getLineNumber() {
		return  _lineNumber;
	}

	@Override
	public int getColumnNumber() {
		return  _columnNumber;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// The downstream handler receives this filter as its locator, so it sees the aligned
		// positions, including those of synthetic events, rather than the parser's live ones.
		_locator = locator;
		alignLocation();
		super.setDocumentLocator(this);
	}

	
	
	private void startDocumentAlign() throws SAXException {
		alignLocation();
		super.startDocument();
	}

	private void startElementAlign(String uri, String localName, String qName, Attributes atts) throws SAXException {
		alignLocation();
		super.startElement(uri, localName, qName, atts);
	}
	
	private void endElementAlign(String uri, String localName, String qName) throws SAXException {
		alignLocation();
		super.endElement(uri, localName, qName);
	}

	private void charactersAlign(char[] ch, int start, int length) throws SAXException {
		alignLocation();
		super.characters(ch, start, length);
	}

	/**
	 * Does nothing until a locator has been set, leaving both positions at zero.
	 */
	private void alignLocation() {
		if(_locator!=null) {
			_lineNumber = _locator.getLineNumber();
			_columnNumber = _locator.getColumnNumber();
		}
	}

}
