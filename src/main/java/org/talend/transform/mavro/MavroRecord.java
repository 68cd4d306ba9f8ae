package org.talend.transform.mavro;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Record datum over an Avro record schema. Each field is either unset or set, possibly to null:
 * an unset field is missing, which differs from an explicit null.
 */
public class MavroRecord implements MavroContainer {

    /**
     * Private sentinel for an unset field, compared by identity so that it can never be confused
     * with a stored value or null.
     */
    private static final Object UNSET = new Object();

    private final Schema _schema;

    private final Object[] _values;

    private int _tags;

    public MavroRecord(Schema schema) {
        _schema = schema;
        // One slot per schema field, indexed by Field.pos(); the size is fixed by the schema.
        _values = new Object[schema.getFields().size()];
        Arrays.fill(_values, UNSET);
    }

    @Override
    public Schema getSchema() {
        return _schema;
    }

    public String getName() {
        return _schema.getName();
    }

    public List<Schema.Field> getFields() {
        return _schema.getFields();
    }

    /**
     * Number of fields of the schema, set or not.
     */
    public int size() {
        return _values.length;
    }

    /**
     * Finds a field by its Avro name, else by its DSQL name or original name.
     */
    public Schema.Field getField(String name) {
        // The Avro name wins; when no field has that name, the fields are searched in schema
        // order, and the first whose DSQL or original name property matches is returned.
        Schema.Field field = _schema.getField(name);
        if (field != null) {
            return field;
        }
        for (Schema.Field f : _schema.getFields()) {
            if (name.equals(AvroSchemaUtils.getDsqlNameProp(f)) || name.equals(AvroSchemaUtils.getOriginalNameProp(f))) {
                return f;
            }
        }
        return null;
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    public Schema getFieldSchema(int pos) {
        return _schema.getFields().get(pos).schema();
    }

    /**
     * Throws AvroRuntimeException when no field matches, unlike get(String), which returns null.
     */
    public Schema getFieldSchema(String name) {
        return getExistingField(name).schema();
    }

    public boolean hasValue(int pos) {
        return _values[pos] != UNSET;
    }

    public boolean hasValue(String name) {
        Schema.Field field = getField(name);
        return field != null && hasValue(field.pos());
    }

    /**
     * The value of the field, or null when it is unset.
     */
    public Object get(int pos) {
        Object value = _values[pos];
        return value == UNSET ? null : value;
    }

    public Object get(String name) {
        Schema.Field field = getField(name);
        // An unknown name and an unset field both give null, as does a field set to null.
        return field == null ? null : get(field.pos());
    }

    /**
     * The value of the field, empty when it is unset or null.
     */
    public Optional<Object> getOpt(int pos) {
        return Optional.ofNullable(get(pos));
    }

    /**
     * Storing null sets the field explicitly to null; use remove to unset it.
     */
    public void put(int pos, Object value) {
        _values[pos] = value;
    }

    public void put(String name, Object value) {
        put(getExistingField(name).pos(), value);
    }

    /**
     * Unsets the field.
     */
    public void remove(int pos) {
        _values[pos] = UNSET;
    }

    /**
     * True when no field is set.
     */
    @Override
    public boolean isEmpty() {
        for (Object value : _values) {
            if (value != UNSET) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getTags() {
        return _tags;
    }

    @Override
    public void setTags(int tags) {
        _tags = tags;
    }

    private Schema.Field getExistingField(String name) {
        Schema.Field field = getField(name);
        if (field == null) {
            throw new AvroRuntimeException("Not a valid schema field: " + name); //$NON-NLS-1$
        }
        return field;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MavroRecord)) {
            return false;
        }
        MavroRecord other = (MavroRecord) o;
        // Arrays.equals compares slot by slot, so an unset field never equals a field set to null.
        return _schema.equals(other._schema) && Arrays.equals(_values, other._values);
    }

    @Override
    public int hashCode() {
        // Equal schemas have the same full name, so equal records hash the same.
        return Objects.hash(_schema.getFullName(), Arrays.hashCode(_values));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Only set fields are listed, in schema order; a field set to null prints as null.
        // Example: {"a": 1, "c": null}.
        for (Schema.Field field : _schema.getFields()) {
            if (hasValue(field.pos())) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append('"').append(field.name()).append("\": ").append(get(field.pos()));
            }
        }
        return sb.append('}').toString();
    }
}
