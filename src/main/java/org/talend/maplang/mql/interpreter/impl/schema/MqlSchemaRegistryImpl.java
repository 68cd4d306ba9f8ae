package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;

/**
 * Registry of the schemas of a context. A registered schema gets the identifier it is registered
 * under.
 */
public class MqlSchemaRegistryImpl implements MqlSchemaRegistry {

    private final Map<String, MqlSchema> schemas = new HashMap<>();

    private int lastId;

    @Override
    public MqlSchema get(String id) {
        return schemas.get(id);
    }

    @Override
    public void register(String id, MqlSchema mqlSchema) {
        // Registering an id again replaces its schema; the old schema keeps the id set on it.
        schemas.put(id, mqlSchema);
        if (mqlSchema instanceof AbstractMqlSchema) {
            ((AbstractMqlSchema) mqlSchema).setId(id);
        }
    }

    /**
     * Identifiers are not given twice, even after {@link #clear()}.
     */
    @Override
    public String reserveId() {
        // The counter is never reset: the first id is "schema_1", the next "schema_2", and so on.
        lastId++;
        return "schema_" + lastId;
    }

    public void clear() {
        // Only the map is emptied. Removed schemas keep their ids, and the counter goes on.
        schemas.clear();
    }
}
