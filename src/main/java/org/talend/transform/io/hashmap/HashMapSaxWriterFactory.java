package org.talend.transform.io.hashmap;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * This is a factory for getting instances of classes extending
 * {@link org.talend.transform.io.SaxWriter}
 * 
 */
public class HashMapSaxWriterFactory implements SaxWriterFactory {
    /**
     * Method determines the Hashmap representation configuration
     */
    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
    	// no configuration
        return null;
    }

	/**
	 * Create an instance of {@link org.talend.transform.io.SaxWriter} for
	 * Hashmap output format
	 */
    @Override
	public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties, Result result) {
		// Object results receive a List of maps; stream results get the printed list. Any other
		// result, or a null one, is rejected.
		if (result instanceof ObjectResult) {
			// config is null when it comes from getConfiguration, so the cast gives null.
			return new HashMapSaxWriter(schema, (ObjectResult) result, (HashMapRepConfiguration) config);
		}

		if (result instanceof StreamResult) {
			return new HashMapSaxWriter(schema, StreamResultUtils.toWriter((StreamResult) result), (HashMapRepConfiguration) config);
		}

		throw new IOConfigException(Messages.getMessage("HashMapSaxWriterFactory.InvalidResult", //$NON-NLS-1$
				result == null ? null : result.getClass().toString()));
	}

}
