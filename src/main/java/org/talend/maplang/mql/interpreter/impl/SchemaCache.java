package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Pairs of native schemas and the MQL schemas they were converted into (or from).
 *
 * @param <S> the native schema type
 */
public interface SchemaCache<S> {

    /**
     * Pairs the two schemas so that each getter can return the other one.
     */
    void register(S schema, MqlSchema mqlSchema);

    /**
     * @return the MQL schema registered for the native schema, or null
     */
    MqlSchema getMqlSchema(S schema);

    /**
     * @return the native schema registered for the MQL schema, or null
     */
    S getSchema(MqlSchema mqlSchema);
}
