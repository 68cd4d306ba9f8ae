/*
 * Keeps one RecordSchemaCache per schema full name and builds it on first request, so schemas
 * sharing a full name share the cache built from the first one seen.
 */
package org.talend.transform.io.cache;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;

public class RecordsSchemaCache {
    private final Map<String,RecordSchemaCache> _recordCache = new HashMap<>();
    
    public RecordSchemaCache getRecordCache(Schema schema) {
        return _recordCache.computeIfAbsent(schema.getFullName(), (s) -> new RecordSchemaCache(schema));
    }

}
