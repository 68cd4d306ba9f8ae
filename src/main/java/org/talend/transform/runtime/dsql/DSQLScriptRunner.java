package org.talend.transform.runtime.dsql;

import org.talend.maplang.mql.interpreter.MqlInterpreter;
import org.talend.transform.io.SaxWriter;

/**
 * Runs one DSQL script over the input it buffers through its SAX writer.
 */
public interface DSQLScriptRunner {

    /**
     * @return the writer that receives the input SAX events, before executeScript is called
     */
    SaxWriter getSaxWriter();

    /**
     * Runs the script over the buffered input and writes its result to the output.
     */
    void executeScript();

    /**
     * The wildcard type argument leaves the interpreter's schema type open, so each implementation
     * picks its own.
     */
    MqlInterpreter<?> createMqlInterpreter();

    boolean isCanceled();
}
