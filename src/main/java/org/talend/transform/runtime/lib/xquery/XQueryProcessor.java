package org.talend.transform.runtime.lib.xquery;

import javax.xml.transform.ErrorListener;

import org.talend.transform.io.SourceXMLReader;
import org.xml.sax.ContentHandler;

/**
 * Compiles one XQuery and runs it over a SAX-read source into a ContentHandler.
 */
public interface XQueryProcessor extends XQueryObjectConverter {

    /**
     * Same as compiling with no listener.
     */
    void compile(String xquery) throws XQueryCompileException;

    /**
     * The listener may be null.
     */
    void compile(String xquery, ErrorListener listener) throws XQueryCompileException;

    /**
     * Fails when nothing has been compiled; compile must come first.
     */
    void run(SourceXMLReader reader, ContentHandler contentHandler) throws XQueryRunException;
}
