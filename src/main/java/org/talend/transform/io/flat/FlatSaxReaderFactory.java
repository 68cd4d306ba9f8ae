/*
 * Reading side of the flat factories. The configuration is built with forReading set to true, and
 * each reader is a FlatSaxReader over that configuration, tagged with a fixed XML namespace and
 * the prefix "FLAT".
 */
package org.talend.transform.io.flat;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.FlatRepConfig;

public class FlatSaxReaderFactory extends FlatSaxFactoryBase implements SaxReaderFactory {

    protected FlatRepConfig getFlatRepConfig(ElementIOConfig elemIOConfig) {
        // The rep config must be a FlatRepConfig or the cast throws ClassCastException.
        return (FlatRepConfig) elemIOConfig.getRepConfig();
    }

    /**
     * Creates a Configuration for reading that can be used with a Factory
     */
    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        return getConfiguration(elemIOConfig, schema, true);
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        // The config must be the FlatConfiguration returned by getConfiguration, or the cast
        // fails.
        return new FlatSaxReader(schema, (FlatConfiguration) config).setXmlNamespace("urn:valtano:rep:flat")
                .setXmlNamespacePrefix("FLAT");
    }

}
