package org.talend.maplang.mql.interpreter.datum;

import java.util.List;

import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Reads and converts the values of a data model (records, arrays, maps, choices and primitives).
 */
public interface DatumAdapter {

    // Schemas //

    /**
     * @return true when a native schema can be given for the value
     */
    boolean hasSchema(Object value);

    /**
     * @return the native schema of the value
     */
    <S> S getSchema(Object value, Class<S> schemaClass);

    boolean hasMqlSchema(Object value);

    MqlSchema getMqlSchema(Object value);

    // Kinds of values //

    boolean isRecord(Object value);

    boolean isArray(Object value);

    boolean isMap(Object value);

    boolean isPrimitive(Object value);

    boolean isEmptyArray(Object value);

    /**
     * Tells whether a record has at least one field. A record is assumed to have fields unless the
     * adapter knows better.
     */
    default boolean hasFields(Object value) {
        return isRecord(value);
    }

    // Reading //

    int getArraySize(Object value);

    List<?> getArrayAsList(Object array);

    Object getMapValue(Object map, String key);

    /**
     * @return the entries of a map as an array of records {key, value} of the given schema
     */
    Object getMapEntries(Object map, ArrayMqlSchema mapEntriesSchema);

    Object getRecordFieldValue(Object record, String fieldName);

    /**
     * Returns a field value and appends the position of the field to the fast indexes (when not
     * null), so the same path can later be read with {@link #getValue(Object, FastIndexes)}.
     */
    Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes);

    /**
     * @return the value at the positions of the fast indexes
     */
    Object getValue(Object datum, FastIndexes fastIndexes);

    /**
     * @return true when fast indexes may go through choices
     */
    default boolean isFastPathSupportChoice() {
        return false;
    }

    // Choices //

    /**
     * @return the index of the alternative of the choice the value matches, -1 if none
     */
    int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value);

    /**
     * @return the value of the given alternative, or null when the value does not match it
     */
    Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int alternativeIndex, Object value);

    // Conversions //

    /**
     * Converts a native value into a value of the MQL datum model; failures are logged and give a
     * missing value.
     */
    default Object adaptToMql(Object value, MqlSchema mqlSchema) {
        return adaptToMql(value, mqlSchema, false);
    }

    /**
     * @param strict true to throw conversion failures rather than logging them
     */
    Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict);

    /**
     * Converts a value of the MQL datum model into a native value; failures are logged and give a
     * missing value.
     */
    default Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        return adaptFromMql(value, mqlSchema, false);
    }

    Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict);

    boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2);

    /**
     * Compares two values without their schemas.
     */
    default boolean areEqual(Object value1, Object value2) {
        return areEqual(value1, null, value2, null);
    }

    // Changes //

    /**
     * Sets an array item, filling the gap with nulls when the index is beyond the end.
     *
     * @return the changed array (a new one when createNewArray is true)
     */
    Object setArrayItem(Object array, int index, Object item, boolean createNewArray);

    /**
     * @return the changed map (a new one when createNewMap is true)
     */
    Object setMapEntry(Object map, String key, Object value, boolean createNewMap);
}
