package org.talend.transform.mavro;

import org.apache.avro.Schema;

/**
 * A Mavro datum holding other values: a record, an array, a map or a choice. It is typed by an
 * Avro schema and can carry tags (see {@link MavroTags}).
 */
public interface MavroContainer {

    /**
     * The Avro schema that types this container.
     */
    Schema getSchema();

    /**
     * What counts as empty depends on the container kind.
     */
    boolean isEmpty();

    int getTags();

    /**
     * Replaces every tag bit at once; MavroTags.appendTag keeps the bits already set.
     */
    void setTags(int tags);
}
