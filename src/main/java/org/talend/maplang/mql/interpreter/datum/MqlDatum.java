package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A value handled by the query language functions, with its MQL schema when known.
 */
public interface MqlDatum {

    /**
     * How a path is searched from a datum.
     */
    enum PathSearchPolicy {
        /** the datum first, then the datums it was made from */
        SELF_THEN_PARENTS
    }

    /**
     * The raw value of the datum in its data model.
     */
    Object getValue();

    /**
     * The schema is optional, since a datum keeps it only when known, so callers check this before
     * relying on getMqlSchema.
     */
    boolean hasMqlSchema();

    MqlSchema getMqlSchema();

    /**
     * Returns the value at a path (e.g. "r.name", "rows[0].age", "$var").
     *
     * @param path the path
     * @param pathSearchPolicy how the path is searched
     * @param streamId the iteration level the path is evaluated in, or null
     * @return the value, {@link org.talend.maplang.mql.interpreter.impl.datum.MissingDatum#VALUE} when
     *         absent
     * @throws MqlUnknownPathException when the path is not known
     */
    Object get(String path, PathSearchPolicy pathSearchPolicy, StreamId streamId);
}
