package org.talend.transform.io;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * Builds the representation options of one configured element.
 */
public interface RepConfigurationFactory {

    /**
     * GenericSaxReader calls this for a fresh, unshared configuration when skip lines are ignored.
     */
    RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);
}
