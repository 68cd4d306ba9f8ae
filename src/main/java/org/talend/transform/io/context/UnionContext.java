/*
 * A StateContext for a union schema that adds only the chosen alternative index and includes it in
 * toString.
 */
package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

public class UnionContext extends StateContext {

    /**
     * -1 marks that no alternative has been picked yet, so callers can test for it before using
     * the index.
     */
    private int _altIndex = -1;

    public UnionContext(Schema schema, SaxWriterState state, boolean started) {
        super(schema, state, started);
    }

    public void setAlternativeIndex(int altIndex) {
        _altIndex = altIndex;
    }

    public int getAlternativeIndex() {
        return _altIndex;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UnionContext [");
        builder.append(super.toString());
        builder.append(", ");
        builder.append("_altIndex=");
        builder.append(_altIndex);
        builder.append("]");
        return builder.toString();
    }
}
