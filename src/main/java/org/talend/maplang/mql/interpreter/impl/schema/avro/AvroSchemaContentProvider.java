package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/**
 * Reads Avro schemas for their conversion into MQL schemas. Logical types give the decimal, date,
 * time and date-time types; a map is an array of entries; a field whose schema is a union of null and
 * one other schema is an optional field of that schema. Field names are read as
 * {@link AvroSchemaUtils#getFieldName(Schema.Field, AvroConfig)} tells.
 */
public class AvroSchemaContentProvider implements SchemaContentProvider<Schema> {

    /**
     * Property of an enum schema that names the Avro type of its symbols; getSymbolType reads it.
     */
    private static final String SYMBOL_TYPE_PROP = "talend.data.type";

    private final AvroConfig avroConfig;

    public AvroSchemaContentProvider() {
        this(null, null);
    }

    /**
     * @param dsqlNameProp the field property of the script names, null for the default one
     * @param originalNameProp the field property of the original names, null for the default one
     */
    public AvroSchemaContentProvider(String dsqlNameProp, String originalNameProp) {
        this.avroConfig = new AvroConfig(dsqlNameProp, originalNameProp);
    }

    @Override
    public SchemaType getSchemaType(Schema schema) {
        switch (schema.getType()) {
        case RECORD:
            return SchemaType.RECORD;
        case ARRAY:
        // A map reads as an array. isMap tells the two apart, and getItemSchema gives the value
        // schema of a map.
        case MAP:
            return SchemaType.ARRAY;
        case UNION:
            return SchemaType.CHOICE;
        case ENUM:
            return SchemaType.ENUM;
        case FIXED:
        case BYTES:
            // Bytes and fixed schemas with the decimal logical type become decimals. Without it
            // they stay raw bytes.
            return org.talend.transform.avro.AvroSchemaUtils.isDecimal(schema) ? SchemaType.DECIMAL : SchemaType.BYTES;
        case STRING:
            return org.talend.transform.avro.AvroSchemaUtils.isDecimal(schema) ? SchemaType.DECIMAL : SchemaType.STRING;
        case INT:
            // An int schema is a date or a time-millis by its logical type, else a plain integer.
            if (org.talend.transform.avro.AvroSchemaUtils.isDate(schema)) {
                return SchemaType.DATE;
            }
            return org.talend.transform.avro.AvroSchemaUtils.isTimeMillis(schema) ? SchemaType.TIME : SchemaType.INTEGER;
        case LONG:
            return org.talend.transform.avro.AvroSchemaUtils.isTimestampMillis(schema) ? SchemaType.DATETIME
                    : SchemaType.LONG;
        case FLOAT:
            return SchemaType.FLOAT;
        case DOUBLE:
            return SchemaType.DOUBLE;
        case BOOLEAN:
            return SchemaType.BOOLEAN;
        case NULL:
            return SchemaType.NULL;
        // Every Avro type is listed above, so only a type outside that list gets here.
        default:
            return SchemaType.UNKNOWN;
        }
    }

    @Override
    public String getName(Schema schema) {
        // Only named Avro types carry a name; arrays, maps, unions and primitives give null.
        switch (schema.getType()) {
        case RECORD:
        case ENUM:
        case FIXED:
            return schema.getName();
        default:
            return null;
        }
    }

    @Override
    public int getNbrOfFields(Schema recordSchema) {
        return recordSchema.getFields().size();
    }

    @Override
    public String getFieldName(Schema recordSchema, int index) {
        // The index follows the order of getFields, from 0 to getNbrOfFields minus 1.
        return AvroSchemaUtils.getFieldName(recordSchema.getFields().get(index), avroConfig);
    }

    @Override
    public String getFieldOriginalName(Schema recordSchema, int index) {
        return AvroSchemaUtils.getFieldOriginalName(recordSchema.getFields().get(index), avroConfig);
    }

    @Override
    public Schema getFieldSchema(Schema recordSchema, int index) {
        // An optional field gives its non-null branch, never the null union. isOptionalField keeps
        // the nullability.
        return AvroSchemaUtils.removeOptional(recordSchema.getFields().get(index).schema());
    }

    @Override
    public boolean isOptionalField(Schema recordSchema, int index) {
        return AvroSchemaUtils.isOptional(recordSchema.getFields().get(index).schema());
    }

    @Override
    public boolean isMap(Schema arraySchema) {
        return arraySchema.getType() == Schema.Type.MAP;
    }

    @Override
    public Schema getItemSchema(Schema arraySchema) {
        return arraySchema.getType() == Schema.Type.MAP ? arraySchema.getValueType() : arraySchema.getElementType();
    }

    @Override
    public List<Schema> getAlternatives(Schema choiceSchema) {
        // This is a copy, so a caller may change the list without touching the union schema.
        return new ArrayList<>(choiceSchema.getTypes());
    }

    @Override
    public List<String> getSymbols(Schema enumSchema) {
        return enumSchema.getEnumSymbols();
    }

    /**
     * The type of the symbols is the Avro type named by the property {@value #SYMBOL_TYPE_PROP}
     * (string by default).
     */
    @Override
    public SchemaType getSymbolType(Schema enumSchema) {
        String symbolType = enumSchema.getProp(SYMBOL_TYPE_PROP);
        if (symbolType == null) {
            return SchemaType.STRING;
        }
        // Unlisted names, "string" among them, fall back to string symbols.
        switch (symbolType) {
        case "boolean":
            return SchemaType.BOOLEAN;
        case "int":
            return SchemaType.INTEGER;
        case "long":
            return SchemaType.LONG;
        case "float":
            return SchemaType.FLOAT;
        case "double":
            return SchemaType.DOUBLE;
        case "bytes":
            return SchemaType.BYTES;
        default:
            return SchemaType.STRING;
        }
    }

    @Override
    public Integer getScale(Schema decimalSchema) {
        return AvroUtils.getScale(decimalSchema);
    }
}
