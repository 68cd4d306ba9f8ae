/*
 * Runs one XQuery against SAX input, compiling it once in the constructor through an
 * XQueryProcessor obtained from XQueryProcessorProvider. Both execute and executeToStream funnel
 * into executeInternal, which wraps the output handler in a RepNamespaceFilter and times the run.
 * The streaming variant hands a producer to PipeStreamUtils, which returns an InputStream while
 * the producer writes query output to the OutputStream it is given. Value conversion calls are
 * passed straight to the processor.
 */
package org.talend.transform.runtime.lib.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.ErrorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.utils.PipeStreamUtils;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.talend.transform.runtime.common.MapExecutionException;
import org.talend.transform.runtime.lib.MapExecutorConfig;
import org.talend.transform.runtime.lib.RepNamespaceFilter;
import org.xml.sax.ContentHandler;

public class XQueryExecutorImpl implements XQueryExecutor {

    private final MapExecutorConfig _config;

    private final XQueryProcessor _xqProc;

    private static final Logger LOG = LoggerFactory.getLogger(XQueryExecutorImpl.class);

    public XQueryExecutorImpl(MapExecutorConfig config) {
        this(config, null);
    }

    /**
     * Compilation happens here, so an invalid query fails at construction rather than on the first
     * run. With the Saxon processor, a null listener leaves the compiler's default error reporting
     * in place.
     */
    public XQueryExecutorImpl(MapExecutorConfig config, ErrorListener listener) {
        _config = config;
        _xqProc = XQueryProcessorProvider.create();
        _xqProc.compile(config.getXquery(), listener);

        if (LOG.isDebugEnabled())
            LOG.debug(config.toString());
    }

    @Override
    public void execute(SourceXMLReader reader, ContentHandler writer) {
        executeInternal(reader, writer);
    }

    @Override
    public InputStream executeToStream(SourceXMLReader reader, final OutputStreamCallback callback) throws IOException {
        return PipeStreamUtils.get(new PipeStreamUtils.PipeProducer() {

            @Override
            public void execute(OutputStream out) throws IOException {
                // starting is called before the writer is obtained. Any failure of the query is
                // recorded on the callback instead of being thrown from the producer.
                callback.starting();
                try {
                    executeInternal(reader, callback.getWriter(out));
                } catch (Exception e) {
                    callback.setException(e);
                } finally {
                    // done runs even after a failure, and a MapExecutionException it raises is
                    // rethrown as IOException, the only checked type the producer may throw.
                    try {
                        callback.done();
                    } catch (MapExecutionException e) {
                        throw new IOException(e);
                    }
                }
            }
        });
    }

    private void executeInternal(SourceXMLReader reader, ContentHandler writer) {
        long start = System.currentTimeMillis();
        // The processor drives the reader, so the elapsed time covers parsing and query evaluation
        // together.
        _xqProc.run(reader, new RepNamespaceFilter(writer));
        long end = System.currentTimeMillis();

        if (LOG.isDebugEnabled())
            LOG.debug("Execution elapse time: {} ms", end - start);
    }

    public MapExecutorConfig getConfig() {
        return _config;
    }

    public IOConfig getInConfig() {
        return getConfig().getInConfig();
    }

    public IOConfig getOutConfig() {
        return getConfig().getOutConfig();
    }

    @Override
    public List<Object> sequenceToList(Object sequenceOfValues) {
        return _xqProc.sequenceToList(sequenceOfValues);
    }

    @Override
    public String valueToString(Object obj) {
        return _xqProc.valueToString(obj);
    }

    @Override
    public List<List<String>> getValueSets() {
        // Returns null, not an empty list, when the config has no XQuery run config.
        return _config.getXqueryRunConfig() == null ? null : _config.getXqueryRunConfig().getValueSets();
    }

}
