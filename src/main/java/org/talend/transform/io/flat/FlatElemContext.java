package org.talend.transform.io.flat;

/**
 * Gives the run-time state of the element nodes while a flat file is read.
 */
public interface FlatElemContext {

    /**
     * The run-time state held for this node during the current read.
     */
    public FlatElemNodeExecutionTime getExecutionTimeElem(FlatElemNode elem);
}
