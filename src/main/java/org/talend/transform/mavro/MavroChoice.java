/*
 * Holds one value of an Avro union together with the index of its chosen branch. The branch schema
 * is looked up in the union's types by that index. An index below zero means nothing is chosen,
 * and then the container counts as empty.
 */
package org.talend.transform.mavro;

import java.util.Objects;

import org.apache.avro.Schema;

/**
 * Value of a union that is not a plain optional one, with the index of its selected alternative
 * (-1 while none is selected).
 */
public class MavroChoice implements MavroContainer {

    private final Schema _schema;

    private int _alternativeIndex = -1;

    private Object _alternativeValue;

    private int _tags;

    public MavroChoice(Schema unionSchema) {
        _schema = unionSchema;
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    public void setAlternative(int alternativeIndex, Object value) {
        // The index and value are stored together as given, with no check against the union's
        // types.
        _alternativeIndex = alternativeIndex;
        _alternativeValue = value;
    }

    public int getAlternativeIndex() {
        return _alternativeIndex;
    }

    public Object getAlternativeValue() {
        return _alternativeValue;
    }

    /**
     * The schema of the selected alternative, null when none is selected.
     */
    public Schema getAlternativeSchema() {
        return _alternativeIndex < 0 ? null : getAlternativeSchema(_alternativeIndex);
    }

    public Schema getAlternativeSchema(int alternativeIndex) {
        return _schema.getTypes().get(alternativeIndex);
    }

    /**
     * True while no alternative is selected.
     */
    @Override
    public boolean isEmpty() {
        return _alternativeIndex < 0;
    }

    @Override
    public int getTags() {
        return _tags;
    }

    @Override
    public void setTags(int tags) {
        _tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MavroChoice)) {
            return false;
        }
        MavroChoice other = (MavroChoice) o;
        // Two choices are equal only when they share the branch index, the union schema and the
        // value. Two null values count as equal.
        return _alternativeIndex == other._alternativeIndex && _schema.equals(other._schema)
                && Objects.equals(_alternativeValue, other._alternativeValue);
    }

    @Override
    public int hashCode() {
        // The schema is left out of the hash. This stays consistent with equals, because equal
        // choices always share their index and value.
        return Objects.hash(_alternativeIndex, _alternativeValue);
    }

    @Override
    public String toString() {
        // For example, branch 1 holding abc prints {1: abc}, and a choice with no branch selected
        // prints {}.
        return _alternativeIndex < 0 ? "{}" : "{" + _alternativeIndex + ": " + _alternativeValue + "}";
    }
}
