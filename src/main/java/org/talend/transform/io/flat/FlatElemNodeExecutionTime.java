package org.talend.transform.io.flat;

/**
 * Run-time counters of one element node while a flat file is read.
 */
public class FlatElemNodeExecutionTime {

    /** Characters read so far for the current occurrence of the element. */
    public int _currentSize;

    /** The occurrence being read, 1 for the first; 0 once a loop with a loop count expression is done. */
    public int _currentLoopCount;

    /** The number of occurrences given by the loop count expression, -1 while none is known. */
    public int _overrideLoopCount = -1;
}
