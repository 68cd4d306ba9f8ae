package org.talend.transform.io.config;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;

/**
 * Gives the parsed schema and the representation configuration of an element IO configuration,
 * so readers and writers built again for the same element path do not rebuild them.
 */
public interface IOConfigCacheProvider {

    /**
     * elemPath is the key under which the result is reused across calls.
     */
    Schema getSchemaFromConfig(String elemPath, ElementIOConfig elemIOConfig);

    RepConfiguration getConfiguration(String elemPath, ElementIOConfig elemIOConfig);
}
