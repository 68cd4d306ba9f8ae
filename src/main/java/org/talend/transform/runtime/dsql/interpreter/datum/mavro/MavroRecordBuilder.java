/*
 * Builds a Mavro record datum for the MQL interpreter from fields added one at a time. With a
 * complete record schema, the constructor creates the MavroRecord at once, and addField writes
 * each adapted value at its Avro field position. With a null schema, or one holding unknown parts,
 * the values are collected instead. build() then derives an MQL record schema from them, converts
 * it to Avro through MavroSchemaUtils and fills a new record. build wraps the record in a
 * SingleMqlDatum.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.transform.mavro.MavroRecord;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

/**
 * Builds a MavroRecord field by field. With a known record schema the record is created at once
 * and each field is put where the schema has it; otherwise the fields are kept and the record
 * schema is made from them when the record is built. Missing values leave their field unset.
 */
public class MavroRecordBuilder extends MavroBuilderBase implements MqlDatumBuilder.RecordDatumBuilder {

    /**
     * Shared by every builder for looking up Avro fields by name.
     */
    private static final AvroConfig AVRO_CONFIG = new AvroConfig();

    /**
     * After construction exactly one of mavroRecord and recordFields is set; in the deferred mode
     * build() fills this field later.
     */
    private MavroRecord mavroRecord;

    private List<RecordField> recordFields;

    public MavroRecordBuilder(RecordMqlSchema mqlSchema, MqlInterpreterContext context) {
        super(mqlSchema, context);
        // A schema with unknown parts cannot give a complete Avro schema yet, so the record is
        // built from the values later.
        if (mqlSchema == null || MqlSchemaUtils.hasUnknown(mqlSchema)) {
            recordFields = new ArrayList<>();
        } else {
            mavroRecord = new MavroRecord(getSchema());
        }
    }

    @Override
    public MqlDatumBuilder.RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {
        // A missing datum returns before any lookup, so an absent field never raises the
        // unknown-field error.
        if (MissingDatum.isMissingDatum(value)) {
            return this;
        }
        if (mavroRecord != null) {
            Schema.Field field = AvroSchemaUtils.getField(mavroRecord.getSchema(), name, AVRO_CONFIG);
            if (field == null) {
                // In the known-schema mode, a name the schema lacks is an error rather than being
                // dropped.
                throw new MqlDatumException(Messages.get("MavroDatumAdapter.unknownField", mavroRecord.getName(), name));
            }
            // The target schema is the declared field schema if one is given, else the record
            // schema's field schema, else null.
            Object adaptedValue = adaptFromMql(getFieldMqlSchema(name, mqlSchemaField), value);
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                mavroRecord.put(field.pos(), adaptedValue);
            }
        } else {
            // No target schema exists in this mode, so the value is adapted using its own MQL
            // schema.
            Object adaptedValue = adaptFromMql(value.getValue(), value.getMqlSchema());
            if (!MissingDatum.isMissingValue(adaptedValue)) {
                MqlSchema fieldMqlSchema = mqlSchemaField != null ? mqlSchemaField.getSchema() : value.getMqlSchema();
                // A field with no declared schema field is taken as optional.
                boolean optional = mqlSchemaField == null || mqlSchemaField.isOptional();
                recordFields.add(new RecordField(name, adaptedValue, fieldMqlSchema, optional));
            }
        }
        return this;
    }

    private MqlSchema getFieldMqlSchema(String name, MqlSchemaField mqlSchemaField) {
        if (mqlSchemaField != null) {
            return mqlSchemaField.getSchema();
        }
        // Reached only in the known-schema mode, where the constructor's schema was non-null; a
        // name not in it gives null.
        MqlSchemaField field = ((RecordMqlSchema) getMqlSchema()).getField(name);
        return field != null ? field.getSchema() : null;
    }

    @Override
    public MqlDatum build() {
        return build(null);
    }

    @Override
    public MqlDatum build(MqlDatum parent) {
        MqlSchema recordMqlSchema = getMqlSchema();
        if (mavroRecord == null) {
            // If every added field was missing, nothing was kept, and an empty record cannot be
            // created.
            if (recordFields.isEmpty()) {
                throw new MqlDatumException(
                        org.talend.maplang.mql.interpreter.Messages.getMessage("MqlDatum.cannotCreateEmptyRecord"));
            }
            RecordMqlSchema builtMqlSchema = new RecordMqlSchema(getContext());
            for (RecordField recordField : recordFields) {
                // An escaped name gets its unescaped form as the original name; a plain name gets
                // null.
                String originalName = DslEscapeUtils.isEscaped(recordField.name) ? DslEscapeUtils.unescape(recordField.name) : null;
                builtMqlSchema.addField(recordField.name, originalName, getFieldSchema(recordField), recordField.optional);
            }
            recordMqlSchema = builtMqlSchema;
            // The context must be a MavroMqlInterpreterContext for this cast.
            Schema schema = MavroSchemaUtils.getSchema(builtMqlSchema, (MavroMqlInterpreterContext) getContext());
            mavroRecord = new MavroRecord(schema);
            for (RecordField recordField : recordFields) {
                // Each name was added to builtMqlSchema above, so the lookup uses the same names
                // the schema was built from.
                Schema.Field field = AvroSchemaUtils.getField(schema, recordField.name, AVRO_CONFIG);
                mavroRecord.put(field.pos(), recordField.value);
            }
        }
        // build() passes a null parent, so its datum has no parent.
        return new SingleMqlDatum(getContext(), parent, mavroRecord, null, null, recordMqlSchema);
    }

    private MqlSchema getFieldSchema(RecordField recordField) {
        MqlSchema schema = recordField.mqlSchema;
        // A field schema that is absent or unknown is the schema of the value
        if (schema == null || MqlSchemaUtils.hasUnknown(schema)) {
            schema = getContext().getMqlSchemaForValue(recordField.value);
        }
        return schema;
    }

    /**
     * A field kept in the deferred mode: its name as given (possibly escaped), its adapted value,
     * its declared or value schema, and whether it is optional.
     */
    private static class RecordField {

        private final String name;

        private final Object value;

        private final MqlSchema mqlSchema;

        private final boolean optional;

        RecordField(String name, Object value, MqlSchema mqlSchema, boolean optional) {
            this.name = name;
            this.value = value;
            this.mqlSchema = mqlSchema;
            this.optional = optional;
        }
    }
}
