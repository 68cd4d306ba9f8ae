package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * A map entry; its schema is the schema of the map values.
 */
public class EntryContext extends StateContext {

    /**
     * Null until setKey is called, and toString then shows "_key=null".
     */
    private String _key;

    public EntryContext(Schema valueSchema, SaxWriterState returnState) {
        // Passes true, so an entry level is always started.
        super(valueSchema, returnState, true);
    }

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }

    @Override
    public String toString() {
        return "EntryContext [" + super.toString() + ", _key=" + _key + "]";
    }
}
