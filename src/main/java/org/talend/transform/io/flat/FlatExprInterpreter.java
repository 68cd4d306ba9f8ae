package org.talend.transform.io.flat;

import java.util.Map;

/**
 * Evaluates the per-element expressions held as text on FlatElemNode while a flat file is read.
 */
public interface FlatExprInterpreter {

    public int evalLoopCount(FlatElemNode elem) throws FlatSaxReaderException;

    public int evalOffset(FlatElemNode elem) throws FlatSaxReaderException;

    public int evalLength(FlatElemNode elem) throws FlatSaxReaderException;

    public boolean evalIsPresent(FlatElemNode elem) throws FlatSaxReaderException;

    // Record the value of an element from a range of characters
    public void recordValue(FlatElemNode elem, char[] buffer, int start, int length) throws FlatSaxReaderException;

    // Evaluate the utility expression of an element
    public void evalUtilExpression(FlatElemNode elem) throws FlatSaxReaderException;

    public Map<String, Object> getVariableValues();

    public void setVariableValues(Map<String, Object> variableValues);
}
