/*
 * Bridges Mavro values (Avro-backed records, arrays, maps and choices) and the MQL interpreter's
 * datum model. Values going into or out of MQL are wrapped as an ExprValue by the context's
 * factory, and a switch on the target MQL schema type then picks the conversion. In strict mode
 * conversion failures are rethrown; otherwise they are logged and become MissingDatum. For type
 * tests, field access and array and map updates, a MavroChoice is unwrapped to its current
 * alternative. Named field lookups append record positions and choice alternative indexes to
 * FastIndexes, which the indexed getValue, getArrayItem and getRecordFieldValue(int) overrides
 * later read.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.AbstractDatumAdapter;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.common.datetime.DateTimeFormats;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.mavro.MavroUtils;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

/**
 * Schema information always comes from Avro, never from MQL schema objects attached to values. The
 * only state is the interpreter context passed to the constructor, which supplies the ExprValue
 * factory, schema conversion and exception logging.
 */
public class MavroDatumAdapter extends AbstractDatumAdapter implements DatumAdapter {

    /**
     * The constructor takes the Mavro-specific context type, so the cast in getContext holds for
     * any instance built through this constructor.
     */
    public MavroDatumAdapter(MavroMqlInterpreterContext context) {
        super(context);
    }

    @Override
    protected MavroMqlInterpreterContext getContext() {
        return (MavroMqlInterpreterContext) super.getContext();
    }

    /**
     * Every value can yield an Avro schema through getSchema, including primitives and the missing
     * marker, so this answer does not depend on the value.
     */
    @Override
    public boolean hasSchema(Object value) {
        return true;
    }

    @Override
    public <S> S getSchema(Object value, Class<S> schemaClass) {
        if (!schemaClass.isAssignableFrom(Schema.class)) {
            throw new MqlDatumException(Messages.get("MavroDatumAdapter.invalidAvroSchemaClass", schemaClass.getSimpleName()));
        }

        if (value instanceof MavroChoice) {
            return (S) ((MavroChoice) value).getAlternativeSchema();
        }

        if (value instanceof MavroContainer) {
            return (S) ((MavroContainer) value).getSchema();
        }

        if (MissingDatum.isMissingValue(value)) {
            return (S) Schema.create(Type.NULL);
        }

        Type schemaType = MavroUtils.getSchemaType(value);
        return (S) Schema.create(schemaType);
    }

    /**
     * MQL schemas are not carried on values; callers derive them from the Avro schema returned by
     * getSchema.
     */
    @Override
    public boolean hasMqlSchema(Object value) {
        return false;
    }

    @Override
    public MqlSchema getMqlSchema(Object value) {
        return null;
    }

