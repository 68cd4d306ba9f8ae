package org.talend.transform.io;

import javax.xml.transform.Source;

/**
 * An input held in memory, such as a Map, a Collection, a String or a Reader.
 */
public class ObjectSource implements Source {

    /**
     * Fixed at construction; only the system id can change.
     */
    private final Object _object;

    private String _systemId;

    public ObjectSource(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
