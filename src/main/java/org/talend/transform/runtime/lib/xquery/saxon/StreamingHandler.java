/*
 * Collects a whole SAX document into a Saxon tiny tree, then at endDocument runs the XQuery on
 * that tree and sends its result to the wrapped writer as SAX events. startDocument must come
 * first, because it creates the builder and points the wrapper at a handler that feeds it.
 */
package org.talend.transform.runtime.lib.xquery.saxon;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.s9api.SAXDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.tree.tiny.TinyBuilderCondensed;

import org.talend.transform.runtime.base.map.executor.WrapperContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class StreamingHandler extends WrapperContentHandler {

    private final PipelineConfiguration _pipe;

    private final XQueryEvaluator _qe;

    private final ContentHandler _writer;

    private Builder _builder;

    public StreamingHandler(PipelineConfiguration pipe, XQueryEvaluator qe, ContentHandler writer) {
        _pipe = pipe;
        _qe = qe;
        _writer = writer;
    }

    @Override
    public void startDocument() throws SAXException {
        // A new builder is made for each document, and line numbering keeps source positions
        // available for error messages.
        _builder = new TinyBuilderCondensed(_pipe);
        _builder.setLineNumbering(true);
        ReceivingContentHandler builderHandler = new ReceivingContentHandler();
        builderHandler.setPipelineConfiguration(new PipelineConfiguration(_pipe));
        builderHandler.setReceiver(_builder);
        setContentHandler(builderHandler);

        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            // super.endDocument must finish the tree before its root is read. Saxon failures leave
            // the parser wrapped in SAXException, which SaxonProcessor.run unwraps.
            super.endDocument();

            _qe.setSource(_builder.getCurrentRoot());
            _qe.run(new SAXDestination(_writer));
        } catch (SaxonApiException e) {
            throw new SAXException(e);
        }
    }

}
