package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.Collection;
import java.util.List;

import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.EnumMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Tells whether a native value matches an MQL schema, e.g. to find the alternative of a choice a
 * value belongs to. A record matches when it has the required fields of the schema and no other; an
 * array when its first item matches the item schema. Subclasses give the access to the values of a
 * data model.
 */
public abstract class ValueSchemaMatcher {

    public boolean matches(Object value, MqlSchema mqlSchema) {
        MqlSchema schema = MqlSchemaUtils.unref(mqlSchema, true);
        if (schema == null || MqlSchemaUtils.isUnknown(schema)) {
            return true;
        }
        MqlSchema.SchemaType schemaType = schema.getSchemaType();
        if (value == null) {
            return schemaType == MqlSchema.SchemaType.NULL;
        }
        switch (schemaType) {
        case NULL:
            return false;
        case CHOICE:
            for (MqlSchemaAlternative alternative : ((ChoiceMqlSchema) schema).getAlternatives()) {
                if (matches(value, alternative.getSchema())) {
                    return true;
                }
            }
            return false;
        case RECORD:
            return isRecord(value) && matchesRecord(value, (RecordMqlSchema) schema);
        case ARRAY:
            if (MqlSchemaUtils.isMap(schema, true)) {
                return isMap(value);
            }
            return isArray(value) && matchesArray(value, (ArrayMqlSchema) schema);
        case ENUM:
            return matchesEnum(value, (EnumMqlSchema) schema);
        default:
            return matchesPrimitive(value, schemaType);
        }
    }

    protected boolean matchesRecord(Object record, RecordMqlSchema recordSchema) {
        Collection<String> fieldNames = getFieldNames(record);
        for (String fieldName : fieldNames) {
            if (!recordSchema.hasField(fieldName)) {
                return false;
            }
        }
        for (MqlSchemaField field : recordSchema.getFields()) {
            if (!field.isOptional() && !fieldNames.contains(field.getName())) {
                return false;
            }
        }
        return true;
    }

    protected boolean matchesArray(Object array, ArrayMqlSchema arraySchema) {
        List<?> items = getArrayItems(array);
        return items.isEmpty() || matches(items.get(0), arraySchema.getItemSchema());
    }

    protected boolean matchesEnum(Object value, EnumMqlSchema enumSchema) {
        return enumSchema.getSymbols().contains(value.toString());
    }

    protected abstract boolean isRecord(Object value);

    protected abstract Collection<String> getFieldNames(Object record);

    protected abstract boolean isArray(Object value);

    protected abstract List<?> getArrayItems(Object array);

    protected abstract boolean isMap(Object value);

    /**
     * @param value a value, not null
     * @param schemaType a primitive type
     */
    protected abstract boolean matchesPrimitive(Object value, MqlSchema.SchemaType schemaType);
}
