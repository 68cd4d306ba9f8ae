/*
 * Contract for running a compiled XQuery over a SAX source, either into a caller's ContentHandler
 * or as an InputStream, plus access to any configured value sets.
 */
package org.talend.transform.runtime.lib.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.xml.sax.ContentHandler;

public interface XQueryExecutor extends XQueryObjectConverter {

    void execute(SourceXMLReader reader, ContentHandler writer);

    InputStream executeToStream(SourceXMLReader reader, OutputStreamCallback callback) throws IOException;

    List<List<String>> getValueSets();
}
