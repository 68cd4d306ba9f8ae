/*
 * Shared base of the Mavro datum builders, holding the interpreter context and the MQL schema
 * being built. It converts MQL datums into Mavro values through the context's DatumAdapter. When
 * the target schema is a choice and the converted value is not already a MavroChoice, it wraps the
 * value as one through MavroChoiceUtils. The Avro schema of the target is derived from the MQL
 * schema through MavroSchemaUtils. Both casts to MavroMqlInterpreterContext require the context to
 * be of that type.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public abstract class MavroBuilderBase {
    private final MqlInterpreterContext context;

    private final MqlSchema mqlSchema;

    public MavroBuilderBase(MqlSchema mqlSchema, MqlInterpreterContext context) {
        this.context = context;
        this.mqlSchema = mqlSchema;
    }

    public Object adaptFromMql(MqlSchema mqlSchema, MqlDatum value) {
        // Conversion uses the value's own schema, narrowed to a concrete alternative, rather than
        // the target schema.
        MqlSchema valueMqlSchema = getValueMqlSchema(value);
        Object adaptedValue = adaptFromMql(value.getValue(), valueMqlSchema);
        if (!MissingDatum.isMissingValue(adaptedValue)) {
            // Example: the target is a choice of string and int, and the value converts to a plain
            // string. The value is wrapped in a MavroChoice set to the string alternative. If
            // wrapAsChoice finds no matching alternative and returns null, the unwrapped value is
            // kept.
            if (mqlSchema instanceof ChoiceMqlSchema && !(adaptedValue instanceof MavroChoice)) {
                Object choiceAdaptedValue = wrapAsChoice((ChoiceMqlSchema) mqlSchema, valueMqlSchema, adaptedValue);
                adaptedValue = choiceAdaptedValue == null ? adaptedValue : choiceAdaptedValue;
            }
        }
        return adaptedValue;
    }

    private MqlSchema getValueMqlSchema(MqlDatum value) {
        // Resolve the alternative schema if any
        MqlSchema valueMqlSchema = value.getMqlSchema();
        if (valueMqlSchema instanceof ChoiceMqlSchema) {
            ChoiceMqlSchema valChoiceMqlSchema = (ChoiceMqlSchema) valueMqlSchema;
            // The adapter picks the alternative that fits the actual value. If that index has no
            // alternative, the choice schema itself is used.
            int altIndex = getDatumAdapter().resolveChoice(valChoiceMqlSchema, value.getValue());
            if (valChoiceMqlSchema.getAlternative(altIndex) != null) {
                valueMqlSchema = valChoiceMqlSchema.getAlternative(altIndex).getSchema();
            }
        }
        return valueMqlSchema;
    }

    public Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        return getDatumAdapter().adaptFromMql(value, mqlSchema);
    }

    public Object wrapAsChoice(ChoiceMqlSchema mqlSchema, MqlSchema valueSchema, Object value) {
        return MavroChoiceUtils.wrapAsChoice(mqlSchema, valueSchema, value, (MavroMqlInterpreterContext) context);
    }

    public DatumAdapter getDatumAdapter() {
        return context.getDatumConfig().getDatumAdapter();
    }

    public MqlInterpreterContext getContext() {
        return context;
    }

    public Schema getSchema() {
        // Derived on each call rather than stored.
        return MavroSchemaUtils.getSchema(mqlSchema, (MavroMqlInterpreterContext) context);
    }

    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    /**
     * Remove DSQL's escape from key names.
     *
     * @param fieldName key name to be unescaped
     * @return returns unescaped name
     */
    public static String dsqlUnescape(String fieldName) {
        // Only escaped names are changed; any other name is returned unchanged.
        return DslEscapeUtils.isEscaped(fieldName) ? DslEscapeUtils.unescape(fieldName) : fieldName;
    }
}
