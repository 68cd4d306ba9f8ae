/*
 * Base for content handlers that pass SAX events to SaxWriter instances chosen by element path. It
 * keeps a stack of paths rooted at "out$", extending the parent path with each element's name on
 * start and popping it on end, and subclasses use that path to pick the writer. Writers are built
 * through the element's factory with cached schema and configuration and are started at once. A
 * writer may be redirected to a file named by an element attribute, or limited to one element
 * selected through the execution properties.
 */
package org.talend.transform.io;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCacheProvider;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.io.utils.ContextUtils;
import org.talend.transform.io.utils.NullOutputStream;
import org.talend.transform.runtime.common.ExecutionPropertiesUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class GenericSaxWriter extends DefaultHandler implements RepProviderContentHandler {
    private final IOConfig _ioConfig;

    private final IOConfigCacheProvider _cacheProvider;

    private final ClassLoader _factoryCl;

    private final Map<String, Object> _executionProperties;

    /**
     * Attribute read from startElement attributes; its interpolated value names an output location
     * for the element's writer.
     */
    public static final String DYNAMIC_OUTPUT_URL_ATTRIBUTE = "__osdt__mapelem_expr_url"; //$NON-NLS-1$

    /**
     * Not empty between matching start and end calls, because the constructor seeds it with the
     * root "out$".
     */
    private final Stack<String> _elements = new Stack<String>();

    private final SaxWriterErrorHandler _writerErrorHandler;

    public GenericSaxWriter(IOConfig ioConfig, Map<String, Object> executionProperties,
            IOConfigCacheProvider cacheProvider, ClassLoader factoryCl, SaxWriterErrorHandler writerErrorHandler) {
        this._ioConfig = ioConfig;
        this._cacheProvider = cacheProvider;
        this._factoryCl = factoryCl;
        _executionProperties = executionProperties;
        _writerErrorHandler = writerErrorHandler;
        _elements.push("out$"); //$NON-NLS-1$
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private SaxWriter getSaxWriter(String elemPath, ElementIOConfig elemIOConfig, Map<String, Object> props, Result result) {
        SaxWriterFactory factory = IOConfigUtils.getWriterFactory(elemIOConfig, _factoryCl);
        Schema schema = _cacheProvider.getSchemaFromConfig(elemPath, elemIOConfig);
        RepConfiguration writerConfig = _cacheProvider.getConfiguration(elemPath, elemIOConfig);
        SaxWriter saxWriter = factory.getWriter(writerConfig, schema, props, result);
        saxWriter.setErrorHandler(_writerErrorHandler);
        return saxWriter;
    }

    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }

    public IOConfig getIOConfig() {
        return _ioConfig;
    }

    private String getDynamicOutputPath(Attributes attributes) {
        if (attributes == null) {
            return null;
        }
        String evaluatedValue = attributes.getValue(DYNAMIC_OUTPUT_URL_ATTRIBUTE);
        if (evaluatedValue == null) {
            return null;
        }
        return ContextUtils.interpolate(evaluatedValue, _executionProperties);
    }

    /**
     * A dynamic path wins only when the given Result has no usable stream target; the current
     * writer, if any, is then ended and replaced by a new writer on the file URI. Otherwise the
     * current writer is returned as is, or a new one is built on the Result. Writers created here
     * have already had startDocument called.
     */
    public SaxWriter getOrCreateWriter(SaxWriter currentWriter, Result result, String elemPath,
            ElementIOConfig elemIOConfig, Attributes attributes) throws SAXException {
        String dynamicOutputPath = getDynamicOutputPath(attributes);
        if (dynamicOutputPath != null && !dynamicOutputPath.isEmpty()) {
            if (!isUsableStreamResult(result)) {
                if (currentWriter != null) {
                    currentWriter.endDocument();
                }
                return getSaxWriter(elemPath, elemIOConfig, new StreamResult(getFileURI(dynamicOutputPath)));
            }
        }
        if (currentWriter != null) {
            return currentWriter;
        }
        return getSaxWriter(elemPath, elemIOConfig, result);
    }

    private SaxWriter getSaxWriter(String elemPath, ElementIOConfig elemIOConfig, Result result) throws SAXException {
        SaxWriter writer = newSaxWriter(elemPath, elemIOConfig, getExecutionProperties(), result);
        // Started here, so callers must not call startDocument on this writer again.
        writer.startDocument();
        return writer;
    }

    public SaxWriter newSaxWriter(String elemPath, ElementIOConfig elemIOConfig, Map<String, Object> executionProperties,
            Result result) {
        if (result == null) {
            // A null Result means no output for this element, and its events are discarded.
            return new DummyWriter();
        }
        String outputSingleElemXPath = ExecutionPropertiesUtils.getOutputSingleElemXPath(executionProperties);
        // With no single-element path selected, each element gets a normal writer.
        if (StringUtils.isBlank(outputSingleElemXPath)) {
            return getSaxWriter(elemPath, elemIOConfig, executionProperties, result);
        }
        String outPath = IOConfigUtils.getPrefixedPath(outputSingleElemXPath, Direction.OUTPUT);
        // The element lies at or under the selected path, so its output is written in full.
        if (elemPath.startsWith(outPath)) {
            return getSaxWriter(elemPath, elemIOConfig, executionProperties, result);
        } else if (outPath.startsWith(elemPath)) {
            SaxWriter writer = getSaxWriter(elemPath, elemIOConfig, executionProperties, result);
            int pos = elemPath.lastIndexOf("/");
            // Cut from the last "/" of elemPath, so the tail keeps this element's own name; e.g.
            // elemPath "out$/root" (slash at index 4) and outPath "out$/root/item" give
            // "/root/item".
            outputSingleElemXPath = outPath.substring(pos);
            String outputSingleElemIndexedPath = ExecutionPropertiesUtils
                    .getOutputSingleElemIndexedPath(executionProperties);
            return new SingleElemSaxWriter(writer, outputSingleElemXPath, outputSingleElemIndexedPath);
        } else {
            return new DummyWriter();
        }
    }

    private boolean isUsableStreamResult(Result result) {
        if (!(result instanceof StreamResult)) {
            return false;
        }
        OutputStream os = ((StreamResult) result).getOutputStream();
        // A NullOutputStream counts as no stream, so a Result that wraps one can still be
        // redirected.
        if (os != null && !(os instanceof NullOutputStream)) {
            return true;
        }
        Writer w = ((StreamResult) result).getWriter();
        if (w != null) {
            return true;
        }
        if (((StreamResult) result).getSystemId() != null) {
            return true;
        }
        return false;
    }

    private String getFileURI(String path) {
        try {
            URI uri = URI.create(path);
            // e.g. "data/out.xml" has no scheme and becomes an absolute file URI resolved against
            // the working directory, while "file:/tmp/out.xml" is returned unchanged.
            if (uri.getScheme() == null || uri.getScheme().length() == 1) {
                // no scheme, or a one-letter scheme such as a drive letter: treat it as a local file path
                Path filePath = FileSystems.getDefault().getPath(path);
                return filePath.toUri().toString();
            }
            return path;
        } catch (IllegalArgumentException e) {
            // A string that is not a valid URI is returned unchanged.
            return path;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Computed before the push, so it extends the parent's path.
        String elemPath = getElementPath(uri, localName, qName);
        _elements.push(elemPath);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        _elements.pop();
        super.endElement(uri, localName, qName);
    }

    private String getElementPath(String uri, String localName, String qName) {
        // Elements in namespaces starting with "urn:valtano:rep:" are keyed by local name and all
        // others by qualified name; e.g. parent "out$" and qName "p:order" in another namespace
        // give "out$/p:order".
        if (uri != null && uri.startsWith("urn:valtano:rep:")) {
            return _elements.peek() + "/" + localName;
        }
        return _elements.peek() + "/" + qName;
    }

    public String getElementPath() {
        // Null only after more elements have ended than started.
        return _elements.isEmpty() ? null : _elements.peek();
    }

    public SaxWriterErrorHandler getErrorHandler() {
        return _writerErrorHandler;
    }

    public abstract SaxWriter getCurrentSaxWriter();

    @Override
    public RepConfiguration getCurrentRepConfiguration() {
        SaxWriter saxWriter = getCurrentSaxWriter();
        // Null when no writer is active.
        return saxWriter == null ? null : saxWriter.getRepConfiguration();
    }
}
