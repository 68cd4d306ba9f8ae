/*
 * Plugs Avro generic data into the base matcher's schema walk. The base class resolves references,
 * handles null, choices and recursion, and calls these hooks only for type tests, field names and
 * array items. A record must be a GenericRecord and an array a GenericArray, while any
 * java.util.Map counts as a map. Logical types are accepted both as java.time objects and as the
 * raw Integer or Long that Avro stores, so one value can match several schema types.
 */
package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaMatcher;
import org.talend.maplang.mql.interpreter.impl.schema.EnumMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Matches Avro generic values (records, arrays, maps, enum symbols and the Java values of the
 * primitive and logical types) against MQL schemas.
 */
public class AvroMatcher extends ValueSchemaMatcher {

    @Override
    protected boolean isRecord(Object value) {
        return value instanceof GenericRecord;
    }

    @Override
    protected Collection<String> getFieldNames(Object record) {
        // Names come from the record's own Avro schema, not from which fields hold values, so a
        // field set to null still counts as present in the base record match.
        return ((GenericRecord) record).getSchema().getFields().stream().map(Schema.Field::name)
                .collect(Collectors.toList());
    }

    @Override
    protected boolean isArray(Object value) {
        return value instanceof GenericArray;
    }

    @Override
    protected List<?> getArrayItems(Object array) {
        // The base matcher calls this only after isArray accepted a GenericArray, which extends
        // List, so the cast holds on that path.
        return (List<?>) array;
    }

    @Override
    protected boolean isMap(Object value) {
        return value instanceof Map;
    }

    @Override
    protected boolean matchesEnum(Object value, EnumMqlSchema enumSchema) {
        // The base test compares value.toString() with the symbols; this type check stops, for
        // example, an Integer whose text equals a symbol from matching.
        return (value instanceof GenericEnumSymbol || value instanceof CharSequence)
                && super.matchesEnum(value, enumSchema);
    }

    @Override
    protected boolean matchesPrimitive(Object value, MqlSchema.SchemaType schemaType) {
        switch (schemaType) {
        case BOOLEAN:
            return value instanceof Boolean;
        case BYTES:
            return value instanceof ByteBuffer || value instanceof byte[];
        case STRING:
            return value instanceof CharSequence;
        case INTEGER:
            return value instanceof Integer;
        case LONG:
            return value instanceof Long;
        case FLOAT:
            return value instanceof Float;
        case DOUBLE:
            return value instanceof Double;
        case DECIMAL:
            // A decimal may be carried as raw bytes, so a ByteBuffer matches both BYTES and
            // DECIMAL; inside a choice the first alternative listed wins.
            return value instanceof BigDecimal || value instanceof ByteBuffer;
        case DATE:
            // logical date: days since the epoch
            return value instanceof LocalDate || value instanceof Integer;
        case TIME:
            // logical time: milliseconds or microseconds of the day
            return value instanceof LocalTime || value instanceof Integer || value instanceof Long;
        case DATETIME:
            // logical timestamp: milliseconds or microseconds since the epoch
            return (value instanceof Temporal && !(value instanceof LocalDate) && !(value instanceof LocalTime))
                    || value instanceof Long;
        default:
            return false;
        }
    }
}
