package org.talend.transform.runtime.dsql;

import org.talend.transform.io.SaxWriter;
import org.talend.transform.runtime.base.map.executor.WrapperContentHandler;
import org.xml.sax.SAXException;

/**
 * Buffers SAX input into the script runner's writer and runs the script once the document ends.
 */
public class DSQLMapScriptHandler extends WrapperContentHandler {

    private final DSQLScriptRunner _runner;

    public DSQLMapScriptHandler(DSQLScriptRunner runner) {
        _runner = runner;
    }

    @Override
    public void startDocument() throws SAXException {
        // SaxWriter will be the handler (in the writer pipe) of startDocument, startElement..., endElement events.
        SaxWriter writer = _runner.getSaxWriter();
        setContentHandler(writer);
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            super.endDocument();
            // Delegate the events (received from the reader)
            // to the SaxWriter and respond back to the reader only on endDocument event.
            _runner.executeScript();
        } catch (Exception e) {
            // Any script failure is wrapped so it leaves parse as a SAXException.
            throw new SAXException(e);
        }
    }
}
