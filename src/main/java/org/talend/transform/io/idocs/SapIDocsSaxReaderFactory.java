/*
 * Turns an element's SAP IDoc rep config into a SapIDocsConfiguration and builds a reader over it.
 * getReader casts its config, so it expects the object getConfiguration returned.
 */
package org.talend.transform.io.idocs;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.SapIDocsRepConfig;

/**
 * Factory to create {@link SapIDocsSaxReader}; the execution properties give the SAP environment.
 */
public class SapIDocsSaxReaderFactory implements SaxReaderFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        // The cast requires a SapIDocsRepConfig. The encoding and the three type names are copied
        // as they are, nulls included, so a missing encoding later falls back to UTF-8 through
        // getEncodingOrDefault.
        SapIDocsRepConfig repConfig = (SapIDocsRepConfig) elemIOConfig.getRepConfig();
        return new SapIDocsConfiguration() //
                .setEncoding(repConfig.getEncoding()) //
                .setIdoctyp(repConfig.getIdoctyp()) //
                .setCimtyp(repConfig.getCimtyp()) //
                .setMestyp(repConfig.getMestyp());
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
        // The execution properties are handed over whole, and the namespace and prefix are fixed
        // here rather than taken from the configuration.
        return new SapIDocsSaxReader(schema, (SapIDocsConfiguration) config, executionProperties) //
                .setXmlNamespace("urn:valtano:rep:idocs") //
                .setXmlNamespacePrefix("IDOC");
    }
}
