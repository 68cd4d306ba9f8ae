package org.talend.transform.runtime.lib.xquery;

import java.util.List;

/**
 * Turns values handed over by the query processor into Java values.
 */
public interface XQueryObjectConverter {

    /**
     * Items of a sequence, in order, as a list.
     */
    List<Object> sequenceToList(Object sequenceOfValues);

    String valueToString(Object obj);
}
