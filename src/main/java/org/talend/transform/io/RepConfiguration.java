/*
 * Options that a representation configuration exposes to readers and writers. Every method has a
 * default that leaves the option off or ignores the setting, so an implementation overrides only
 * what it supports.
 */
package org.talend.transform.io;

public interface RepConfiguration {

    default void setIgnoreSkipLines(boolean ignoreSkipLines) {
    }

    default boolean isTrimInput() {
        return false;
    }

    default boolean isPadOutput() {
        return false;
    }

    default boolean isOutputInvisibleElements() {
        return false;
    }

    default boolean isOutputOmitMapEntryKeyValue() {
        return false;
    }

    default boolean isInputOmitMapEntryKeyValue() {
        return false;
    }

    default boolean useDSELForExpressions() {
        return false;
    }

}
