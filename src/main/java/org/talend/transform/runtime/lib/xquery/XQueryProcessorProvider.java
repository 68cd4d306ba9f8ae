package org.talend.transform.runtime.lib.xquery;

import org.talend.transform.runtime.lib.xquery.saxon.SaxonProcessor;

/**
 * Creates the query processor used by the XQuery executors.
 */
public class XQueryProcessorProvider {

    private XQueryProcessorProvider() {
    }

    /**
     * Each call returns a new processor with its own configuration and name pool; nothing is
     * shared between them.
     */
    public static XQueryProcessor create() {
        return new SaxonProcessor();
    }
}
