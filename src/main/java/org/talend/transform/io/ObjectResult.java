package org.talend.transform.io;

import javax.xml.transform.Result;

/**
 * A result held in memory: a writer stores its output in it, or takes from it the object to write
 * to (a List, a Writer or an OutputStream).
 */
public class ObjectResult implements Result {

    /**
     * Null until set. A writer either fills it or reads the target from it.
     */
    private Object _object;

    private String _systemId;

    public Object getObject() {
        return _object;
    }

    public void setObject(Object object) {
        _object = object;
    }

    @Override
    public void setSystemId(String systemId) {
        // Only stored for the Result contract; nothing in this class reads it.
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
