/*
 * Adapts Avro generic data to the MQL interpreter's datum model. It navigates records by field
 * name or cached position, reads arrays and maps, and converts scalar values to and from MQL
 * types. Records are GenericRecord, arrays are GenericArray, maps are Java Maps, and scalars
 * include Utf8, ByteBuffer and enum symbols. Conversions in both directions unwrap Avro types,
 * resolve the target MQL schema and switch on its type through an ExprValue. Unless strict is set,
 * a failed conversion becomes a missing value. Schemas are taken from the values themselves, and
 * the interpreter context doubles as the cache for Avro schemas built for map-entry arrays. Deep
 * equality walks records, arrays and maps recursively, using MQL schemas where they can be
 * resolved.
 */
package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.BaseDatumAdapter;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaMatcher;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RefMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class AvroDatumAdapter extends BaseDatumAdapter {

    /**
     * Passed to AvroSchemaUtils.getField on every by-name lookup, so it decides how a requested
     * field name is matched against a record schema.
     */
    private AvroConfig avroConfig;

    public AvroDatumAdapter(MqlInterpreterContext context, AvroConfig avroConfig) {
        super(context);
        this.avroConfig = avroConfig;
    }

    @Override
    protected ValueSchemaMatcher createValueSchemaMatcher() {
        // Each call returns a fresh AvroMatcher; nothing is shared between matchers.
        return new AvroMatcher();
    }

    /* Schema management */

    @Override
    public boolean hasSchema(Object value) {
        return true; // always available, derived from value
    }

    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        // Accepts Schema or any supertype of it, such as Object; any other class, including
        // unrelated schema types, raises MqlDatumException. The cast to S is unchecked.
        if (schemaClass.isAssignableFrom(Schema.class)) {
            // Always available, derived from Avro value
            return (S) org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils.getSchema(value);
        } else {
            throw new MqlDatumException(
                    Messages.getMessage("MqlDatum.invalidAvroSchemaClass", Schema.class));
        }
    }

    @Override
    public boolean hasMqlSchema(Object value) {
        // Avro values carry only their own Avro schema, so no MQL schema is reported; this matches
        // getMqlSchema returning null.
        return false;
    }

    @Override
    public MqlSchema getMqlSchema(Object value) {
        return null; // No MQL schema available
    }

    /* Avro data helpers */

    @Override
    public boolean isRecord(Object value) {
        return value instanceof GenericRecord;
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName, FastIndexes fastIndexes)
            throws MqlDatumException {
        // A null parent gives a missing value rather than an error, so navigating below an absent
        // record quietly yields missing.
        if (record == null) {
            return MissingDatum.VALUE;
        }

        if (record instanceof GenericRecord) {
            GenericRecord avroRecord = (GenericRecord) record;
            Schema schema = avroRecord.getSchema();

            Field field = AvroSchemaUtils.getField(schema, fieldName, avroConfig);
            if (field != null) {
                // The field's position in this record's schema is recorded so later lookups can
                // use getRecordFieldValue(Object, int) and skip the name search; that path checks
                // the index against the field count of the record it is given.
                if (fastIndexes != null) {
                    fastIndexes.appendIndex(field.pos());
                }
                return getFieldValue(avroRecord, field);
            } else {
                // An unknown field name is an error value, while a non-record input gets the
                // separate notOfType error below.
                return ErrorDatum.errorValue(
                        Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
            }
        }

        return ErrorDatum.errorValue(
                Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
    }

    /**
     * Both the by-name and by-index paths end here, so a subclass can change how a resolved field
     * is read in one place.
     */
    protected Object getFieldValue(GenericRecord record, Schema.Field field) {
        return record.get(field.name());
    }

    /**
     * Get a field's value from a record given its name.
     */
    protected Object getFieldValue(GenericRecord record, String fieldName) {
        Schema schema = record.getSchema();
        Field field = AvroSchemaUtils.getField(schema, fieldName, avroConfig);

        return field != null ? getFieldValue(record, field) : null;
    }

    @Override
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        // The cast assumes fast indexes are only replayed on records; an index outside the field
        // count gives FastPath.ERROR, whereas an out-of-range array index gives a missing value.
        GenericRecord avroRecord = (GenericRecord) record;
        if (invalidFastIndex(fieldIndex, getSize(avroRecord))) {
            return FastPath.ERROR;
        }

        Field field = getField(avroRecord.getSchema(), fieldIndex);
        return getFieldValue(avroRecord, field);
    }

    @Override
    protected Object getArrayItem(Object array, int itemIndex) {
        GenericArray<?> avroArray = (GenericArray<?>) array;

        // Reading past the end of an array behaves like an absent item rather than an error, e.g.
        // index 3 on a 3-item array returns MissingDatum.VALUE.
        if (invalidFastIndex(itemIndex, avroArray.size())) {
            return MissingDatum.VALUE;
        }

        return ((GenericArray<?>) array).get(itemIndex);
    }

    /**
     * Get a field by index.
     */
    protected Field getField(Schema schema, int index) {
        // Indexes the field list of the schema returned by removeOptional; an index outside that
        // list makes List.get throw IndexOutOfBoundsException.
        schema = AvroSchemaUtils.removeOptional(schema);
        return schema.getFields().get(index);
    }

    /**
     * Get the size of a record.
     */
    protected int getSize(GenericRecord record) {
        Schema schema = record.getSchema();
        // Counts the fields declared in the record's schema, whatever their values, including
        // nulls.
        return schema.getFields().size();
    }

    @Override
    public boolean isArray(Object value) {
        return value instanceof GenericArray;
    }

    @Override
    public boolean isEmptyArray(Object value) {
        // Goes through getAsArray, which accepts any List and raises notOfType for anything else.
        return getAsArray(value).isEmpty();
    }

    @Override
    public int getArraySize(Object value) {
        return getAsArray(value).size();
    }

    @Override
    public List<?> getArrayAsList(Object array) throws MqlDatumException {
        return getAsArray(array);
    }

    @Override
    public boolean isMap(Object value) {
        // Any java.util.Map counts as a map; Avro maps may be keyed by Utf8 or String, which the
        // lookup and equality code below both handle.
        return value instanceof Map;
    }

    @Override
    protected List<?> getMapEntriesAsList(Object map) throws MqlDatumException {
        if (isMap(map)) {
            // Each entry becomes a two-field record with key and value fields. The value schema is
            // derived from each entry's own value, so a new record schema is built per entry and
            // entries in one map can have different value schemas.
            List<GenericRecord> mapEntries = new ArrayList<>();

            Map<Object, ?> avroMap = (Map<Object, ?>) map;

            for (Map.Entry<Object, ?> entry : avroMap.entrySet()) {
                SchemaBuilder.TypeBuilder<Schema> typeBuilder = SchemaBuilder.builder();

                Object key = entry.getKey();
                Object value = entry.getValue();

                Schema valueSchema = AvroSchemaUtils.getSchema(value);
                Schema mapEntrySchema = SchemaBuilder.builder().record("MapEntry") //$NON-NLS-1$
                        .fields()
                        //
                        .name("key").type(typeBuilder.stringType()).noDefault() //$NON-NLS-1$
                        //
                        .name("value").type(valueSchema).noDefault() //$NON-NLS-1$
                        //
                        .endRecord();

                GenericRecord mapEntry = new GenericData.Record(mapEntrySchema);
                // The key is stored as found in the map (Utf8 or String), and the key field is
                // declared with a string schema.
                mapEntry.put("key", key); //$NON-NLS-1$
                mapEntry.put("value", value); //$NON-NLS-1$

                mapEntries.add(mapEntry);
            }

            return mapEntries;
        }

        // A non-map input throws instead of returning an error value.
        throw new MqlDatumException(Messages.getMessage("MqlDatum.cannotGetMapEntries"));
    }

    @Override
    protected void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema) {
        // The context is the schema cache (see getSchemaCache), so an Avro schema already cached
        // for this MQL array schema is reused. Otherwise it is built by a CustomSchemaBuilder that
        // uses the context's configured schema builder and is given the same cache.
        Schema schema = getSchemaCache().getSchema(mapEntriesSchema);
        if (schema != null) {
            // Use cached schema
            mapEntriesSchema.setSchema(schema);
        } else {
            // Create custom schema for the "mapEntries" array
            org.talend.maplang.mql.interpreter.schema.SchemaBuilder<Schema> schemaBuilder = (org.talend.maplang.mql.interpreter.schema.SchemaBuilder<Schema>) getContext()
                    .getSchemaConfig().getSchemaBuilder();
            CustomSchemaBuilder<Schema> builder = new CustomSchemaBuilder<>(getContext(), schemaBuilder,
                    getSchemaCache());
            builder.buildSchema(mapEntriesSchema);
        }
    }

    protected SchemaCache<Schema> getSchemaCache() {
        // Unchecked cast: it only works when the interpreter context also implements
        // SchemaCache<Schema>; otherwise it throws ClassCastException.
        return (SchemaCache<Schema>) getContext();
    }

    @Override
    public Object getMapValue(Object map, String key) throws MqlDatumException {
        if (isMap(map)) {
            Map<Object, ?> avroMap = (Map<Object, ?>) map;
            // Avro maps decoded from data are often keyed by Utf8, and a Utf8 never equals a
            // String, so a miss with the String key is retried with a Utf8 key. A key present with
            // a null value also takes the retry and still yields null.
            Object value = avroMap.get(key);
            if (value == null) {
                Utf8 avroKey = new Utf8(key);
                value = avroMap.get(avroKey);
            }
            return value;
        }

        throw new MqlDatumException(
                Messages.getMessage("MqlDatum.cannotGetMapValue"));
    }

    /* Conversion to/from MQL */

    @Override
    public Object adaptToMql(Object value, MqlSchema targetMqlSchema, boolean strict) {

        // Order matters: null and missing short-circuit first, then Avro wrapper types are
        // unwrapped, and only then is the schema-driven conversion attempted.
        Object valueToAdapt = value;

        if (valueToAdapt == null) {
            return null;
        } else if (MissingDatum.isMissingValue(valueToAdapt)) {
            return valueToAdapt;
        }

        // Unwrap Avro-specific value types
        if (valueToAdapt instanceof Utf8) {
            valueToAdapt = valueToAdapt.toString();
        } else if (valueToAdapt instanceof ByteBuffer) {
            // Decimal bytes are decoded with the target's Avro schema and returned at once,
            // skipping the schema check and the strict/non-strict handling below, so a failure
            // here propagates as thrown.
            if (targetMqlSchema != null && targetMqlSchema.getSchemaType().isDecimal()) {
                // Special case, decimal conversion from bytes
                return AvroUtils.bytesToDecimal((ByteBuffer) valueToAdapt,
                        targetMqlSchema.getSchema(Schema.class));
            }
            // Takes the buffer's backing array as the byte value.
            valueToAdapt = ((ByteBuffer) valueToAdapt).array();
        } else if (valueToAdapt instanceof GenericEnumSymbol) {
            valueToAdapt = valueToAdapt.toString();
        }

        // Reference schemas are resolved first; with no schema or an unsupported one, the
        // unwrapped value is returned unchanged.
        MqlSchema mqlSchema = unref(targetMqlSchema);
        if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
            try {
                ExprValue exprValue = newExprValue(valueToAdapt);
                return adaptToMqlWithSchema(exprValue, mqlSchema);
            } catch (MqlDatumException e) {
                // Strict callers get the exception; otherwise it is logged and the value becomes
                // missing, so evaluation continues without it.
                if (strict) {
                    throw e;
                }
                getContext().logException(e);
                return MissingDatum.VALUE;
            } catch (RuntimeException e) {
                // Any other runtime failure, such as a number or date that cannot be parsed, is
                // wrapped with the original value and the target type before the same
                // strict/lenient policy applies.
                MqlDatumException ex = new MqlDatumException(Messages.getMessage("MqlDatum.conversionError",
                        String.valueOf(value), mqlSchema.getSchemaType()), e);
                if (strict) {
                    throw ex;
                }
                getContext().logException(ex);
                return MissingDatum.VALUE;
            }
        }

        return valueToAdapt;
    }

    /**
     * Adapt an expression value to an MQL value according to a given schema.
     */
    protected Object adaptToMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case BOOLEAN:
            return exprValue.booleanValue();
        case BYTES:
            return exprValue.bytesValue();
        case DATE:
            // An integer is taken as Avro's int-encoded date and decoded by AvroUtils; any other
            // value is converted by the ExprValue. DATETIME and TIME below follow the same pattern
            // with long and integer encodings.
            if (exprValue.isInteger()) {
                return AvroUtils.integerToDate(exprValue.intValue());
            } else {
                return exprValue.dateValue();
            }
        case DATETIME:
            if (exprValue.isLong()) {
                return AvroUtils.longToDateTime(exprValue.longValue());
            } else {
                return exprValue.dateTimeAsTemporalValue();
            }
        case DECIMAL:
            BigDecimal bigDecimal = exprValue.bigDecimalValue();
            PrimitiveMqlSchema decimalSchema = (PrimitiveMqlSchema) mqlSchema;
            if (decimalSchema.isScaleDefined()) {
                // setScale without a rounding mode throws ArithmeticException when digits would be
                // lost. For example, 1.2 with scale 2 becomes 1.20, but 1.25 with scale 1 throws,
                // and adaptToMql reports that as a conversion error.
                bigDecimal = bigDecimal.setScale(decimalSchema.getScale());
            }
            return bigDecimal;
        case DOUBLE:
            return exprValue.doubleValue();
        case FLOAT:
            return exprValue.floatValue();
        case INTEGER:
            return exprValue.intValue();
        case LONG:
            return exprValue.longValue();
        case STRING:
            return exprValue.stringValue();
        case TIME:
            if (exprValue.isInteger()) {
                return AvroUtils.integerToTime(exprValue.intValue());
            } else {
                return exprValue.timeAsTemporalValue();
            }
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;

            ExprValueType valueType = exprValue.getType();
            // The MQL schema of the value's runtime type picks the best alternative of the choice,
            // and the value is converted again with that alternative; if none fits,
            // throwCannotAdaptValue reports the value and the choice schema.
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);

            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema,
                    valueSchema);
            if (alternative != null) {
                return adaptToMqlWithSchema(exprValue, alternative.getSchema());
            }
            // else: report error
            throwCannotAdaptValue(exprValue, choiceMqlSchema);
        case ENUM:
            MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
            // The value is converted to whatever expression type the enum's symbol schema maps to,
            // so symbols keep their declared symbol type.
            ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
            return exprValue.getValue(symbolValueType);
        default:
            // Every other schema type, including record, array and map, is rejected here.
            throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.unsupportedDataType",
                    mqlSchema.getSchemaType()));
        }
    }

    @Override
    public Object adaptFromMql(Object value, MqlSchema targetMqlSchema, boolean strict) {

        Object valueToAdapt = value;

        if (valueToAdapt == null) {
            return null;
        } else if (MissingDatum.isMissingValue(valueToAdapt)) {
            return valueToAdapt;
        } else if (valueToAdapt instanceof GenericContainer) {
            return valueToAdapt;
        } else if (valueToAdapt instanceof ByteBuffer) {
            return valueToAdapt;
        } else if (valueToAdapt instanceof Utf8) {
            // Utf8 is turned into a String so the ExprValue sees plain text.
            valueToAdapt = valueToAdapt.toString();
        }

        MqlSchema mqlSchema = unref(targetMqlSchema);
        if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
            try {
                ExprValue exprValue = newExprValue(valueToAdapt);
                // Uses the same strict/lenient error policy as adaptToMql.
                return adaptFromMqlWithSchema(exprValue, mqlSchema);
            } catch (MqlDatumException e) {
                if (strict) {
                    throw e;
                }
                getContext().logException(e);
                return MissingDatum.VALUE;
            } catch (RuntimeException e) {
                MqlDatumException ex = new MqlDatumException(
                        Messages.getMessage("MqlDatum.conversionError", value, mqlSchema.getSchemaType()), e);
                if (strict) {
                    throw ex;
                }
                getContext().logException(ex);
                return MissingDatum.VALUE;
            }
        }

        return valueToAdapt;
    }

    /**
     * Adapt an MQL expression value to an Avro value according to a given schema.
     */
    protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case BOOLEAN:
            return exprValue.booleanValue();
        case BYTES:
            // Each case produces the Avro encoding: bytes wrapped in a ByteBuffer, dates and times
            // as integers, date-times as longs, and decimals as bytes encoded with the target's
            // Avro schema.
            return ByteBuffer.wrap(exprValue.bytesValue());
        case DATE:
            LocalDate date = exprValue.dateValue();
            return AvroUtils.dateToInteger(date);
        case DATETIME:
            Temporal dateTime = exprValue.dateTimeAsTemporalValue();
            return AvroUtils.dateTimeToLong(dateTime);
        case DECIMAL:
            BigDecimal bigDecimal = exprValue.bigDecimalValue();
            return AvroUtils.decimalToBytes(bigDecimal, mqlSchema.getSchema(Schema.class));
        case DOUBLE:
            return exprValue.doubleValue();
        case FLOAT:
            return exprValue.floatValue();
        case INTEGER:
            return exprValue.intValue();
        case LONG:
            return exprValue.longValue();
        case STRING:
            return exprValue.stringValue();
        case TIME:
            Temporal time = exprValue.timeAsTemporalValue();
            return AvroUtils.timeToInteger(time);
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;

            // The cast requires an MqlExprValue, and the value type is checked before any
            // alternative is chosen.
            checkUnsupportedMqlExprValueType((MqlExprValue) exprValue);

            ExprValueType valueType = exprValue.getType();
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);

            MqlSchemaAlternative alternative = MqlSchemaUtils.getBestAlternative(choiceMqlSchema,
                    valueSchema);
            if (alternative != null) {
                return adaptFromMqlWithSchema(exprValue, alternative.getSchema());
            }
            // else: report error
            throwCannotAdaptValue(exprValue, choiceMqlSchema);
        case ENUM:
            // The Avro enum schema is rebuilt from the MQL schema through the context, and the
            // symbol is created from the value's string form.
            Schema schema = AvroSchemaUtils.toAvroSchema(mqlSchema, getContext());
            return new GenericData.EnumSymbol(schema, exprValue.stringValue());
        default:
            throw new MqlDatumException(Messages.getMessage("AvroMqlDatum.unsupportedDataType",
                    mqlSchema.getSchemaType()));
        }
    }

    /* Utils */

    /**
     * Get the value as a list, if it is one.
     */
    protected List<?> getAsArray(Object value) throws MqlDatumException {
        // Any List is accepted, not only GenericArray, so plain Java lists also count as arrays
        // for size and list access.
        Object val = value;
        if (val instanceof List) {
            return (List<?>) val;
        }

        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    @Override
    public boolean isPrimitive(Object value) {
        Object val = value;
        // Everything that is not a record, array or map counts as primitive, including null, Utf8,
        // ByteBuffer and enum symbols.
        return !(val instanceof GenericRecord) && !(val instanceof GenericArray) && !(val instanceof Map);
    }

    /* Compare 2 values */

    @Override
    public boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        // Identity also covers both values being null.
        if (value1 == value2) {
            return true;
        }

        if ((value1 == null && value2 != null) || (value2 == null && value1 != null)) {
            // Only one of the values is null
            return false;
        }

        // Dispatch follows the kind of value1; if value2 is of a different kind, the values are
        // unequal.
        if (isRecord(value1)) {
            if (!isRecord(value2)) {
                return false;
            }

            return areRecordsEqual((GenericRecord) value1, schema1, (GenericRecord) value2, schema2);

        } else if (isArray(value1)) {
            if (!isArray(value2)) {
                return false;
            }

            return areArraysEqual((GenericArray<?>) value1, schema1, (GenericArray<?>) value2, schema2);

        } else if (isMap(value1)) {
            if (!isMap(value2)) {
                return false;
            }

            return areMapsEqual((Map<?, ?>) value1, schema1, (Map<?, ?>) value2, schema2);

        } else {
            if (!isPrimitive(value2)) {
                return false;
            }

            return arePrimitivesEqual(value1, schema1, value2, schema2);
        }
    }

    protected boolean areRecordsEqual(GenericRecord record1, MqlSchema schema1,
            GenericRecord record2, MqlSchema schema2) {

        Schema avroSchema1 = record1.getSchema();
        Schema avroSchema2 = record2.getSchema();

        // Differing field counts settle inequality cheaply. When either side has no resolvable MQL
        // record schema, comparison falls back to the record's own equals.
        if (avroSchema1.getFields().size() != avroSchema2.getFields().size()) {
            return false;
        }

        RecordMqlSchema recordMqlSchema1 = getRecordMqlSchema(record1, schema1);
        RecordMqlSchema recordMqlSchema2 = getRecordMqlSchema(record2, schema2);

        if (recordMqlSchema1 == null || recordMqlSchema2 == null) {
            return Objects.equals(record1, record2);
        }

        List<Field> fields = record1.getSchema().getFields();
        for (Field field : fields) {
            String fieldName = field.name();

            // Fields are walked by record1's names; a name missing from record2 reads as null
            // through the lenient getFieldValue, and each pair is compared with its own field
            // schema.
            if (!areEqual(getFieldValue(record1, fieldName), recordMqlSchema1.getField(fieldName).getSchema(),
                    getFieldValue(record2, fieldName), recordMqlSchema2.getField(fieldName).getSchema())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves a record MQL schema from a record schema, a choice resolved against this record (a
     * negative index means no match), or a reference to a record; every other case yields null.
     */
    protected RecordMqlSchema getRecordMqlSchema(GenericRecord record, MqlSchema mqlSchema) {
        RecordMqlSchema recordMqlSchema = null;
        if (mqlSchema != null) {
            if (MqlSchemaUtils.isRecord(mqlSchema)) {
                recordMqlSchema = (RecordMqlSchema) mqlSchema;
            } else if (MqlSchemaUtils.isChoice(mqlSchema)) {
                ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
                int altIndex = resolveChoice(choiceMqlSchema, record);
                if (altIndex >= 0) {
                    MqlSchemaAlternative alternative = choiceMqlSchema.getAlternative(altIndex);
                    if (alternative != null && MqlSchemaUtils.isRecord(alternative.getSchema())) {
                        recordMqlSchema = (RecordMqlSchema) alternative.getSchema();
                    }
                }
            } else if (MqlSchemaUtils.isRef(mqlSchema)) {
                MqlSchema referencedMqlSchema = MqlSchemaUtils.getReferencedSchema((RefMqlSchema) mqlSchema);
                if (MqlSchemaUtils.isRecord(referencedMqlSchema)) {
                    recordMqlSchema = (RecordMqlSchema) referencedMqlSchema;
                }
            }
        }
        return recordMqlSchema;
    }

    protected boolean areArraysEqual(GenericArray<?> array1, MqlSchema schema1,
            GenericArray<?> array2, MqlSchema schema2) {

        if (array1.size() != array2.size()) {
            return false;
        }

        // Items are compared position by position, with the item schemas only when both sides have
        // array schemas; otherwise the two-argument areEqual is used per item.
        if (schema1 != null && MqlSchemaUtils.isArray(schema1)
                && schema2 != null && MqlSchemaUtils.isArray(schema2)) {

            ArrayMqlSchema arraySchema1 = (ArrayMqlSchema) schema1;
            MqlSchema itemSchema1 = arraySchema1.getItemSchema();
            ArrayMqlSchema arraySchema2 = (ArrayMqlSchema) schema2;
            MqlSchema itemSchema2 = arraySchema2.getItemSchema();

            for (int i = 0; i < array1.size(); i++) {
                if (!areEqual(array1.get(i), itemSchema1, array2.get(i), itemSchema2)) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < array1.size(); i++) {
                if (!areEqual(array1.get(i), array2.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean areMapsEqual(Map<?, ?> map1, MqlSchema schema1, Map<?, ?> map2, MqlSchema schema2) {

        if (map1.size() != map2.size()) {
            return false;
        }

        // Keys may be Utf8 in one map and String in the other, so each key of map1 is looked up in
        // map2 in both forms. With equal sizes and every key matched with an equal value, the maps
        // are equal. A key that is neither Utf8 nor String makes them unequal.
        if (schema1 != null && MqlSchemaUtils.isMap(schema1, true)
                && schema2 != null && MqlSchemaUtils.isMap(schema2, true)) {

            MqlSchema valueSchema1 = MqlSchemaUtils.getValueSchema(schema1);
            MqlSchema valueSchema2 = MqlSchemaUtils.getValueSchema(schema2);

            for (Map.Entry<?, ?> entry : map1.entrySet()) {
                Object key = entry.getKey();

                Utf8 utf8Key;
                String strKey;
                if (key instanceof Utf8) {
                    utf8Key = (Utf8) key;
                    strKey = utf8Key.toString();
                } else if (key instanceof String) {
                    strKey = (String) key;
                    utf8Key = new Utf8(strKey);
                } else {
                    return false;
                }

                Object value1 = entry.getValue();

                Object value2 = null;

                if (map2.containsKey(utf8Key)) {
                    value2 = map2.get(utf8Key);
                } else if (map2.containsKey(strKey)) {
                    value2 = map2.get(strKey);
                } else {
                    return false;
                }

                if (!areEqual(value1, valueSchema1, value2, valueSchema2)) {
                    return false;
                }
            }

            return true;
        }
        // Without map schemas this is plain Map equality, under which a Utf8-keyed map and a
        // String-keyed map with the same text differ.
        return Objects.equals(map1, map2);
    }

    protected boolean arePrimitivesEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        // Each side is adapted with its own schema when one is given, then both are compared as
        // expression values. For example, a Utf8 "a" with a STRING schema becomes the String "a"
        // and so equals a String "a".
        Object v1 = schema1 != null ? adaptToMql(value1, schema1) : value1;
        Object v2 = schema2 != null ? adaptToMql(value2, schema2) : value2;

        ExprValue ev1 = getContext().getExprLangContext().getExprValueFactory().create(v1);
        ExprValue ev2 = getContext().getExprLangContext().getExprValueFactory().create(v2);

        return ev1.isEqualTo(ev2);
    }

    @Override
    public Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        // A non-array input is rejected with UnsupportedOperationException.
        if (!isArray(array)) {
            throw new UnsupportedOperationException();
        }
        GenericArray src = (GenericArray) array;
        // With createNewArray, a copy with the same schema is changed and the source stays
        // untouched; otherwise the source is changed in place.
        GenericArray dest = createNewArray ? new GenericData.Array(src.getSchema(), src) : src;
        int size = dest.size();
        // Past the end, nulls pad the gap: setting index 5 on a 3-item array adds nulls at 3 and
        // 4, then the item at 5. Below the size, the old item is removed and the new one inserted
        // (a replacement); at the size, the item is appended.
        if (index > size) {
            IntStream.range(size, index).forEach(idx -> dest.add(null));
        } else if (index < size) {
            dest.remove(index);
        }
        dest.add(index, item);

        return dest;
    }

    @Override
    public Object setMapEntry(Object map, String key, Object value, boolean createNewMap) {
        Map<String, Object> avroMap = (Map<String, Object>) map;
        // The copy is a LinkedHashMap, so the source's iteration order is kept; without
        // createNewMap the given map is changed in place.
        if (createNewMap) {
            // Clone the current map
            avroMap = new LinkedHashMap<>();
            avroMap.putAll((Map<String, Object>) map);
        }
        // The key is stored as a String; in a map keyed by Utf8, an entry with the same text is a
        // separate key.
        avroMap.put(key, value);

        return avroMap;
    }
}
