/*
 * Routes SAX events from one document to several SaxWriter instances, one for each element path
 * that has its own element IO configuration. The inherited path stack names the current element.
 * When that path is configured, a writer is pushed on _writers, and element, character and
 * prefix-mapping events go to the writer on top, or are dropped when none is active. Writers
 * opened while no other writer is active are kept in _writersCache, reused for later occurrences
 * of the same path and ended only in endDocument. Writers opened inside another are ended as soon
 * as their element closes.
 */
package org.talend.transform.io;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.Result;

import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@SuppressWarnings("rawtypes")
public class CompositeSaxWriter extends GenericSaxWriter {
    /**
     * Active writers, innermost on top; forwarded events reach only the top entry.
     */
    public final Stack<SaxWriter> _writers = new Stack<SaxWriter>();

    /**
     * Holds writers created while the stack was empty, keyed by element path; reusing them makes
     * repeated top-level occurrences of one path write to the same output.
     */
    public final Map<String, SaxWriter> _writersCache = new HashMap<String, SaxWriter>();

    /**
     * Target Result for each element path, filled by the public constructors; a path with no entry
     * gets a null Result, which yields a DummyWriter unless the element carries a dynamic output
     * path.
     */
    private final Map<String, Result> _results = new LinkedHashMap<>();

    private final Set<String> _writerElements;

    private CompositeSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties, IOConfigCacheProvider cacheProvider,
            ClassLoader factoryCl, boolean resultsSet, SaxWriterErrorHandler writerErrorHandler) {
        super(ioConfig, executionProperties, cacheProvider, factoryCl, writerErrorHandler);
        // Key set of the configured element paths; only these paths open or close a writer.
        _writerElements = getIOConfig().getElementIOConfigs().keySet();
    }

    public CompositeSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties, IOConfigCacheProvider cacheProvider,
            ClassLoader factoryCl, Map<String, Result> results, SaxWriterErrorHandler writerErrorHandler) {
        this(ioConfig, executionProperties, cacheProvider, factoryCl, true, writerErrorHandler);
        _results.putAll(IOConfigUtils.getResults(ioConfig, results, executionProperties));
    }

    public CompositeSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties, IOConfigCacheProvider cacheProvider,
            ClassLoader factoryCl, SaxWriterErrorHandler writerErrorHandler) {
        this(ioConfig, executionProperties, cacheProvider, factoryCl, true, writerErrorHandler);
        _results.putAll(IOConfigUtils.getResults(ioConfig, executionProperties));
    }

    public CompositeSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties, IOConfigCacheProvider cacheProvider,
            ClassLoader factoryCl, Result singleResult, SaxWriterErrorHandler writerErrorHandler) {
        this(ioConfig, executionProperties, cacheProvider, factoryCl, true, writerErrorHandler);
        _results.putAll(IOConfigUtils.getResults(ioConfig, singleResult, executionProperties));
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // "out$" is the root path the base class seeds its stack with, so a configuration for the
        // root opens its writer before any element arrives.
        pushWriterIfNeeded("out$"); //$NON-NLS-1$
    }

    @Override
    public void endDocument() throws SAXException {
        // Top-level writers were left open on pop so they could be reused; they are ended here,
        // once each.
        for (SaxWriter writer : _writersCache.values()) {
            writer.endDocument();
        }
        _writersCache.clear();
        // Runs after the cache was ended, so popping the root writer empties the stack and does
        // not end it a second time.
        popWriterIfNeeded("out$"); //$NON-NLS-1$
        super.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Runs after super.startElement so getElementPath already names this element, and a newly
        // opened writer receives its own start tag.
        SaxWriter writer = pushWriterIfNeeded(getElementPath(), attributes);
        if (writer != null) {
            writer.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.endElement(uri, localName, qName);
        }
        // The writer gets the end tag before it may be popped and ended, and super pops the path
        // only afterwards, so the check still sees this element's path.
        popWriterIfNeeded(getElementPath());
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        SaxWriter writer = getCurrentSaxWriter();
        if (writer != null) {
            writer.endPrefixMapping(prefix);
        }
    }

    @SuppressWarnings("unchecked")
    private SaxWriter pushWriterIfNeeded(String elemPath) throws SAXException {
        return pushWriterIfNeeded(elemPath, null);
    }

    @SuppressWarnings("unchecked")
    private SaxWriter pushWriterIfNeeded(String elemPath, Attributes attributes) throws SAXException {
        if (getWriterElements().contains(elemPath)) {
            SaxWriter writer = null;
            // Reuse happens only at top level; nested occurrences get a fresh writer each time,
            // which popWriterIfNeeded ends.
            if (_writers.isEmpty() && _writersCache.containsKey(elemPath)) {
                writer = _writersCache.get(elemPath);
            } else {
                Result result = _results.get(elemPath);
                // Passing null as the current writer makes getOrCreateWriter build a new, already
                // started writer instead of returning an existing one.
                writer = getOrCreateWriter(null, result, elemPath, getIOConfig().getElementIOConfigs().get(elemPath),
                        attributes);
                if (_writers.isEmpty()) {
                    _writersCache.put(elemPath, writer);
                }
            }
            return _writers.push(writer);
        }
        // Unconfigured elements go to the enclosing writer, or nowhere when the stack is empty.
        return getCurrentSaxWriter();
    }

    @SuppressWarnings("unchecked")
    private void popWriterIfNeeded(String elemPath) throws SAXException {
        if (getWriterElements().contains(elemPath)) {
            SaxWriter writer = _writers.pop();
            // A writer whose pop empties the stack is a cached top-level one, left open for reuse
            // until endDocument.
            if (_writers.isEmpty()) {
                return;
            }
            writer.endDocument();
        }
    }

    @Override
    public SaxWriter getCurrentSaxWriter() {
        return _writers.isEmpty() ? null : _writers.peek();
    }

    private Set<String> getWriterElements() {
        return _writerElements;
    }
}
