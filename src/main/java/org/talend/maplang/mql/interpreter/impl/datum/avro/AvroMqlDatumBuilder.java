/*
 * Builds interpreter datums backed by Avro values: single values, GenericData records, GenericData
 * arrays and insertion-ordered maps. The outer class hands out one builder per composite value.
 * Callers add fields or items to that builder and then call build to get a SingleMqlDatum. Each
 * builder picks one of two modes in its constructor. When the MQL schema is known and complete,
 * the Avro-side container is set up at once and values go straight into it; otherwise values are
 * buffered and the schema is inferred from them in build. Avro schemas are resolved from the MQL
 * schema, then the context cache, then by conversion.
 */
package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class AvroMqlDatumBuilder implements MqlDatumBuilder {

    /**
     * Used by the record builder to match requested field names to the fields of an Avro record
     * schema.
     */
    private AvroConfig avroConfig;

    public AvroMqlDatumBuilder(AvroConfig avroConfig) {
        this.avroConfig = avroConfig;
    }

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, MqlInterpreterContext context) {
        // The value is first converted to its Avro-side form; a missing result yields a
        // MissingDatum instead of a datum wrapping it.
        Object adaptedValue = context.adaptFromMql(value, mqlSchema);
        if (MissingDatum.isMissingValue(adaptedValue)) {
            return new MissingDatum();
        }
        // The schema is looked up from the original, unadapted value together with the declared
        // schema, not from the adapted value.
        return new SingleMqlDatum(context, adaptedValue, context.getMqlSchemaForAdapt(value, mqlSchema));
    }

    @Override
    public MqlDatumBuilder.RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema,
            MqlInterpreterContext context) {
        return new AvroRecordBuilder(mqlSchema, context);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema,
            MqlInterpreterContext context) {
        // A null schema, or one not reported as a map, falls back to an array builder;
        // getArrayDatumBuilder and getMapDatumBuilder skip this check and always return their own
        // kind.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new AvroMapBuilder(mqlSchema, context);
        }
        return new AvroArrayBuilder(mqlSchema, context);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new AvroArrayBuilder(mqlSchema, context);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, MqlInterpreterContext context) {
        return new AvroMapBuilder(mqlSchema, context);
    }

    private class AvroRecordBuilder implements MqlDatumBuilder.RecordDatumBuilder {

        private MqlInterpreterContext context;

        /**
         * Exactly one of recordFields and avroRecord is set until build: recordFields buffers
         * entries in deferred mode, avroRecord receives them directly in immediate mode.
         */
        private List<RecordField> recordFields;

        private GenericRecord avroRecord;

        private MqlSchema mqlSchema;

        public AvroRecordBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            // Deferred mode: without a complete schema no Avro schema can be derived yet, so
            // fields are buffered along with their own schemas.
            if (mqlSchema == null || MqlSchemaUtils.hasUnknown(mqlSchema)) { // deferred creation
                recordFields = new ArrayList<>();
            } else { // immediate creation
                this.mqlSchema = mqlSchema;
                // Immediate mode: the Avro schema is resolved now, so every field added later must
                // be found in it by AvroSchemaUtils.getField.
                avroRecord = new GenericData.Record(getSchema(mqlSchema, context, avroConfig));
            }
        }

        @Override
        public MqlDatumBuilder.RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {
            // Missing datums, and values that adapt to missing, are dropped, leaving the field
            // unset in the record or absent from the buffered list.
            if (!MissingDatum.isMissingDatum(value)) {
                Object adaptedValue = adaptToFieldMqlSchema(value, mqlSchemaField);
                if (!MissingDatum.isMissingValue(adaptedValue)) {
                    if (avroRecord != null) {
                        Schema recordSchema = avroRecord.getSchema();
                        // The requested name is matched to a schema field through the config, and
                        // the value is stored under that field's own name, which is the key
                        // GenericData.Record.put looks up.
                        Schema.Field field = AvroSchemaUtils.getField(recordSchema, name, avroConfig);
                        Object fieldValue = adaptedValue;
                        avroRecord.put(field.name(), fieldValue);
                    } else {
                        // Buffered entries keep the declared field schema when there is one,
                        // otherwise the value's schema, so build can assemble the record schema
                        // later.
                        recordFields.add(new RecordField(name, adaptedValue, getMqlSchema(value, mqlSchemaField),
                                isOptional(mqlSchemaField)));
                    }
                }
            }
            return this;
        }

        /**
         * Decimal values are converted to bytes using the field's scale and precision when the
         * field schema has a decimal variant of the value's type that differs from the value's own
         * schema; every other value is adapted with its own schema.
         */
        private Object adaptToFieldMqlSchema(MqlDatum value, MqlSchemaField mqlSchemaField) {
            MqlSchema valueMqlSchema = value.getMqlSchema();
            if (mqlSchemaField != null) {
                MqlSchema fieldMqlSchema =
                        MqlSchemaUtils.getSchemaWithType(mqlSchemaField.getSchema(), valueMqlSchema.getSchemaType());
                if (fieldMqlSchema != null && !valueMqlSchema.equals(fieldMqlSchema) && MqlSchemaUtils.isDecimal(fieldMqlSchema)) {  // adapt bytes with specified scale/precision
                    return MqlSchemaUtils.decimalToBytesWithFieldSchema(value.getValue(), valueMqlSchema, fieldMqlSchema);
                }
            }
            return context.adaptFromMql(value.getValue(), valueMqlSchema);
        }

        protected MqlSchema getMqlSchema(MqlDatum value, MqlSchemaField mqlSchemaField) {
            if (mqlSchemaField != null) {
                return mqlSchemaField.getSchema();
            }
            return value.getMqlSchema();
        }

        /**
         * Without a declared field the entry is treated as optional.
         */
        protected boolean isOptional(MqlSchemaField field) {
            return field != null ? field.isOptional() : true;
        }

        @Override
        public MqlDatum build() {
            return build(null);
        }

        @Override
        public MqlDatum build(MqlDatum parent) {
            // Deferred mode builds the record schema from the buffered entries in insertion order,
            // then fills a new record; a builder with no surviving fields cannot produce a record
            // and throws.
            if (avroRecord == null) { // deferred creation
                if (recordFields.isEmpty()) {
                    throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotCreateEmptyRecord"));
                }
                RecordMqlSchema recordSchema = new RecordMqlSchema(context);
                for (RecordField recordField : recordFields) {
                    String fieldName = recordField.getName();
                    MqlSchema fieldMqlSchema = getFieldSchema(recordField);
                    // Escaped names keep their unescaped form as the original field name; plain
                    // names pass null.
                    String originalFieldName = DslEscapeUtils.isEscaped(fieldName) ? DslEscapeUtils.unescape(fieldName) : null;
                    recordSchema.addField(fieldName, originalFieldName, fieldMqlSchema, recordField.isOptional());
                }
                mqlSchema = recordSchema;
                // buildSchema is called directly, bypassing the schema attached to the MQL schema
                // and the context cache that getSchema would consult.
                Schema schema = buildSchema(mqlSchema, context, avroConfig);
                avroRecord = new GenericData.Record(schema);
                // Values are put in a second pass because the Avro record can only be created once
                // the full schema exists.
                for (RecordField recordField : recordFields) {
                    String fieldName = recordField.getName();
                    Schema.Field field = AvroSchemaUtils.getField(schema, fieldName, avroConfig);
                    Object fieldValue = recordField.getValue();
                    avroRecord.put(field.name(), fieldValue);
                }
            }
            // In immediate mode the record and schema from construction are returned as they are;
            // the parent is passed through to the datum.
            return new SingleMqlDatum(context, parent, avroRecord, null, null, mqlSchema);
        }

        /**
         * Falls back to inferring the schema from the stored value when the declared one is absent
         * or incomplete.
         */
        private MqlSchema getFieldSchema(RecordField recordField) {
            MqlSchema schema = recordField.getMqlSchema();
            if (schema == null || MqlSchemaUtils.hasUnknown(schema)) {
                schema = context.getMqlSchemaForValue(recordField.getValue());
            }
            return schema;
        }

        /**
         * Holds one buffered field for deferred record creation.
         */
        private class RecordField {

            private String name;

            private Object value;

            private MqlSchema mqlSchema;

            private boolean optional;

            public RecordField(String name, Object value, MqlSchema mqlSchema, boolean optional) {
                this.name = name;
                this.value = value;
                this.mqlSchema = mqlSchema;
                this.optional = optional;
            }

            public String getName() {
                return name;
            }

            public Object getValue() {
                return value;
            }

            public MqlSchema getMqlSchema() {
                return mqlSchema;
            }

            public boolean isOptional() {
                return optional;
            }

        }

    }

    private class AvroArrayBuilder implements MqlDatumBuilder.ArrayMapDatumBuilder {

        private MqlInterpreterContext context;

        /**
         * Exactly one of values and avroArray is non-null until build, chosen by the schema given
         * to the constructor; setItem handles both through the List interface.
         */
        private List<Object> values;

        private GenericArray<Object> avroArray;

        private MqlSchema mqlSchema;

        public AvroArrayBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            if (mqlSchema == null || MqlSchemaUtils.hasUnknown(mqlSchema)) { // deferred creation
                values = new ArrayList<>();
            } else { // immediate creation
                this.mqlSchema = mqlSchema;
                Schema schema = getSchema(mqlSchema, context, avroConfig);
                // 10 is only the initial capacity; the array grows as items are added.
                avroArray = new GenericData.Array(10, schema);
            }
        }

        @Override
        public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item) {
            if (!MissingDatum.isMissingDatum(item)) {
                // Items are adapted with their own schema; addAvroItem then drops values that
                // adapt to missing.
                Object adaptedValue = context.adaptFromMql(item.getValue(), item.getMqlSchema());
                addAvroItem(adaptedValue);
            }
            return this;
        }

        @Override
        public MqlDatumBuilder.ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
            // Works on whichever list is live, so positional updates behave the same in both
            // modes.
            List<Object> arr = avroArray != null ? avroArray : values;
            int size = arr.size();
            MqlSchema itemMqlSchema = item.getMqlSchema();
            // Example: with size 2 and index 5, positions 2, 3 and 4 get the adapted null filler
            // and the item lands at 5. With index 1 the existing entry is removed and replaced.
            // With index equal to size the item is simply appended.
            if (index > size) { // fill empty entries between size and index
                Object nullFiller = context.adaptFromMql(null, itemMqlSchema);
                IntStream.range(size, index).forEach(idx -> arr.add(nullFiller));
            } else if (index < size) { // remove entry at index
                remove(index);
            }
            // A missing item after a removal leaves the entry deleted, so the list shrinks by one
            // instead of keeping a placeholder.
            if (!MissingDatum.isMissingDatum(item)) {
                Object adaptedValue = context.adaptFromMql(item.getValue(), itemMqlSchema);
                arr.add(index, adaptedValue);
            }
            return this;
        }

        protected void addAvroItem(Object item) {
            if (!MissingDatum.isMissingValue(item)) {
                if (avroArray != null) {
                    avroArray.add(item);
                } else {
                    values.add(item);
                }
            }
        }

        @Override
        public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            // Only Avro arrays are accepted; their elements are copied as they are, without
            // adaptation or missing-value filtering.
            if (!(items.getValue() instanceof GenericArray)) {
                throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.invalidAddItems"));
            }
            GenericArray<?> avroSourceArray = (GenericArray<?>) items.getValue();
            if (avroArray != null) {
                avroArray.addAll(avroSourceArray);
            } else {
                values.addAll(avroSourceArray);
            }
            return this;
        }

        private Object remove(int index) {
            if (avroArray != null) {
                return avroArray.remove(index);
            }
            return values.remove(index);
        }

        @Override
        public MqlDatum build() {
            // The item schema is inferred from the first buffered value only; an empty array gets
            // a copy of the null schema. For example, buffered values 1 and "a" give an array
            // schema whose item schema comes from 1.
            if (avroArray == null) { // deferred creation
                MqlSchema itemSchema = null;
                if (values.isEmpty()) {
                    itemSchema = MqlSchemaConstants.NULL_SCHEMA.copy();
                } else {
                    itemSchema = context.getMqlSchemaForValue(values.get(0));
                }
                ArrayMqlSchema arraySchema = new ArrayMqlSchema();
                arraySchema.setItemSchema(itemSchema);
                mqlSchema = arraySchema;
                // As in the record builder, the Avro schema is converted directly rather than
                // looked up.
                Schema schema = buildSchema(mqlSchema, context, avroConfig);
                avroArray = new GenericData.Array(10, schema);
                if (!values.isEmpty()) {
                    avroArray.addAll(values);
                }
            }
            return new SingleMqlDatum(context, avroArray, mqlSchema);
        }

    }

    private class AvroMapBuilder implements MqlDatumBuilder.ArrayMapDatumBuilder {

        private MqlInterpreterContext context;

        private MqlSchema mqlSchema;

        /**
         * Set in immediate mode from the map schema; when it is null, each value's schema is
         * inferred and collected in valueSchemaSet instead.
         */
        private MqlSchema valueMqlSchema;

        /**
         * Entries are kept in a LinkedHashMap, so the built datum preserves the order in which
         * keys were first added; no Avro container is created in either mode.
         */
        private Map<String, Object> avroMap;

        private Set<MqlSchema> valueSchemaSet;

        public AvroMapBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
            this.context = context;
            avroMap = new LinkedHashMap<>();
            if (mqlSchema == null || MqlSchemaUtils.hasUnknown(mqlSchema)) { // deferred creation
                valueSchemaSet = new HashSet<>();
            } else { // immediate creation
                this.mqlSchema = mqlSchema;
                valueMqlSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
            }
        }

        @Override
        public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item) {
            addMapEntry(item.getValue());
            return this;
        }

        /**
         * Each item must be a record with key and value fields. The key is converted to a string,
         * and a repeated key overwrites the earlier value while keeping its first position.
         */
        protected void addMapEntry(Object mapEntry) {
            if (!(mapEntry instanceof GenericRecord)) { // invalid map entry
                throw new MqlDatumException(Messages.getMessage("MqlDatum.mapEntryNotRecord"));
            }
            GenericRecord mapEntryRecord = (GenericRecord) mapEntry;
            Schema mapEntrySchema = mapEntryRecord.getSchema();
            if (mapEntrySchema.getField("key") == null) { // no key field
                throw new MqlDatumException(
                        Messages.getMessage("MqlDatum.mapEntryMissingField", "key".toLowerCase()));
            }
            Object key = mapEntryRecord.get("key");
            String adaptedKey = (String) context.adaptFromMql(key, MqlSchemaConstants.STRING_SCHEMA); // convert to string
            if (mapEntrySchema.getField("value") == null) { // no value field
                throw new MqlDatumException(
                        Messages.getMessage("MqlDatum.mapEntryMissingField", "value".toLowerCase()));
            }
            Object value = mapEntryRecord.get("value");
            Object adaptedValue = null;
            if (valueMqlSchema != null) { // schema is known, adapt from value schema
                adaptedValue = context.adaptFromMql(value, valueMqlSchema);
            } else { // accumulate value schema (will use build to generate as choice schema)
                MqlSchema valSchema = context.getMqlSchemaForValue(value);
                valueSchemaSet.add(valSchema);
                adaptedValue = context.adaptFromMql(value, valSchema);
            }
            // Values that adapt to missing are skipped, but in deferred mode their inferred schema
            // has already been added to the set.
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                avroMap.put(adaptedKey, adaptedValue);
            }
        }

        @Override
        public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items) {
            // Takes a whole Map, unlike addItem which takes a single entry record; keys and values
            // go through the same conversions as in addMapEntry.
            if (!(items.getValue() instanceof Map)) { // not a map
                throw new MqlDatumException(Messages.getMessage("MqlDatum.notMapEntries"));
            }
            Map<String, Object> map = (Map<String, Object>) items.getValue();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String adaptedKey = (String) context.adaptFromMql(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA); // convert to string
                Object adaptedValue = null;
                if (valueMqlSchema != null) { // schema is known, adapt from value schema
                    adaptedValue = context.adaptFromMql(entry.getValue(), valueMqlSchema);
                } else { // accumulate value schema (will use build to generate as choice schema)
                    MqlSchema valSchema = context.getMqlSchemaForValue(entry.getValue());
                    valueSchemaSet.add(valSchema);
                    adaptedValue = context.adaptFromMql(entry.getValue(), valSchema);
                }
                if (!MissingDatum.isMissingValue(adaptedValue)) {
                    avroMap.put(adaptedKey, adaptedValue);
                }
            }
            return this;
        }

        @Override
        public MqlDatum build() {
            // Deferred mode derives the map schema from the collected value schemas; immediate
            // mode reuses the schema from construction.
            if (mqlSchema == null) { // deferred creation: build schema
                mqlSchema = buildMapSchema(valueSchemaSet);
            }
            return new SingleMqlDatum(context, avroMap, mqlSchema);
        }

        /**
         * The map schema is an array schema whose items are key/value entry records, flagged as
         * map entries.
         */
        protected ArrayMqlSchema buildMapSchema(Set<MqlSchema> mapValueSchemaSet) {
            ArrayMqlSchema mapSchema = new ArrayMqlSchema();
            MqlSchema valueSchema = buildMapValueSchema(mapValueSchemaSet);
            RecordMqlSchema mapEntrySchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
            mapSchema.setItemSchema(mapEntrySchema);
            mapSchema.setMapEntries(true);
            return mapSchema;
        }

        /**
         * Folds the set into one schema: a single distinct schema is returned as it is, and
         * several are combined one by one into a choice. An empty set, as for a map with no
         * entries, returns null. HashSet iteration order decides the order in which schemas are
         * appended.
         */
        protected MqlSchema buildMapValueSchema(Set<MqlSchema> mapValueSchemaSet) {
            MqlSchema valueSchema = null;
            for (MqlSchema valSchema : mapValueSchemaSet) {
                if (valueSchema == null) {
                    valueSchema = valSchema;
                } else {
                    valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, valSchema);
                }
            }
            return valueSchema;
        }

    }

    /**
     * Resolves an Avro schema in three steps, stopping at the first non-null result: the schema
     * attached to the MQL schema, then the context cache, then conversion.
     */
    protected Schema getSchema(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema == null) {
            schema = getSchemaFromCache(mqlSchema, context);
        }
        if (schema == null) {
            schema = buildSchema(mqlSchema, context, avroConfig);
        }
        return schema;
    }

    protected Schema getSchemaFromCache(MqlSchema mqlSchema, MqlInterpreterContext context) {
        // The context must be an AvroMqlInterpreterContext; any other context type makes the cast
        // throw ClassCastException.
        AvroMqlInterpreterContext avroContext = (AvroMqlInterpreterContext) context;
        return avroContext.getSchema(mqlSchema);
    }

    protected Schema buildSchema(MqlSchema mqlSchema, MqlInterpreterContext context, AvroConfig avroConfig) {
        // Converts the MQL schema with AvroSchemaUtils each time it is called; nothing is cached
        // here.
        return AvroSchemaUtils.toAvroSchema(mqlSchema, context);
    }

    /**
     * Returns the schema carried by Avro containers such as records and arrays; for other values
     * GenericData infers one from the runtime value.
     */
    protected Schema getSchema(Object value) {
        if (value instanceof GenericContainer) {
            return ((GenericContainer) value).getSchema();
        }
        return GenericData.get().induce(value);
    }

}
