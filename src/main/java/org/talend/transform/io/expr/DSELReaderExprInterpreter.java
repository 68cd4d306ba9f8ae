/*
 * The interpreter variant for expressions already written in DSEL: their text reaches the parser
 * unchanged. Locations are converted to paths against the given Avro schema by
 * AvroLocationHPathConverter, and each result is memoized per location string.
 */
package org.talend.transform.io.expr;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroLocationUtils;

public class DSELReaderExprInterpreter extends AbstractReaderExprInterpreter {

    private final Schema _avroSchema;
    private final AvroLocationHPathConverter _converter = new AvroLocationHPathConverter();
    /**
     * Location -> converted path; it grows with each distinct location and is not emptied by
     * cleanUp or clearModelCache.
     */
    private final Map<String, String> _cache = new HashMap<>();

    public DSELReaderExprInterpreter(Schema avroSchema) {
        this._avroSchema = avroSchema;
    }

    @Override
    public String convertToDSELExpression(String expression) {
        // no conversion needed
        return expression;
    }

    @Override
    public String convertToHpath(String avroloc) {
        return _cache.computeIfAbsent(avroloc, l -> AvroLocationUtils.convertLocation(l, _avroSchema, _converter));
    }
}
