/*
 * Implements exists, a hidden unary boolean operator that evaluates its single argument node and
 * decides whether it holds any content. A missing or null value gives false. An array must have at
 * least one item and a map at least one entry. For a record, the datum adapter's hasFields
 * decides. A string must be non-empty, and any other value counts as present. Arrays, maps and
 * records are read through the datum adapter taken from the interpreter context.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class Exists extends AbstractArrayFunction implements CustomOpFunction {

    public static final String NAME = "exists";

    public Exists() {
        // One argument of type any with a boolean result, registered with the
        // AbstractArrayFunction base.
        super(NAME, RESULT_BOOLEAN_CLASS, 1, "any");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Kind getKind() {
        // Declared UNARY, so the custom operator takes one operand, and getOperator returns the
        // function name whatever position is asked.
        return Kind.UNARY;
    }

    @Override
    public String getOperator(int position) {
        return NAME;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // The result schema is boolean whatever the argument schemas are.
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        // The node is evaluated here, not received as a plain value, so that the MqlExprValue
        // wrapper and its array, map and record flags can be inspected.
        ExprValue inputValue = argNodes[0].accept(evalVisitor);
        Object value = inputValue.getValue();
        // This check runs before any type test, so a missing or null argument gives false without
        // touching the datum adapter.
        if (MissingDatum.isMissingValue(value) || value == null) {
            return false;
        }
        if (inputValue instanceof MqlExprValue) {
            MqlExprValue mqlExprValue = (MqlExprValue) inputValue;
            DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
            if (mqlExprValue.isArray()) {
                List<?> itemsList = null;
                try {
                    // If the adapter throws DSLException while listing the array, the value is
                    // treated as not existing rather than failing the query.
                    itemsList = datumAdapter.getArrayAsList(value);
                } catch (DSLException e) {
                    return false;
                }
                // An empty array gives false and a one-item array gives true, and a null list from
                // the adapter also gives false.
                return itemsList != null && !itemsList.isEmpty();
            } else if (mqlExprValue.isMap()) {
                Object mqlValue = mqlExprValue.getMqlValue();
                MqlSchema mapSchema = context.getMqlSchemaForValue(mqlValue);
                // The cast requires the context to return an ArrayMqlSchema for a map value.
                // Unlike in the array branch, a DSLException from the adapter calls below
                // propagates.
                ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) mapSchema);
                Object mapEntries = datumAdapter.getMapEntries(value, mapEntriesSchema);
                List<?> mapEntriesList = datumAdapter.getArrayAsList(mapEntries);
                return mapEntriesList != null && !mapEntriesList.isEmpty();
            } else if (mqlExprValue.isRecord()) {
                Object mqlValue = mqlExprValue.getMqlValue();
                // Record existence comes from the datum adapter's field check on the underlying
                // MQL value.
                return datumAdapter.hasFields(mqlValue);
            }
            // An empty string "" gives false and "a" gives true.
            if (inputValue.getType().equals(ExprValueType.STRING)) {
                String stringValue = (String) value;
                return stringValue != null && !stringValue.isEmpty();
            }
            // Null was already excluded above, so any other kind of value, such as a number,
            // yields true.
            return value != null;
        } else {
            return value != null;
        }
    }

}
