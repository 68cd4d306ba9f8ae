package org.talend.transform.io;

import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;

/**
 * Creates the writers of one representation. Implementations are loaded by class name and need a
 * public no-argument constructor.
 */
public interface SaxWriterFactory extends RepConfigurationFactory {

    SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
            Result result);
}
