package org.talend.maplang.mql.interpreter;

/**
 * Properties given to the interpreter by its caller, read back by functions (e.g. a database
 * executor).
 */
public interface MqlAdditionalProperties {

    void putProperty(String name, Object value);

    /**
     * @return the property value or null when it is not set
     */
    Object getProperty(String name);
}
