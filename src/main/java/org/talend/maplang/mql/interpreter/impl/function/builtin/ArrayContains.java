package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * arrayContains(array, value) returns true when some item equals the value under the datum
 * adapter's comparison and false otherwise. It never returns null.
 */
public class ArrayContains extends AbstractArrayFunction {

    public static final String NAME = "arrayContains";

    public ArrayContains() {
        super(NAME, RESULT_BOOLEAN_CLASS, 2, "array", "any");
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        // get the value
        ELNode argNode = argNodes[1];
        Object value = argNode.accept(evalVisitor).getValue();
        // get the list of items and return false if null
        List<?> itemsList;
        try {
            itemsList = getArrayAsList(context, evalVisitor, argNodes[0], false);
        } catch (DSLException e) {
            // An array argument that cannot be read as a list counts as containing nothing.
            return false;
        }
        if (itemsList == null || itemsList.isEmpty()) {
            return false;
        }
        try {
            // a null value is searched as null, a missing value returns false
            if (MissingDatum.isMissingValue(value) || Objects.isNull(value)) {
                // A null value is matched against null items by reference, without the datum
                // adapter. A missing value always gives false.
                if (Objects.isNull(value)) {
                    return itemsList.stream().anyMatch(item -> (item == null));
                }
                else {
                    return false;
                }
            }
            else {
                // get the datum adapter for comparison
                DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
                // get the value MQL schema
                MqlSchema valueMqlSchema = (argNode instanceof ELNodeWithMqlSchema)
                        ? ((ELNodeWithMqlSchema) argNode).getMqlSchema() : context.getMqlSchemaForValue(value);
                // get the list MQL schema
                MqlSchema arrayMqlSchema = (argNodes[0] instanceof ELNodeWithMqlSchema)
                        ? ((ELNodeWithMqlSchema) argNodes[0]).getMqlSchema()
                        : context.getMqlSchemaForValue(argNodes[0].accept(evalVisitor).getValue());
                // the array schema is a list schema
                MqlSchema itemMqlSchema = arrayMqlSchema.getItemSchema();
                // we should now compare with all elements of the list with the datum adapter
                return itemsList.stream()
                        .anyMatch(item -> datumAdapter.areEqual(item, itemMqlSchema, value, valueMqlSchema));
            }
        } catch (MissingValueException | MqlUnknownPathException e) {
            // A missing value or an unknown path met during the comparison gives false rather than
            // an error.
            return false;
        }
    }

}
