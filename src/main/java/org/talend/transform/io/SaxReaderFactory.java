package org.talend.transform.io;

import java.util.Map;

import org.apache.avro.Schema;

/**
 * Creates the readers of one representation. Implementations are loaded by class name and need a
 * public no-argument constructor.
 */
public interface SaxReaderFactory extends RepConfigurationFactory {

    /**
     * The config can be null: GenericSaxReader passes it on without a null check.
     */
    SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties);
}