    @Override
    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException {
        if (value == null) {
            return null;
        }

        if (MissingDatum.isMissingValue(value)) {
            return value;
        }

        if (value instanceof MavroChoice) {
            return ((MavroChoice) value).getAlternativeValue();
        }

        if (value instanceof MavroContainer) {
            return value;
        }

        if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
            return adaptToMqlWithSchema(value, mqlSchema, strict);
        }
        return value;
    }

    /**
     * Wraps the value as an ExprValue and converts it. Both failure paths end in handleException,
     * so non-strict callers get MissingDatum instead of an exception.
     */
    private Object adaptToMqlWithSchema(Object value, MqlSchema mqlSchema, boolean strict) {
        try {
            if (value instanceof ByteBuffer) {
                // convert ByteBuffer to byte[]
                value = ((ByteBuffer) value).array();
            }
            // The factory is reached through the expression language context. The ByteBuffer
            // conversion above runs first, so the factory sees a byte array rather than a buffer.
            ExprValue exprValue = getContext().getExprLangContext().getExprValueFactory().create(value);

            return adaptToMqlWithSchema(exprValue, mqlSchema);
        } catch (MqlDatumException e) {
            return handleException(e, strict);
        } catch (RuntimeException e) {
            MqlDatumException ex = new MqlDatumException(
                    Messages.get("MavroDatumAdapter.adaptToMqlError", String.valueOf(value), mqlSchema.getSchemaType()), e);
            return handleException(ex, strict);
        }
    }

    /**
     * Maps the target MQL schema type to the matching ExprValue accessor. A type with no case, or
     * a choice with no non-null alternative, reaches the final throw.
     */
    protected Object adaptToMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
            ExprValueType valueType = exprValue.getType();
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
            // If the choice already allows the value's own type, the value is returned
            // unconverted. For example, an INTEGER value against a choice of null and integer
            // stays as it is.
            if (choiceMqlSchema.hasType(valueSchema.getSchemaType())) {
                return exprValue.getValue();
            }
            // Otherwise the value is converted to the first non-null alternative. For example, an
            // INTEGER against a choice of null and long is converted through longValue.
            MqlSchemaAlternative alternative = MqlSchemaUtils.getFirstNotNullAlternative(choiceMqlSchema);
            if (alternative != null) {
                return adaptToMqlWithSchema(exprValue, alternative.getSchema());
            }
            break;
        case ENUM:
            // Enum values are read as the type of the enum's symbol schema rather than always as
            // strings.
            MqlSchema symbolSchema = mqlSchema.getSymbolSchema();
            ExprValueType symbolValueType = MqlSchemaUtils.getExprValueType(symbolSchema);
            return exprValue.getValue(symbolValueType);
        case STRING:
            return exprValue.stringValue();
        case BOOLEAN:
            return exprValue.booleanValue();
        case INTEGER:
            return exprValue.intValue();
        case LONG:
            return exprValue.longValue();
        case FLOAT:
            return exprValue.floatValue();
        case DOUBLE:
            return exprValue.doubleValue();
        case DECIMAL:
            return exprValue.bigDecimalValue();
        case BYTES:
            return exprValue.bytesValue();
        case DATE:
            return exprValue.dateValue();
        case TIME:
            return exprValue.timeAsTemporalValue();
        case DATETIME:
            return exprValue.dateTimeAsTemporalValue();
        }
        throw new MqlDatumException(Messages.get("MavroDatumAdapter.unsupportedDataTypeTo", exprValue, mqlSchema.getSchemaType()));
    }

    @Override
    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException {
        if (value == null) {
            return null;
        }

        if (MissingDatum.isMissingValue(value)) {
            return value;
        }

        if (value instanceof MavroContainer) {
            return value;
        }

        if (mqlSchema != null && isSupportedSchema(mqlSchema)) {
            return adaptFromMqlWithSchema(value, mqlSchema, strict);
        }
        return value;
    }

    @Override
    protected boolean isSupportedChoiceMqlSchema(ChoiceMqlSchema choiceMqlSchema) {
        for (MqlSchema alt : choiceMqlSchema.getChoiceTypes()) {
            if (isSupportedSchema(alt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same failure handling as the inbound direction, with a message naming the outbound
     * conversion.
     */
    private Object adaptFromMqlWithSchema(Object value, MqlSchema mqlSchema, boolean strict) {
        try {
            ExprValue exprValue = getContext().getExprLangContext().getExprValueFactory().create(value);
            return adaptFromMqlWithSchema(exprValue, mqlSchema);
        } catch (MqlDatumException e) {
            return handleException(e, strict);
        } catch (RuntimeException e) {
            MqlDatumException ex = new MqlDatumException(
                    Messages.get("MavroDatumAdapter.adaptFromMqlError", String.valueOf(value), mqlSchema.getSchemaType()), e);
            return handleException(ex, strict);
        }
    }

    /**
     * Converts an MQL value into the form stored in Mavro. Unlike the inbound switch, this one
     * wraps choice values, formats strings, rescales decimals and wraps bytes in a ByteBuffer.
     */
    protected Object adaptFromMqlWithSchema(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case CHOICE:
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) mqlSchema;
            ExprValueType valueType = exprValue.getType();
            MqlSchema valueSchema = MqlSchemaUtils.get(valueType);
            // The value is wrapped in a MavroChoice matching its own type. A null result falls
            // through to the unsupported-type exception.
            MavroChoice choice = MavroChoiceUtils.wrapAsChoice(choiceMqlSchema, valueSchema, exprValue.getValue(),
                    getContext());
            if (choice != null) {
                return choice;
            }
            break;
        case ENUM:
            return toSymbolValue(exprValue, mqlSchema);
        case STRING:
            return toString(exprValue, mqlSchema);
        case BOOLEAN:
            return exprValue.booleanValue();
        case INTEGER:
            return exprValue.intValue();
        case LONG:
            return exprValue.longValue();
        case FLOAT:
            return exprValue.floatValue();
        case DOUBLE:
            return exprValue.doubleValue();
        case DECIMAL:
            // The decimal takes the scale declared on the target Avro schema; see scaleDecimal.
            return scaleDecimal(exprValue.bigDecimalValue(), mqlSchema);
        case BYTES:
            // The ByteBuffer conversion here is the reverse of the array() unwrapping done in the
            // inbound direction.
            return ByteBuffer.wrap(exprValue.bytesValue());
        case DATE:
            return exprValue.dateValue();
        case TIME:
            return exprValue.timeAsTemporalValue();
        case DATETIME:
            return exprValue.dateTimeAsTemporalValue();
        }
        throw new MqlDatumException(Messages.get("MavroDatumAdapter.unsupportedDataTypeFrom", exprValue, mqlSchema.getSchemaType()));
    }

    /**
     * The formatting depends on the source value's type, not on the target schema. Date-times and
     * times use the shared DateTimeFormats formatters. Integers and longs are rendered by
     * MavroUtils.toString with the minimum length read from the target Avro schema. All other
     * types use the plain string value.
     */
    private String toString(ExprValue exprValue, MqlSchema mqlSchema) {
        switch (exprValue.getType()) {
        case DATETIME:
            return DateTimeFormats.formatDateTime(exprValue.dateTimeAsTemporalValue());
        case TIME:
            return DateTimeFormats.formatTime(exprValue.timeAsTemporalValue());
        case INTEGER:
            return MavroUtils.toString(exprValue.intValue(), getMinLength(mqlSchema));
        case LONG:
            return MavroUtils.toString(exprValue.longValue(), getMinLength(mqlSchema));
        default:
            return exprValue.stringValue();
        }
    }

    /**
     * Rescales only when the schema declares a positive scale that differs from the value's own
     * scale. With scale 2, 1.235 becomes 1.23 because HALF_DOWN sends the tie toward zero, and 1.2
     * becomes 1.20. A scale of 0 or less leaves the value as it is.
     */
    private BigDecimal scaleDecimal(BigDecimal decimal, MqlSchema mqlSchema) {
        int scale = getScale(mqlSchema);
        if (scale > 0) {
            if (scale != decimal.scale()) {
                decimal = decimal.setScale(scale, RoundingMode.HALF_DOWN);
            }
        }
        return decimal;
    }

    /**
     * Resolves the MQL schema to its Avro schema through the context and reads its minimum length.
     */
    private int getMinLength(MqlSchema mqlSchema) {
        return AvroSchemaUtils.getMinLength(MavroSchemaUtils.getSchema(mqlSchema, getContext()));
    }

    /**
     * Reads the decimal scale from the Avro schema; scaleDecimal ignores it unless it is positive.
     */
    private int getScale(MqlSchema mqlSchema) {
        return AvroSchemaUtils.getDecimalScale(MavroSchemaUtils.getSchema(mqlSchema, getContext()));
    }

    /**
     * Enum symbols are stored in the type named by the Avro schema's original data type. For
     * example, "int" yields an Integer. A missing or unrecognised data type falls back to a
     * string.
     */
    private Object toSymbolValue(ExprValue exprValue, MqlSchema mqlSchema) {
        Schema avroSchema = MavroSchemaUtils.getSchema(mqlSchema, getContext());
        String dataType = AvroSchemaUtils.getOriginalDataType(avroSchema);
        if (dataType == null) {
            return exprValue.stringValue();
        }
        switch (dataType) {
        case "int":
            return exprValue.intValue();
        case "long":
            return exprValue.longValue();
        case "double":
            return exprValue.doubleValue();
        case "float":
            return exprValue.floatValue();
        case "boolean":
            return exprValue.booleanValue();
        }
        return exprValue.stringValue();
    }

    @Override
    public boolean isRecord(Object value) {
        if (value instanceof MavroRecord) {
            return true;
        }
        if (value instanceof MavroChoice) {
            return isRecord(((MavroChoice) value).getAlternativeValue());
        }
        return false;
    }

    @Override
    public boolean isArray(Object value) {
        if (value instanceof MavroArray) {
            return true;
        }
        if (value instanceof MavroChoice) {
            MavroChoice choice = (MavroChoice) value;
            return isArray(choice.getAlternativeValue());
        }
        return false;
    }

    /**
     * Non-array values throw from getArrayAsList rather than returning true or false.
     */
    @Override
    public boolean isEmptyArray(Object value) {
        return getArrayAsList(value).isEmpty();
    }

    /**
     * Throws for non-arrays in the same way as isEmptyArray.
     */
    @Override
    public int getArraySize(Object value) {
        return getArrayAsList(value).size();
    }

    @Override
    public List<?> getArrayAsList(Object value) throws MqlDatumException {
        if (value instanceof MavroArray) {
            return (MavroArray<?>) value;
        }
        if (value instanceof MavroChoice) {
            MavroChoice choice = (MavroChoice) value;
            return getArrayAsList(choice.getAlternativeValue());
        }
        String valueType = value == null ? "null" : value.getClass().getName();
        throw new MqlDatumException(Messages.get("MavroDatumAdapter.notOfType", valueType, SchemaType.ARRAY));
    }

    @Override
    public int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value) {
        if (value == null) {
            return -1;
        }

        Schema valueSchema = getSchema(value, Schema.class);
        MqlSchema valueMqlSchema = MavroSchemaUtils.getMqlSchema(valueSchema, getContext());

        return MavroSchemaUtils.getAlternativeIndex(choiceMqlSchema, valueMqlSchema);
    }

    @Override
    public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int alternativeIndex, Object value) {
        MqlSchemaAlternative mqlAltSchema = choiceMqlSchema.getAlternative(alternativeIndex);
        Schema altSchema = MavroSchemaUtils.getSchema(mqlAltSchema.getSchema(), getContext());
        if (value instanceof MavroChoice) {
            MavroChoice choice = (MavroChoice) value;
            if (choice.getAlternativeIndex() == alternativeIndex && choice.getAlternativeSchema(alternativeIndex).equals(altSchema)) {
                return choice.getAlternativeValue();
            }
        }

        int altIndex = resolveChoice(choiceMqlSchema, value);
        if (altIndex == alternativeIndex) {
            return value;
        }

        return null;
    }

    @Override
    public boolean isMap(Object value) {
        if (value instanceof MavroMap) {
            return true;
        }
        if (value instanceof MavroChoice) {
            return isMap(((MavroChoice) value).getAlternativeValue());
        }
        return false;
    }

    @Override
    public List<?> getMapEntriesAsList(Object value) throws MqlDatumException {
        if (value instanceof MavroMap) {
            Schema valueSchema = ((MavroMap) value).getSchema().getValueType();
            Schema recordEntrySchema = SchemaBuilder.builder().record("entry").fields().name("key").type().stringType().noDefault()
                    .name("value").type(valueSchema).noDefault().endRecord();
            return ((MavroMap) value) //
                    .entrySet().stream() //
                    .map(e -> {
                        MavroRecord recordEntry = new MavroRecord(recordEntrySchema);
                        recordEntry.put("key", e.getKey());
                        recordEntry.put("value", e.getValue());
                        return recordEntry;
                    }) //
                    .collect(Collectors.toList());
        }
        if (value instanceof MavroChoice) {
            return getMapEntriesAsList(((MavroChoice) value).getAlternativeValue());
        }
        String valueType = value == null ? "null" : value.getClass().getName();
        // The expected type is reported as the literal "MAP", while the array and record messages
        // use a SchemaType constant.
        throw new MqlDatumException(Messages.get("MavroDatumAdapter.notOfType", valueType, "MAP"));
    }

    @Override
    public Object getMapValue(Object map, String key) throws MqlDatumException {
        // isMap also returns true for a MavroChoice whose alternative is a map, so a choice is
        // unwrapped before the cast below.
        if (isMap(map)) {
            if (map instanceof MavroChoice) {
                return getMapValue(((MavroChoice) map).getAlternativeValue(), key);
            }
            MavroMap mavroMap = (MavroMap) map;

            return mavroMap.get(key);
        }

        throw new MqlDatumException(Messages.get("MavroDatumAdapter.cannotGetMapValue"));
    }

    @Override
    protected void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema) {
        Schema entrySchema = MavroSchemaUtils.getSchema(mapEntriesSchema.getItemSchema(), getContext());
        Schema entriesSchema = SchemaBuilder.builder().array().items(entrySchema);
        mapEntriesSchema.setSchema(entriesSchema);
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName) throws MqlDatumException {
        return getRecordFieldValue(record, fieldName, null);
    }

    @Override
    public Object getRecordFieldValue(Object value, String fieldName, FastIndexes fastIndexes) throws MqlDatumException {
        if (value == null) {
            return MissingDatum.VALUE;
        }

        if (value instanceof MavroRecord) {
            MavroRecord mavroRecord = (MavroRecord) value;
            fieldName = MavroBuilderBase.dsqlUnescape(fieldName);
            if (mavroRecord.hasField(fieldName)) {
                if (fastIndexes != null) {
                    fastIndexes.appendIndex(mavroRecord.getField(fieldName).pos());
                }
                if (mavroRecord.hasValue(fieldName)) {
                    return mavroRecord.get(fieldName);
                } else {
                    return MissingDatum.VALUE;
                }
            } else {
                String msg = Messages.get("MavroDatumAdapter.unknownField", mavroRecord.getName(), fieldName);
                return ErrorDatum.errorValue(msg);
            }
        } else if (value instanceof MavroChoice) {
            MavroChoice choice = (MavroChoice) value;
            // The alternative index is appended before descending, so the recorded path alternates
            // choice indexes and field positions. getValue checks the choice index against this
            // path.
            if (fastIndexes != null) {
                fastIndexes.appendIndex(choice.getAlternativeIndex());
            }
            Object fieldValue = getRecordFieldValue(((MavroChoice) value).getAlternativeValue(), fieldName, fastIndexes);
            // An error inside a choice stops the recorded fast path, so an incomplete index path
            // is not reused.
            if (ErrorDatum.isErrorValue(fieldValue) && fastIndexes != null) {
                fastIndexes.setStopped(true);
            }
            return fieldValue;
        }
        String valueType = value == null ? "null" : value.getClass().getName();
        return ErrorDatum.errorValue(Messages.get("MavroDatumAdapter.notOfType", valueType, SchemaType.RECORD));
    }

    @Override
    protected Object getValue(Object datum, int fastIndex) {
        if (datum instanceof MavroChoice) {
            MavroChoice mavroChoice = (MavroChoice) datum;
            if (mavroChoice.getAlternativeIndex() != fastIndex) {
                return MissingDatum.VALUE;
            } else {
                return mavroChoice.getAlternativeValue();
            }
        } else {
            return super.getValue(datum, fastIndex);
        }
    }

    @Override
    protected Object getArrayItem(Object array, int itemIndex) {
        MavroArray<?> mavroArray = (MavroArray<?>) array;
        if (invalidFastIndex(itemIndex, mavroArray.size())) {
            return MissingDatum.VALUE;
        }
        return mavroArray.get(itemIndex);
    }

    @Override
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        MavroRecord mavroRecord = (MavroRecord) record;
        if (invalidFastIndex(fieldIndex, mavroRecord.size())) {
            return FastPath.ERROR;
        }
        if (mavroRecord.hasValue(fieldIndex)) {
            return mavroRecord.get(fieldIndex);
        } else {
            return MissingDatum.VALUE;
        }
    }

    @Override
    protected boolean isContainer(Object value) {
        return value instanceof MavroContainer;
    }

    @Override
    public boolean isFastPathSupportChoice() {
        return true;
    }

    @Override
    public boolean isPrimitive(Object value) {
        return !(value instanceof MavroContainer);
    }

    /**
     * Strict mode rethrows the exception. Otherwise the exception is logged through the context
     * and the conversion yields MissingDatum.
     */
    private Object handleException(DSLException e, boolean strict) {
        if (strict) {
            throw e;
        } else {
            getContext().logException(e);
            return MissingDatum.VALUE;
        }
    }

    @Override
    public boolean areEqual(Object value1, MqlSchema schema1, Object value2, MqlSchema schema2) {
        if (value1 == value2) {
            return true;
        }

        if ((value1 == null && value2 != null) || (value2 == null && value1 != null)) {
            return false;
        }

        if (value1 instanceof MavroRecord) {
            if (!(value2 instanceof MavroRecord)) {
                return false;
            }
            // The schemas passed along may be null or not record schemas; areRecordsEqual falls
            // back to the records' own Avro schemas.
            return areRecordsEqual((MavroRecord) value1, schema1, (MavroRecord) value2, schema2);
        }

        if (value1 instanceof MavroArray) {
            if (!(value2 instanceof MavroArray)) {
                return false;
            }
            return areArraysEqual((MavroArray<?>) value1, schema1, (MavroArray<?>) value2, schema2);
        }

        if (value1 instanceof MavroMap) {
            if (!(value2 instanceof MavroMap)) {
                return false;
            }
            return areMapsEqual((MavroMap) value1, schema1, (MavroMap) value2, schema2);
        }

        if (value1 instanceof MavroChoice) {
            return areChoicesEqual((MavroChoice) value1, schema1, value2, schema2);
        }

        if (!MqlSchemaUtils.isPrimitive(schema2)) {
            return false;
        }

        return arePrimitivesEqual(value1, value2);
    }

    protected boolean areRecordsEqual(MavroRecord record1, MqlSchema schema1, MavroRecord record2, MqlSchema schema2) {
        // A schema that is no record, such as a reference or a choice, gives way to the record's own.
        MqlSchema recordSchema1 = MqlSchemaUtils.unref(schema1);
        if (!MqlSchemaUtils.isRecord(recordSchema1)) {
            // The fallback converts the record's Avro schema through the context.
            recordSchema1 = MavroSchemaUtils.getMqlSchema(record1.getSchema(), getContext());
        }

        MqlSchema recordSchema2 = MqlSchemaUtils.unref(schema2);
        if (!MqlSchemaUtils.isRecord(recordSchema2)) {
            recordSchema2 = MavroSchemaUtils.getMqlSchema(record2.getSchema(), getContext());
        }

        // The result is false when either schema is not a record. The casts below assume both
        // are record schemas.
        if (recordSchema1 != null && recordSchema2 != null) {
            if (!(MqlSchemaUtils.isRecord(recordSchema1)) || !(MqlSchemaUtils.isRecord(recordSchema2))) {
                return false;
            }
        }

        // Equal sizes, with every field of record1 found in both schemas and holding an equal
        // value, make the records equal. A field missing from either schema makes them unequal.
        if (record1.size() != record2.size()) {
            return false;
        }

        for (Schema.Field field : record1.getFields()) {
            String fieldName = field.name();
            MqlSchemaField fieldSchema1Init = ((RecordMqlSchema) recordSchema1).getField(fieldName);
            MqlSchemaField fieldSchema2Init = ((RecordMqlSchema) recordSchema2).getField(fieldName);

            if (fieldSchema1Init != null && fieldSchema2Init != null) {
                // A field with no MQL schema falls back to the record's Avro field schema, so
                // nested values are still compared with a schema.
                MqlSchema fieldSchema1 = (fieldSchema1Init.getSchema() != null) ? fieldSchema1Init.getSchema()
                        : MavroSchemaUtils.getMqlSchema(record1.getFieldSchema(fieldName), getContext());

                MqlSchema fieldSchema2 = (fieldSchema2Init.getSchema() != null) ? fieldSchema2Init.getSchema()
                        : MavroSchemaUtils.getMqlSchema(record2.getFieldSchema(fieldName), getContext());
                if (!areEqual(record1.get(fieldName), fieldSchema1, record2.get(fieldName), fieldSchema2)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    protected boolean areArraysEqual(MavroArray<?> array1, MqlSchema schema1, MavroArray<?> array2, MqlSchema schema2) {
        // Arrays of different lengths are unequal without checking any items.
        if (array1.size() != array2.size())
            return false;

        // With array schemas on both sides, items are compared pairwise using each side's item
        // schema.
        if (schema1 != null && MqlSchemaUtils.isArray(schema1) && schema2 != null && MqlSchemaUtils.isArray(schema2)) {
            ArrayMqlSchema arraySchema1 = (ArrayMqlSchema) schema1;
            MqlSchema itemSchema1 = arraySchema1.getItemSchema();
            ArrayMqlSchema arraySchema2 = (ArrayMqlSchema) schema2;
            MqlSchema itemSchema2 = arraySchema2.getItemSchema();

            for (int i = 0; i < array1.size(); i++) {
                if (!areEqual(array1.get(i), itemSchema1, array2.get(i), itemSchema2)) {
                    return false;
                }
            }
            return true;
        }

        // Without both array schemas, items are compared through the overload without schemas.
        for (int i = 0; i < array1.size(); i++) {
            if (!areEqual(array1.get(i), array2.get(i))) {
                return false;
            }
        }
        return true;
    }

    protected boolean areMapsEqual(MavroMap map1, MqlSchema schema1, MavroMap map2, MqlSchema schema2) {
        if (map1.size() != map2.size()) {
            return false;
        }

        // With map schemas on both sides, maps are compared as their entry arrays. Without them,
        // values are compared with equals, looked up by key. A null entry value in map1 matches
        // only a null value stored under the same key.
        if (schema1 != null && MqlSchemaUtils.isMap(schema1, true) && schema2 != null
                && MqlSchemaUtils.isMap(schema2, true)) {
            // Both maps are turned into entry arrays shaped by their own schemas, and those arrays
            // are compared with the generic equality.
            ArrayMqlSchema mapEntriesSchema1 = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) schema1);
            Object mapEntries1 = getMapEntries(map1, mapEntriesSchema1);
            ArrayMqlSchema mapEntriesSchema2 = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) schema2);
            Object mapEntries2 = getMapEntries(map2, mapEntriesSchema2);
            return areEqual(mapEntries1, mapEntriesSchema1, mapEntries2, mapEntriesSchema2);
        } else {
            return map1.entrySet().stream()
                    .allMatch(e -> map2.containsKey(e.getKey()) && Objects.equals(e.getValue(), map2.get(e.getKey())));
        }

    }

    protected boolean areChoicesEqual(MavroChoice record1, MqlSchema schema1, Object record2, MqlSchema schema2) {
        // The left choice is compared through its current alternative, with an MQL schema built
        // from that alternative's Avro schema. If the right side is also a choice, it is unwrapped
        // the same way. Otherwise the right value keeps its given schema.
        Schema aletrnativeSchema1 = record1.getAlternativeSchema();

        Object alternative1 = record1.getAlternativeValue();

        if (record2 instanceof MavroChoice) {
            Schema aletrnativeSchema2 = ((MavroChoice) record2).getAlternativeSchema();

            Object alternative2 = ((MavroChoice) record2).getAlternativeValue();
            return areEqual(alternative1, MavroSchemaUtils.getMqlSchema(aletrnativeSchema1, getContext()), alternative2,
                    MavroSchemaUtils.getMqlSchema(aletrnativeSchema2, getContext()));
        } else {
            return areEqual(alternative1, MavroSchemaUtils.getMqlSchema(aletrnativeSchema1, getContext()), record2, schema2);
        }
    }

    /**
     * Both values are wrapped as ExprValues and compared with isEqualTo. Values the expression
     * layer cannot compare, which raise ExprValueException, count as unequal.
     */
    protected boolean arePrimitivesEqual(Object value1, Object value2) {
        ExprValue v1 = getContext().getExprLangContext().getExprValueFactory().create(value1);
        ExprValue v2 = getContext().getExprLangContext().getExprValueFactory().create(value2);
        try {
            return v1.isEqualTo(v2);
        } catch (ExprValueException e) {
            return false;
        }
    }

    @Override
    public Object setArrayItem(Object array, int index, Object item, boolean createNewArray) {
        if (!isArray(array)) {
            throw new UnsupportedOperationException();
        }
        if (array instanceof MavroChoice) {
            return setArrayItem(((MavroChoice) array).getAlternativeValue(), index, item, createNewArray);
        }

        MavroArray<Object> src = (MavroArray<Object>) array;
        MavroArray<Object> dest;
        if (createNewArray) {
            dest = new MavroArray<>(src.getSchema());
            dest.addAll(src);
        } else {
            dest = src;
        }

        // The size is read from src, which equals dest's size at this point in both branches. An
        // index beyond the end is padded with nulls first. For example, size 2 and index 4 add
        // nulls at 2 and 3, then the item at 4. An index inside the array replaces that element,
        // and an index equal to the size appends.
        int size = src.size();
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
        if (!isMap(map)) {
            throw new UnsupportedOperationException();
        }
        if (map instanceof MavroChoice) {
            return setMapEntry(((MavroChoice) map).getAlternativeValue(), key, value, createNewMap);
        }

        MavroMap src = (MavroMap) map;
        MavroMap dest;
        if (createNewMap) {
            dest = new MavroMap(src.getSchema());
            dest.putAll(src);
        } else {
            dest = src;
        }

        dest.put(key, value);

        return dest;
    }
}
