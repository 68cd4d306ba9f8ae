package org.talend.transform.runtime.base.map.executor;

import java.util.Map;

/**
 * State of a streamed run shared by its StreamingXMLReader and StreamingXMLWriter: whether the
 * document being passed is the first and whether it is the last of the run.
 */
public class StreamingStatus {

    /**
     * Set by the reader before each document and read by the writer, so both must share one
     * instance per run.
     */
    private boolean _first;

    private boolean _last;

    private StreamingStatus() {
    }

    /**
     * A new status for one run with the given execution properties.
     */
    public static StreamingStatus create(Map<String, Object> executionProperties) {
        // The execution properties are not read; each call gives a new status with both flags
        // false.
        return new StreamingStatus();
    }

    public boolean isFirst() {
        return _first;
    }

    public void setFirst(boolean first) {
        _first = first;
    }

    public boolean isLast() {
        return _last;
    }

    public void setLast(boolean last) {
        _last = last;
    }
}
