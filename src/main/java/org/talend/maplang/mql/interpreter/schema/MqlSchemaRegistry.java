package org.talend.maplang.mql.interpreter.schema;

/**
 * The schemas referenced by identifiers (e.g. by {@link org.talend.maplang.mql.interpreter.impl.schema.RefMqlSchema}).
 */
public interface MqlSchemaRegistry {

    /**
     * @return the schema registered under the identifier, or null
     */
    MqlSchema get(String id);

    /**
     * Registers (or replaces) the schema of an identifier.
     */
    void register(String id, MqlSchema mqlSchema);

    /**
     * @return a new identifier, not used yet
     */
    String reserveId();
}
