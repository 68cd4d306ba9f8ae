package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * One level of the writer's context stack: the schema written at this level and the state the
 * writer goes back to when the level ends.
 */
public abstract class StateContext {

    private final Schema _schema;

    private final SaxWriterState _returnState;

    /**
     * Fixed at construction, and the subclasses shown here all pass true.
     */
    private final boolean _started;

    /**
     * No argument is checked for null here, and toString tolerates a null schema.
     */
    public StateContext(Schema schema, SaxWriterState returnState, boolean started) {
        _schema = schema;
        _returnState = returnState;
        _started = started;
    }

    public Schema getSchema() {
        return _schema;
    }

    public SaxWriterState getReturnState() {
        return _returnState;
    }

    /**
     * False for a level opened without an element of its own, which ends with its parent.
     */
    public boolean isStarted() {
        return _started;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("_schema=");
        // Guards a null schema by printing "null" instead of calling getFullName on it.
        builder.append(_schema == null ? null : _schema.getFullName());
        builder.append(", ");
        builder.append("_returnState=");
        builder.append(_returnState);
        builder.append(", ");
        builder.append("_started=");
        builder.append(_started);
        return builder.toString();
    }
}
