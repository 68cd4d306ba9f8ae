package org.talend.transform.io.config;

/**
 * Line separators of character representations; SPECIFIED takes the separator given in the
 * configuration.
 */
public enum NewLineType {
    /**
     * The separator of the system the code runs on, so output differs between platforms.
     */
    PLATFORM,
    WINDOWS,
    UNIX,
    MAC,
    SPECIFIED
}
