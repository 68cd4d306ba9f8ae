package org.talend.transform.io.hashmap;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.MapRepConfig;

/**
 * This is a factory for getting instances of classes extending
 * {@link org.talend.transform.io.AbstractSaxReader}
 * 
 */
public class HashMapSaxReaderFactory implements SaxReaderFactory {
	
    /**
     * Method determines the Hashmap representation configuration
     */
    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
    	// This cast requires the element's rep config to be a MapRepConfig.
    	MapRepConfig repConfig = (MapRepConfig) elemIOConfig.getRepConfig();
        return new HashMapRepConfiguration(repConfig);
    }

    /**
     * Create an instance of {@link org.talend.transform.io.AbstractSaxReader} 
     * for transforming the Hashmap to AVRO format
     */
	@Override
	public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
		// The config passed in must be a HashMapRepConfiguration, as produced by getConfiguration.
		HashMapSaxReader reader =  new HashMapSaxReader(schema, (HashMapRepConfiguration) config);
		reader
		    .setXmlNamespace("urn:valtano:rep:map")
		    .setXmlNamespacePrefix("Map");
		return reader;
	}

}
