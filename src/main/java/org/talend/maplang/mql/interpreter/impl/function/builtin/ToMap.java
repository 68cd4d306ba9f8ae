/*
 * Implements the query-language function that turns one record into a map, held as an array
 * flagged as map entries whose items are key/value entry records. The schema side
 * (getResultSchema, buildMapSchema, buildMapValueSchema) derives that array schema from the
 * record's fields, folding all field schemas into one value schema. At evaluation time the
 * function asks for the extended call path: extendedCall evaluates the argument node itself and
 * hands the record to buildMap, which walks the record's runtime schema and adds one entry per
 * usable field. The plain call entry point only throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.datum.ErrorDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class ToMap extends AbstractDsqlFunction {

    public static final String NAME = "toMap";

    public ToMap() {
        super(NAME, 1, "record");
    }


    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // With no argument the result is a map over an empty record, whose value schema becomes
        // NULL_SCHEMA through buildMapValueSchema.
        if (argSchemas.length == 0) { // empty map
            return buildMapSchema(new RecordMqlSchema());
        }

        // The argument schema goes through unref before the record check; any non-record schema
        // ends in the unsupported-argument exception below.
        MqlSchema argSchema = unref(argSchemas[0]);
        if (MqlSchemaUtils.isRecord(argSchema)) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) argSchema;
            return buildMapSchema(recordSchema);
        }

        throw new QueryLangFunctionException(Messages.getMessage("ToMapFunction.unsupportedArgument"));
    }


    /**
     * Shared by schema inference and both evaluation paths, so the declared result schema and the
     * built map value are derived the same way.
     */
    protected ArrayMqlSchema buildMapSchema(RecordMqlSchema recordSchema) {

        ArrayMqlSchema mapSchema = new ArrayMqlSchema();

        MqlSchema valueSchema = buildMapValueSchema(recordSchema);

        RecordMqlSchema mapEntrySchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);

        mapSchema.setItemSchema(mapEntrySchema);
        mapSchema.setMapEntries(true);
        return mapSchema;
    }

    /**
     * Folds field schemas left to right: the first field's schema is taken as is, and each later
     * one is merged in with convertToChoiceIfNeededAndAppend, so fields a:int and b:string yield
     * one combined schema used for every entry's value.
     */
    protected MqlSchema buildMapValueSchema(RecordMqlSchema recordSchema) {
        MqlSchema valueSchema = null;

        List<MqlSchemaField> fields = recordSchema.getFields();
        // A record with no fields has nothing to fold, so the value schema falls back to
        // NULL_SCHEMA instead of staying null.
        if (fields.isEmpty()) {
            return MqlSchemaConstants.NULL_SCHEMA;
        }
        for (MqlSchemaField field : fields) {
            MqlSchema fieldSchema = field.getSchema();
            if (valueSchema == null) {
                valueSchema = fieldSchema;
            } else {
                valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, fieldSchema);
            }
        }

        return valueSchema;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // Returning true selects extendedCall, which receives the unevaluated argument nodes; call
        // rejects direct invocation.
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor,
            ELNode... argNodes) {
        // Zero arguments build an empty map value from the same schema that getResultSchema
        // returns for this case.
        if (argNodes.length == 0) { // empty map
            ArrayMqlSchema mapSchema = buildMapSchema(new RecordMqlSchema());
            MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();

            MqlDatumBuilder.ArrayMapDatumBuilder mapDatumBuilder = datumBuilder.getMapDatumBuilder(mapSchema, context);
            return mapDatumBuilder.build().getValue();
        }

        // eval the first arg to the toMap function
        ELNode argNode = argNodes[0];
        ExprValue exprValue = argNode.accept(evalVisitor);
        // A result that is not an MqlExprValue, is missing, or is not a record makes the function
        // return null rather than raise an error.
        if (exprValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) exprValue;
            if (!mqlExprValue.isMissing() && mqlExprValue.isRecord()) {
                Object record = mqlExprValue.getValue();
                return buildMap(context, record);
            }
        }
        return null;
    }

    protected Object buildMap(MqlInterpreterContext context, Object record) {
        // The schema comes from the runtime value, not the declared argument schema; if it is not
        // a record schema, null is returned.
        MqlSchema schema = context.getMqlSchemaForValue(record);
        if (schema instanceof RecordMqlSchema) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) schema;
            ArrayMqlSchema mapSchema = buildMapSchema(recordSchema);
            RecordMqlSchema mapEntrySchema = (RecordMqlSchema) mapSchema.getItemSchema();
            // One value schema serves every entry, matching the folded schema in the map's
            // declared item schema.
            MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapEntrySchema);

            DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
            MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();

            MqlDatumBuilder.ArrayMapDatumBuilder mapDatumBuilder = datumBuilder.getMapDatumBuilder(mapSchema, context);
            for (MqlSchemaField field : recordSchema.getFields()) {
                String fieldName = field.getName();
                Object fieldValue = null;
                try {
                    // A field name the adapter cannot resolve is treated as missing, so the check
                    // below skips that entry instead of failing the whole map.
                    fieldValue = datumAdapter.getRecordFieldValue(record, fieldName, null);
                } catch (MqlUnknownPathException e) {
                    fieldValue = MissingDatum.VALUE;
                }
                // Entries are built only for present, non-error values; a record {a:1,
                // b:<missing>} yields a single entry with key "a".
                if (!MissingDatum.isMissingValue(fieldValue) && !ErrorDatum.isErrorValue(fieldValue)) {
                    // we ignore missing fields and errors


                    MqlDatumBuilder.RecordDatumBuilder mapEntryBuilder = datumBuilder.getRecordDatumBuilder(mapEntrySchema, context);

                    // The key is the field name as a string datum, built on a copy of the shared
                    // STRING_SCHEMA constant.
                    MqlDatum keyDatum = datumBuilder.newSingleDatum(fieldName, MqlSchemaConstants.STRING_SCHEMA.copy(),
                            context);
                    mapEntryBuilder.addField("key", keyDatum, new MqlSchemaField("key"));

                    MqlDatum valueDatum = datumBuilder.newSingleDatum(fieldValue, valueSchema, context);
                    mapEntryBuilder.addField("value", valueDatum, new MqlSchemaField("value"));

                    MqlDatum mapEntryDatum = mapEntryBuilder.build();
                    mapDatumBuilder.addItem(mapEntryDatum);
                }
            }
            // Returns the built map's underlying value, the same form as the empty-map branch of
            // extendedCall.
            return mapDatumBuilder.build().getValue();
        }
        return null;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Evaluation goes only through extendedCall, so a direct call always throws with this
        // function's name in the message.
        throw new ExprLangFunctionException(
                Messages.getMessage("ExprLangFunction.unsupportedDirectCall", this.getName()));
    }
}
