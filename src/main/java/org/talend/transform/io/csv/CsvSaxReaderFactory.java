/*
 * Turns an element's CSV settings into a CsvConfiguration and builds SAX readers from it.
 * getReader casts its configuration back, so it expects the object getConfiguration returned.
 */
package org.talend.transform.io.csv;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * CSV implementation of SaxReaderFactory
 */
public class CsvSaxReaderFactory implements SaxReaderFactory {

    /**
     * getReader sets this URI and the prefix below on each reader it creates.
     */
    public static final String XML_NAMESPACE = "urn:valtano:rep:csv"; //$NON-NLS-1$

    public static final String XML_NAMESPACE_PREFIX = "CSV"; //$NON-NLS-1$

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // The element's rep config must be a CsvRepConfig, or the cast throws ClassCastException.
        return new CsvConfiguration((CsvRepConfig) elemIOConfig.getRepConfig());
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        return new CsvSaxReader(schema, (CsvConfiguration) config).setXmlNamespace(XML_NAMESPACE)
                .setXmlNamespacePrefix(XML_NAMESPACE_PREFIX);
    }
}
