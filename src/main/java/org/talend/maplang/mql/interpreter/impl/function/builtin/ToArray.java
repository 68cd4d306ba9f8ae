/*
 * Builds an array from any number of argument expressions. Each expression is evaluated in order,
 * and a result that is a missing value is left out. The array's schema is derived from the
 * argument nodes through MqlSchemaUtils. With no arguments, the array gets an unknown item schema.
 * getResultSchema applies the same rule to schemas alone. getArgumentsTypes supplies "any" types
 * sized to the actual argument count, and direct calls throw.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * <code>toArray</code> function.
 *
 */
public class ToArray extends AbstractDsqlFunction {

    public static final String NAME = "toArray";

    /**
     * Constructor.
     */
    public ToArray() {
        // Registered with a single "any" type; getArgumentsTypes below adapts the types to however
        // many arguments are given.
        super(NAME, 0, new String[]{"any"});
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // With no arguments, e.g. toArray(), the result is an array of unknown item type.
        if (argSchemas.length == 0) {
            return MqlSchemaUtils.buildArrayMqlSchema(MqlSchemaConstants.getUnknownSchema());
        }
        // Otherwise the item schema is derived from all argument schemas together.
        return MqlSchemaUtils.buildArrayMqlSchema(argSchemas);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        ArrayMqlSchema arraySchema = null;
        // Mirrors getResultSchema: no argument nodes gives an unknown item schema, and the loop
        // below adds nothing, so the result is an empty array.
        if (argNodes.length == 0) {
            arraySchema = new ArrayMqlSchema();
            arraySchema.setItemSchema(MqlSchemaConstants.getUnknownSchema());
        } else {
            arraySchema = MqlSchemaUtils.buildArraySchemaFromELNodes(argNodes);
        }
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = datumBuilder.getArrayDatumBuilder(arraySchema, context);
        // Each argument is evaluated and added in order. A MissingValueException thrown during
        // evaluation is not caught here and propagates to the caller.
        for (ELNode argNode : argNodes) {

            // argument node MqlDatum Schema
            MqlSchema argSchema = argNode instanceof ELNodeWithMqlSchema ? ((ELNodeWithMqlSchema) argNode).getMqlSchema() : null;
            // evaluate argument and ignore missing values
            ExprValue exprValue = argNode.accept(evalVisitor);
            // Only values recognised as missing are skipped, so the array can be shorter than the
            // argument list; toArray(1, m, 2) with m evaluating to a missing value gives [1, 2].
            if (!MissingDatum.isMissingValue(exprValue.getValue())) {
                // The item keeps the argument node's own schema when the node carries one, and
                // otherwise gets a null schema.
                MqlDatum itemDatum = datumBuilder.newSingleDatum(exprValue.getValue(), argSchema, context);
                arrayBuilder.addItem(itemDatum);
            }
        }
        // Returns the raw value of the built array datum.
        return arrayBuilder.build().getValue();
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName()));
    }

    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // Zero arguments still reports a single "any" type; otherwise DselArgType.getAnyInArray
        // supplies the types for the given count.
        if (nbrOfArgs == 0) {
            return new String[]{"any"};
        }
        return DselArgType.getAnyInArray(nbrOfArgs);
    }
}
