/*
 * Builds the JSON reader configuration from an element IO config and a schema, then creates a
 * reader from that configuration. getConfiguration builds the root model from the schema and
 * copies the JSON representation options; getReader picks the location-tracking reader when the
 * config asks for it and sets the JSON namespace and prefix.
 */
package org.talend.transform.io.json.input;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.json.model.JsonModel;

public class JsonSaxReaderFactory implements SaxReaderFactory {

  @Override
  public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
    // Assumes the element config carries a JSON representation config; any other type throws
    // ClassCastException.
    final JsonRepConfig repConfig = (JsonRepConfig) elemIOConfig.getRepConfig();
    final JsonModel<?> model = new JsonModelBuilder().build(schema);
    JsonReaderConfig config = new JsonReaderConfig().setIsMatching(repConfig.getMatching())
                                                    .setEncoding(repConfig.getEncoding())
                                                    .setTrimInput(repConfig.isTrimInput())
                                                    .setRootModel(model)
                                                    .setRequiresLocationTracking(repConfig.getReaderRequiresLocationTracking())
                                                    .setUseDSELForExpressions(repConfig.useDSELForExpressions());
    return config;
  }

  @Override
  public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
    // The config is expected to be the one returned by getConfiguration.
    JsonReaderConfig readerConfig = (JsonReaderConfig) config;
    JsonSaxReader jsonSaxReader = readerConfig.isRequiresLocationTracking() ? 
                                    new JsonSaxReaderLoc(schema, readerConfig) : 
                                      new JsonSaxReader(schema, readerConfig);
    return jsonSaxReader.setXmlNamespace("urn:valtano:rep:json")
                        .setXmlNamespacePrefix("JSON");
  }

}
