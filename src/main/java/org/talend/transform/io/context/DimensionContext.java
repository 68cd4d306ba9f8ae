/*
 * A writer context-stack level for a dimension, always marked started, so it ends with its own
 * element; toString tags the base fields.
 */
package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

public class DimensionContext extends StateContext {

    public DimensionContext(Schema schema, SaxWriterState returnState) {
        super(schema, returnState, true);
    }

    @Override
    public String toString() {
        return "DimensionContext [" + super.toString() + "]";
    }
}
