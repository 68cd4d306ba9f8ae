/*
 * Base class for datum adapters, sharing logic that does not depend on the concrete record, array
 * or map representation. Subclasses supply how a map becomes a list of entries, how a map-entries
 * schema is built when no Avro schema is attached, and the positional record-field and array-item
 * access. getMapEntries combines these pieces with the context's datum builder to produce an array
 * value. getValue walks a datum along a sequence of fast indexes, one container level per index.
 * Schema-support checks and error helpers round it out.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.List;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractDatumAdapter implements DatumAdapter {

    private MqlInterpreterContext context;

    protected AbstractDatumAdapter(MqlInterpreterContext context) {
        this.context = context;
    }

    protected MqlInterpreterContext getContext() {
        return context;
    }

    /**
     * Accepts primitives, enums, and choices whose alternatives are all accepted in turn; records,
     * arrays and maps are rejected.
     */
    protected boolean isSupportedSchema(MqlSchema mqlSchema) {
        MqlSchema.SchemaType schemaType = mqlSchema.getSchemaType();
        return schemaType.isPrimitive() || schemaType.isEnum() || (schemaType.isChoice()
                && isSupportedChoiceMqlSchema((ChoiceMqlSchema) mqlSchema));
    }

    protected boolean isSupportedChoiceMqlSchema(ChoiceMqlSchema choiceMqlSchema) {
        // A choice with no alternatives passes, since no alternative fails.
        for (MqlSchema altSchema : choiceMqlSchema.getChoiceTypes()) {
            if (!isSupportedSchema(altSchema)) {
                return false;
            }
        }
        return true;
    }

    protected abstract List<?> getMapEntriesAsList(Object map) throws MqlDatumException;

    protected void finalizeMapEntriesSchema(ArrayMqlSchema mapEntriesSchema) {
        // A custom schema is built only when no Avro Schema is attached to the entries schema.
        Schema schema = mapEntriesSchema.getSchema(Schema.class);
        if (schema == null) {
            buildMapEntriesCustomSchema(mapEntriesSchema);
        }
    }

    protected abstract void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema);

    @Override
    public Object getMapEntries(Object map, ArrayMqlSchema mapEntriesSchema) {
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        // The schema is finalized before the array builder is requested, because the builder and
        // each item datum are created from it.
        List<?> mapEntries = getMapEntriesAsList(map);
        finalizeMapEntriesSchema(mapEntriesSchema);

        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = datumBuilder.getArrayDatumBuilder(mapEntriesSchema,
                context);
        for (Object mapEntry : mapEntries) {
            MqlDatum item = datumBuilder.newSingleDatum(mapEntry, mapEntriesSchema.getItemSchema(), context);
            arrayDatumBuilder.addItem(item);
        }

        // Returns the built array's underlying value, not the datum wrapper.
        return arrayDatumBuilder.build().getValue();
    }

    protected ExprValue newExprValue(Object value) {
        return context.getMqlExprValueFactory().create(value);
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName) throws MqlDatumException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue(Object datum, FastIndexes fastIndexes) {
        if (datum == null) {
            // A null datum means the path has nothing to read, and this is reported as missing
            // rather than walked.
            return MissingDatum.VALUE;
        }

        return getValue(datum, 0, fastIndexes);
    }

    protected Object getValue(Object datum, int index, FastIndexes fastIndexes) {
        // Recurses one level per index. With indexes [2, 0], level 0 reads position 2; if that is
        // a container, level 1 reads position 0 inside it.
        int fastIndex = fastIndexes.getIndex(index);
        Object value = getValue(datum, fastIndex);
        // At the last index the value is returned whether or not it is a container.
        if (isContainer(value)) {
            if (index < fastIndexes.getSize() - 1) {
                value = getValue(value, index + 1, fastIndexes);
            }
        } else if (index < fastIndexes.getSize() - 1) {
            // A scalar reached while indexes remain means the path goes deeper than the data, e.g.
            // [2, 0] where position 2 holds a string.
            return FastPath.ERROR;
        }
        return value;
    }

    protected boolean isContainer(Object value) {
        return isRecord(value) || isArray(value) || isMap(value);
    }

    protected Object getValue(Object datum, int fastIndex) {
        if (isRecord(datum)) {
            return getRecordFieldValue(datum, fastIndex);
        } else if (isArray(datum)) {
            return getArrayItem(datum, fastIndex);
        } else if (isMap(datum)) {
            // Map entries have no positional order here, so addressing a map by index yields the
            // error marker.
            return FastPath.ERROR;

        } else {
            // A scalar is returned unchanged, so an index applied to it is ignored.
            return datum;
        }
    }

    protected boolean invalidFastIndex(int index, int size) {
        // True outside [0, size), e.g. with size 3 the indexes -1 and 3 are invalid.
        return index < 0 || index >= size;
    }

    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        // Subclasses whose records are reached through getValue must override this; otherwise the
        // walk fails here.
        throw new MqlDatumException("Must be implemented in subclass");
    }

    protected Object getArrayItem(Object array, int itemIndex) {
        throw new MqlDatumException("Must be implemented in subclass");
    }

    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        // The expand flag is passed straight to MqlSchemaUtils.unref; the one-argument form uses
        // false.
        return MqlSchemaUtils.unref(schema, expand);
    }

    protected void checkUnsupportedMqlExprValueType(MqlExprValue mqlExprValue) {
        ExprValueType valueType = mqlExprValue.getType();
        // A value passes if it has a scalar type or is an array, record or map; otherwise the
        // error names the Java class of the underlying value.
        if (valueType == null && !mqlExprValue.isArray() && !mqlExprValue.isRecord() && !mqlExprValue.isMap()) {
            throw new MqlDatumException(Messages.getMessage("MqlSchema.unsupportedValueType", mqlExprValue.getValue().getClass().getName()));
        }
    }

    protected void throwCannotAdaptValue(ExprValue exprValue, ChoiceMqlSchema choiceMqlSchema) {
        String value = exprValue.toString();
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        // Lists the schema type of each alternative, separated by ", ", for the message; this
        // method always throws.
        for (MqlSchemaAlternative alternative : choiceMqlSchema.getAlternatives()) {
            if (!first) {
                buf.append(", ");
            }
            buf.append(alternative.getSchema().getSchemaType());
            first = false;
        }

        throw new MqlDatumException(Messages.getMessage("MqlSchema.cannotAdaptValue", value, buf.toString()));
    }
}
