/*
 * Builds XML SAX writers. getConfiguration adds the map locations to group to the reader
 * configuration. getWriter picks a writer for the kind of Result through createWriter, then wraps
 * it in a group-map writer when map entry elements are omitted. The configuration given to
 * getWriter is cast to XmlConfiguration, as getConfiguration returns.
 */
package org.talend.transform.io.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.apache.avro.Schema;
import org.dom4j.io.DocumentResult;
import org.talend.transform.avro.AvroLocationUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

/**
 * XML implementation of SaxWriterFactory: a dom4j result gets an {@link XmlSaxDom4jWriter}, a DOM
 * result an {@link XmlSaxDomWriter}, and a stream or object result an {@link XmlSaxWriter}. When map
 * entries are written without their entry, key and value elements, the writer is wrapped in an
 * {@link XmlSaxGroupMapWriter}.
 */
public class XmlSaxWriterFactory extends XmlSaxReaderFactory implements SaxWriterFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        XmlConfiguration config = (XmlConfiguration) super.getConfiguration(elemIOConfig, schema);
        // With the omit option set, setGroupMaps receives the XPath locations of every map type in
        // the schema, joined by commas.
        if (config.isOutputOmitMapEntryKeyValue()) {
            config.setGroupMaps(String.join(",", AvroLocationUtils.getXPathLocations(schema, AvroSchemaUtils::isMap)));
        }
        return config;
    }

    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties, Result result) {
        XmlConfiguration xmlConfig = (XmlConfiguration) config;
        XmlSaxCommonWriter writer = createWriter(xmlConfig, result);
        // The writer is wrapped only when at least one group map path is configured. With no paths
        // there is nothing to group.
        if (xmlConfig.isOutputOmitMapEntryKeyValue() && xmlConfig.getGroupMapPaths().size() > 0) {
            return new XmlSaxGroupMapWriter(writer, xmlConfig.getGroupMapPaths());
        }
        return writer;
    }

    private XmlSaxCommonWriter createWriter(XmlConfiguration config, Result result) {
        // dom4j's DocumentResult is tested first. Its writer also gets a new, empty DOMResult.
        if (result instanceof DocumentResult) {
            return new XmlSaxDom4jWriter((DocumentResult) result, new DOMResult(), config);
        }
        if (result instanceof DOMResult) {
            return new XmlSaxDomWriter((DOMResult) result, config);
        }
        OutputStream outputStream = StreamResultUtils.getOutputStream(result);
        if (outputStream != null) {
            return new XmlSaxWriter(outputStream, config);
        }
        Writer writer = StreamResultUtils.getWriter(result);
        if (writer != null) {
            return new XmlSaxWriter(writer, config);
        }
        // This is the last choice: the system ID is read as a URI, and a buffered file stream is
        // opened on it. A malformed ID, or a file that cannot be opened, becomes an
        // IOConfigException.
        String systemId = result == null ? null : result.getSystemId();
        if (systemId != null) {
            try {
                return new XmlSaxWriter(new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId)))), config);
            } catch (FileNotFoundException | URISyntaxException e) {
                throw new IOConfigException(e);
            }
        }
        // This is reached for a null result, or for one that has no stream, writer or system ID.
        // The message gets the result's class name, or null.
        throw new IOConfigException(Messages.getMessage("XmlSaxWriterFactory.InvalidResult", //$NON-NLS-1$
                result == null ? null : result.getClass().getName()));
    }
}
