package org.talend.maplang.mql.interpreter.datum;

/**
 * A datum that keeps values of variables (e.g. let variables), read back with the path "$variable".
 */
public interface StoreDatum extends MqlDatum {

    /**
     * The value is stored under the variable name and read back with the path "$variable".
     */
    void storeValue(String variable, Object value);
}
