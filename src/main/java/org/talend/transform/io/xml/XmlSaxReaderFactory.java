/*
 * Builds the XML read configuration from an element's I/O settings and Avro schema, then creates a
 * reader from it; getReader casts its argument to XmlConfiguration, as produced by
 * getConfiguration.
 */
package org.talend.transform.io.xml;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroLocationUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.XmlRepConfig;

public class XmlSaxReaderFactory implements SaxReaderFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        XmlRepConfig repConfig = (XmlRepConfig) elemIOConfig.getRepConfig();
        String groupMaps = null;
        // When map entry keys and values are omitted on input, the XPath locations of map-typed
        // fields are joined with commas, so locations L1 and L2 give "L1,L2"; with none found,
        // groupMaps stays null.
        if (repConfig.isInputOmitMapEntryKeyValue()) {
            List<String> groupMapList = AvroLocationUtils.getXPathLocations(schema, AvroSchemaUtils::isMap);
            if (groupMapList.size() > 0) {
                groupMaps = String.join(",", groupMapList);
            }
        }
        return new XmlConfiguration(repConfig).setNamespaces(schema.getProp("talend.xml.namespaces"))
                .setGroupMaps(groupMaps);
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        XmlConfiguration xmlConfig = (XmlConfiguration) config;
        XmlSaxReader reader = new XmlSaxReader();
        reader.setEncoding(xmlConfig.getEncoding());
        // The plain reader is wrapped in XmlSaxGroupMapReader only when keys and values are
        // omitted and the configuration lists at least one group-map path.
        if (config.isInputOmitMapEntryKeyValue() && xmlConfig.getGroupMapPaths().size() > 0) {
            return new XmlSaxGroupMapReader(reader, xmlConfig.getGroupMapPaths());
        }
        return reader;
    }
}
