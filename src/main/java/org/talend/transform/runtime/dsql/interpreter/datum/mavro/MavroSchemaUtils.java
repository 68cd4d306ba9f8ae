package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.List;
import java.util.Objects;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.impl.schema.AbstractMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

/**
 * Conversions between the Avro schemas of the Mavro values and the MQL schemas of a context. Both
 * directions go through the schema cache of the context, so that a schema converted once gives the
 * same schema again.
 */
public class MavroSchemaUtils {

    private MavroSchemaUtils() {
    }

    /**
     * @return the Avro schema the MQL schema keeps, else the one registered in the context, else one
     *         built with the schema builder of the context (null for a null MQL schema)
     */
    public static Schema getSchema(MqlSchema mqlSchema, MavroMqlInterpreterContext context) {
        if (mqlSchema == null) {
            return null;
        }
        // A schema that already carries its Avro form is returned without consulting the context.
        Schema schema = mqlSchema.getSchema(Schema.class);
        if (schema == null) {
            schema = context.getSchema(mqlSchema);
        }
        if (schema == null) {
            // Last resort, used only when neither the MQL schema nor the context gives an Avro
            // schema.
            schema = new CustomSchemaBuilder<Schema>(context, context.getSchemaConfig().getSchemaBuilder(), context)
                    .buildSchema(mqlSchema);
        }
        return schema;
    }

    /**
     * @return the MQL schema registered in the context for the Avro schema, else one built and
     *         registered (primitive schemas are built each time)
     */
    public static MqlSchema getMqlSchema(Schema schema, MavroMqlInterpreterContext context) {
        MqlSchema mqlSchema = context.getMqlSchema(schema);
        if (mqlSchema == null) {
            mqlSchema = new MqlSchemaBuilder<Schema>(context, context.getSchemaConfig().getSchemaContentProvider(), context)
                    .buildMqlSchema(schema);
            if (!mqlSchema.getSchemaType().isPrimitive()) {
                context.register(schema, mqlSchema);
            }
        }
        return mqlSchema;
    }

    /**
     * Finds the alternative of a choice that a value of the given schema belongs to: the alternative
     * that is this very schema, else the one of the same type and name, else the only one of the
     * same type.
     *
     * @return the index of the alternative, or -1 when none matches
     */
    public static int getAlternativeIndex(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema) {
        if (valueMqlSchema == null) {
            return -1;
        }
        // Refs are resolved on both sides, so a ref matches the schema it points to.
        MqlSchema valueSchema = MqlSchemaUtils.unref(valueMqlSchema);
        List<MqlSchemaAlternative> alternatives = choiceMqlSchema.getAlternatives();
        for (int i = 0; i < alternatives.size(); i++) {
            // Identity, not equals: this first pass looks only for the very same schema object.
            if (MqlSchemaUtils.unref(alternatives.get(i).getSchema()) == valueSchema) {
                return i;
            }
        }
        int sameTypeIndex = -1;
        int nbrOfSameType = 0;
        for (int i = 0; i < alternatives.size(); i++) {
            MqlSchema altSchema = MqlSchemaUtils.unref(alternatives.get(i).getSchema());
            if (altSchema.getSchemaType() == valueSchema.getSchemaType()) {
                // A type and name match wins at once. For example, record alternatives A and B
                // with a record value named B give B's index.
                if (Objects.equals(getName(altSchema), getName(valueSchema))) {
                    return i;
                }
                sameTypeIndex = i;
                nbrOfSameType++;
            }
        }
        // Several same-typed alternatives without a name match are ambiguous and give -1. A single
        // one is taken even if its name differs: alternatives [string, record A] with a value of
        // record B give 1.
        return nbrOfSameType == 1 ? sameTypeIndex : -1;
    }

    private static String getName(MqlSchema mqlSchema) {
        // Schemas outside AbstractMqlSchema get a null name, so two such schemas of one type match
        // by name.
        return mqlSchema instanceof AbstractMqlSchema ? ((AbstractMqlSchema) mqlSchema).getName() : null;
    }
}
