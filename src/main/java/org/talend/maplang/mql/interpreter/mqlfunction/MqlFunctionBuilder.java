package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.parser.model.ScriptNode;

/**
 * Builds the tree of functions that evaluates a parsed script.
 */
public interface MqlFunctionBuilder {

    /**
     * @return the main function, or null when the build was canceled
     */
    MqlSingleFunction build(ScriptNode scriptNode, ProgressMonitor monitor);
}
