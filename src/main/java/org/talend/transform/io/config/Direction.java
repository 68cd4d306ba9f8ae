package org.talend.transform.io.config;

/**
 * Whether an IO configuration describes the input or the output of a map.
 */
public enum Direction {
    /**
     * Stored by constant name, so renaming a constant breaks existing config files.
     */
    INPUT,
    OUTPUT
}
