package org.talend.transform.io.edi;

import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.edifact.EdifactStateWriters;
import org.talend.transform.io.edi.states.EdiStateWriters;
import org.talend.transform.io.edi.x12.X12Configuration;
import org.talend.transform.io.edi.x12.X12StateWriters;

/**
 * Chooses the state writers of the EDI standard of a configuration. The configuration also serves
 * as the delimiters, so delimiters a document defines (e.g. in its ISA segment) stay in force for
 * the rest of it.
 */
public class EdiStateWritersFactory {

    private EdiStateWritersFactory() {
    }

    public static EdiStateWriters create(EdiConfiguration config) {
        if (config instanceof X12Configuration) {
            X12Configuration x12Config = (X12Configuration) config;
            // The same object is passed twice: once as the settings and once as the delimiters
            // that segments may change.
            return new X12StateWriters(x12Config, x12Config);
        } else if (config instanceof EdifactConfiguration) {
            EdifactConfiguration edifactConfig = (EdifactConfiguration) config;
            return new EdifactStateWriters(edifactConfig, edifactConfig);
        }
        // Any other configuration, null included, throws here.
        throw new IllegalArgumentException(Messages.getMessage("EdiStateWritersFactory.UnsupportedConfiguration", config));
    }
}
