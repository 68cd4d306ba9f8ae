/*
 * A started writer context-stack level for a primitive, carrying its schema and return state;
 * toString tags the base fields with its class name.
 */
package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

public class PrimitiveContext extends StateContext {

    public PrimitiveContext(Schema schema, SaxWriterState returnState) {
        super(schema, returnState, true);
    }

    @Override
    public String toString() {
        return "PrimitiveContext [" + super.toString() + "]";
    }
}
