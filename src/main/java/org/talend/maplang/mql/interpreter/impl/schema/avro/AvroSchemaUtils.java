package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.temporal.Temporal;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

/**
 * Avro schema helpers of the query language: optional schemas, script names of the fields, schemas
 * of values and of MQL schemas.
 */
public class AvroSchemaUtils {

    private AvroSchemaUtils() {

    }

    /**
     * @return true for a union of null and one other schema
     */
    public static boolean isOptional(Schema schema) {
        return org.talend.transform.avro.AvroSchemaUtils.isOptional(schema);
    }

    /**
     * @return the schema that is not null in an optional schema, else null
     */
    public static Schema getOptionalSchema(Schema schema) {
        return org.talend.transform.avro.AvroSchemaUtils.getOptionalSchema(schema);
    }

    public static boolean hasNullAlternative(Schema schema) {
        return org.talend.transform.avro.AvroSchemaUtils.hasNullAlternative(schema);
    }

    /**
     * @return the schema that is not null in an optional schema, else the schema itself
     */
    public static Schema removeOptional(Schema schema) {
        return org.talend.transform.avro.AvroSchemaUtils.getMandatorySchema(schema);
    }

    /**
     * Returns the name of a field as scripts write it: the script name property if any, else the
     * original name when the field was renamed from it (escaped when it is not a plain name), else
     * the Avro name.
     */
    public static String getFieldName(Schema.Field field, AvroConfig avroConfig) {
        AvroConfig config = avroConfig != null ? avroConfig : new AvroConfig();
        String dsqlName = field.getProp(config.getDsqlNameProp());
        if (dsqlName != null) {
            return dsqlName;
        }
        String originalName = field.getProp(config.getOriginalNameProp());
        if (originalName != null && !AvroUtils.isValidAvroName(originalName)) {
            return DslEscapeUtils.isValidDsqlFieldName(originalName) ? originalName
                    : DslEscapeUtils.escapeFieldName(originalName);
        }
        return field.name();
    }

    /**
     * @return the original name property of a field, or null
     */
    public static String getFieldOriginalName(Schema.Field field, AvroConfig avroConfig) {
        AvroConfig config = avroConfig != null ? avroConfig : new AvroConfig();
        return field.getProp(config.getOriginalNameProp());
    }

    /**
     * Finds a field of a record (or optional record) by its name in the scripts, escaped or not, or by
     * its Avro name.
     *
     * @return the field or null
     */
    public static Schema.Field getField(Schema schema, String name, AvroConfig avroConfig) {
        Schema recordSchema = removeOptional(schema);
        if (recordSchema.getType() != Schema.Type.RECORD) {
            return null;
        }
        Schema.Field field = recordSchema.getField(name);
        if (field != null) {
            return field;
        }
        String plainName = DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
        for (Schema.Field recordField : recordSchema.getFields()) {
            String fieldName = getFieldName(recordField, avroConfig);
            String plainFieldName = DslEscapeUtils.isEscaped(fieldName) ? DslEscapeUtils.unescape(fieldName)
                    : fieldName;
            if (fieldName.equals(name) || plainFieldName.equals(plainName)) {
                return recordField;
            }
        }
        return null;
    }

    /**
     * Gives the Avro schema of a value: the schema of an Avro container, else the schema of the Java
     * value (a decimal gives bytes of the decimal logical type with the scale of the value, the dates
     * and times give their logical types).
     */
    public static Schema getSchema(Object value) {
        if (value instanceof GenericContainer) {
            return ((GenericContainer) value).getSchema();
        } else if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            return LogicalTypes.decimal(Math.max(decimal.precision(), decimal.scale()), decimal.scale())
                    .addToSchema(Schema.create(Schema.Type.BYTES));
        } else if (value instanceof byte[]) {
            return Schema.create(Schema.Type.BYTES);
        } else if (value instanceof LocalDate) {
            return LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
        } else if (value instanceof LocalTime || value instanceof OffsetTime) {
            return LogicalTypes.timeMillis().addToSchema(Schema.create(Schema.Type.INT));
        } else if (value instanceof Temporal) {
            return LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG));
        } else if (value instanceof ByteBuffer) {
            return Schema.create(Schema.Type.BYTES);
        }
        return GenericData.get().induce(value);
    }

    /**
     * Gives the Avro schema of an MQL schema: the one it keeps, else one built (and kept) with the
     * schema builder of the context when the context is for Avro schemas, else with an
     * {@link AvroSchemaBuilder}.
     */
    @SuppressWarnings("unchecked")
    public static Schema toAvroSchema(MqlSchema mqlSchema, MqlInterpreterContext context) {
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema != null) {
            return schema;
        }
        boolean avroContext = Schema.class.equals(context.getSchemaConfig().getSchemaClass());
        SchemaBuilder<Schema> schemaBuilder = avroContext
                ? (SchemaBuilder<Schema>) context.getSchemaConfig().getSchemaBuilder() : new AvroSchemaBuilder();
        SchemaCache<Schema> schemaCache = avroContext && context instanceof SchemaCache
                ? (SchemaCache<Schema>) context : null;
        return new CustomSchemaBuilder<>(context, schemaBuilder, schemaCache).buildSchema(mqlSchema);
    }
}
