package org.talend.maplang.mql.interpreter;

/**
 * An interpreter of the query language: it holds a script and its evaluation context.
 *
 * @param <T> the concrete interpreter type, returned by the setters for chaining
 */
public interface MqlInterpreter<T> {

    /**
     * Sets the script to evaluate.
     *
     * @param script the query language script
     * @return this interpreter
     */
    T setScript(String script);

    /**
     * Sets a global variable (e.g. "$name") seen by the script.
     *
     * @param varName the variable name
     * @param value the variable value
     * @return this interpreter
     */
    T setGlobalVariable(String varName, Object value);

    /**
     * Returns the evaluation context.
     *
     * @return the interpreter context
     */
    MqlInterpreterContext getContext();
}
