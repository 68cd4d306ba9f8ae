/*
 * Implements XQueryProcessor on Saxon's professional configuration. The constructor builds one
 * Processor, compile stores an XQueryExecutable, and run streams SAX events from the reader into a
 * StreamingHandler, which evaluates the query once the document is complete. The configuration
 * reads two system properties: one sets eager evaluation, and the other turns on a timing trace
 * listener together with compile-time tracing. compile and run share the _exec field, so compile
 * must come first or run throws XQueryRunException.
 */
package org.talend.transform.runtime.lib.xquery.saxon;

import com.saxonica.config.ProfessionalConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.trace.TimingTraceListener;
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.XPathException;

import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.runtime.lib.xquery.XQueryCompileException;
import org.talend.transform.runtime.lib.xquery.XQueryProcessor;
import org.talend.transform.runtime.lib.xquery.XQueryRunException;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class SaxonProcessor implements XQueryProcessor {

    private final Processor _proc;

    /**
     * Null until a compile succeeds. A later compile replaces it, while a failing compile throws
     * before assignment and so leaves the previous executable in place.
     */
    private XQueryExecutable _exec = null;

    public SaxonProcessor() {
        _proc = createProcessor();
    }

    @Override
    public synchronized void compile(String xquery) throws XQueryCompileException {
        compile(xquery, null);
    }

    @Override
    public synchronized void compile(String xquery, ErrorListener listener) throws XQueryCompileException {
        _exec = compile(_proc, xquery, listener);
    }

    @Override
    public void run(SourceXMLReader reader, ContentHandler contentHandler) throws XQueryRunException {
        if (_exec == null)
            throw new XQueryRunException("You must compile an XQuery before you can invoke this method");

        try {
            // Each run loads a fresh evaluator and pipeline configuration, so no evaluation state
            // carries over between runs. parse pushes the whole input through the
            // StreamingHandler, which builds a tree and runs the query at endDocument.
            XQueryEvaluator qe = _exec.load();
            PipelineConfiguration pipe = _proc.getUnderlyingConfiguration().makePipelineConfiguration();
            StreamingHandler streamingHandler = new StreamingHandler(pipe, qe, contentHandler);
            reader.setContentHandler(streamingHandler);
            reader.parse();
        } catch (SAXException | IOException e) {
            // Saxon failures during the query arrive wrapped in SAXException; the wrapped
            // exception is taken out and rewrapped here.
            Exception cause = e;
            // An IOException, or a SAXException that wraps nothing, is passed on unchanged.
            if (e instanceof SAXException && ((SAXException) e).getException() != null)
                cause = ((SAXException) e).getException();
            throw new XQueryRunException(cause);
        }
    }

    /**
     * Public and static so that a Processor with the same settings can be built outside this
     * class.
     */
    public static Processor createProcessor() {
        ProfessionalConfiguration config = createConfig();
        Processor proc = new Processor(config);

        return proc;
    }

    private static ProfessionalConfiguration createConfig() {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        ActivateSaxon.activate(config);
        config.setLineNumbering(true); // for correct reporting of error positions

        config.setNamePool(new NamePool());

        // The value is parsed with Boolean.valueOf, so any text other than "true" (ignoring case),
        // such as "yes", turns eager evaluation off. Leaving the property unset keeps Saxon's
        // default.
        if (System.getProperty("TDM_XQUERY_EAGER_EVALUATION") != null)
            config.setBooleanProperty("http://saxon.sf.net/feature/eagerEvaluation",
                    Boolean.valueOf(System.getProperty("TDM_XQUERY_EAGER_EVALUATION")));

        // Only the property's presence matters here: any value, even "false", enables the trace.
        if (System.getProperty("TDM_XQUERY_TIMING_TRACE") != null) {
            // To get timings for compile-time steps
            config.setConfigurationProperty("http://saxon.sf.net/feature/traceListener", new TimingTraceListener());

            // For compiling queries with tracing so that the tracer gets called at runtime
            config.setCompileWithTracing(true);
        }

        // load classes through this class's loader, falling back to the context class loader
        config.setDynamicLoader(new DynamicLoader() {

            @Override
            public Class<?> getClass(String className, Logger loggerForDiagnostics, ClassLoader classLoader)
                    throws XPathException {
                // getClass() here refers to the anonymous loader's class, which shares
                // SaxonProcessor's class loader, and the classLoader argument Saxon passes is
                // ignored. If both attempts fail, the null is returned as is rather than raised as
                // an XPathException.
                Class<?> clazz = SaxonProcessor.loadClass(className, getClass().getClassLoader());

                if (clazz == null) {
                    // Not found yet, let's try using the context classloader
                    clazz = SaxonProcessor.loadClass(className, Thread.currentThread().getContextClassLoader());
                }

                return clazz;
            }
        });
        return config;
    }

    /**
     * Used by the instance compile. The timing-trace property is checked again so that tracing is
     * set on the compiler as well as on the configuration. Compilation errors come back as an
     * XQueryCompileException wrapping the SaxonApiException.
     */
    public static XQueryExecutable compile(Processor proc, String xquery, ErrorListener listener) {
        try {
            XQueryCompiler comp = proc.newXQueryCompiler();

            if (listener != null)
                comp.setErrorListener(listener);

            if (System.getProperty("TDM_XQUERY_TIMING_TRACE") != null)
                // For compiling queries with tracing so that the tracer gets called at runtime
                comp.setCompileWithTracing(true);

            return comp.compile(xquery);
        } catch (SaxonApiException e) {
            throw new XQueryCompileException(e);
        }
    }

    /**
     * Accepts either a single Item or a Sequence and copies every item its iterator yields into a
     * new list. Anything else, including null, throws XQueryRunException.
     */
    @Override
    public List<Object> sequenceToList(Object sequenceOfValues) {
        List<Object> arrayList = new ArrayList<>();
        SequenceIterator it = null;
        if (sequenceOfValues instanceof Item)
            it = ((Item) sequenceOfValues).iterate();
        else if (sequenceOfValues instanceof Sequence)
            it = ((Sequence) sequenceOfValues).iterate();
        else
            throw new XQueryRunException("Unexpected object in sequenceToList: " + sequenceOfValues);
        Object value = null;
        // A null from next marks the end of the sequence.
        while ((value = it.next()) != null) {
            arrayList.add(value);
        }
        return arrayList;
    }

    /**
     * Unwrap values resulting of an XQuery execution.
     *
     * @param obj Object on which to get value as string
     */
    @Override
    public String valueToString(Object obj) {
        // Nodes give their string value, other values use toString, and null becomes the literal
        // text "null".
        if (obj instanceof NodeInfo)
            return ((NodeInfo) obj).getStringValue();
        if (obj != null)
            return obj.toString();
        return "null";
    }

    /**
     * Returns null instead of throwing, so the dynamic loader can go on to try the context class
     * loader.
     */
    private static Class<?> loadClass(String clazz, ClassLoader loader) {
        try {
            return loader.loadClass(clazz);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

}
