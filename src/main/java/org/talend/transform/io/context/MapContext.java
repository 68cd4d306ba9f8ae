/*
 * A writer context-stack level for a map, always marked started; toString prefixes the base fields
 * with its class name.
 */
package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

public class MapContext extends StateContext {

    public MapContext(Schema schema, SaxWriterState returnState) {
        super(schema, returnState, true);
    }

    @Override
    public String toString() {
        return "MapContext [" + super.toString() + "]";
    }
}
