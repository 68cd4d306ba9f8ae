/*
 * Implements lastPresentValue, which evaluates every argument in order and returns the last value
 * that passes MqlUtils.hasValue, or MissingDatum.VALUE when none does. The result schema folds all
 * argument schemas together so the static type covers whichever argument wins at run time.
 * Evaluation must go through extendedCall, where missing-value and unknown-path exceptions from
 * single arguments are caught; the plain call path throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class LastPresentValue extends AbstractDsqlFunction {

    public static final String NAME = "lastPresentValue";

    public LastPresentValue() {
        super(NAME, RESULT_ANY_CLASS, 1, new String[] { "any" });
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // Accumulator for the merged schema; it stays null until the first argument schema is
        // seen.
        MqlSchema valueSchema = null;
        // With no argument schemas the unknown schema is returned rather than null.
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.getUnknownSchema();
        }

        // Starts from the first schema and appends each later one through
        // convertToChoiceIfNeededAndAppend; with a single argument its schema is returned
        // unchanged.
        for (MqlSchema argSchema : argSchemas) {
            if (valueSchema == null) {
                valueSchema = argSchema;
            } else {
                valueSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(valueSchema, argSchema);
            }
        }
        return valueSchema;
    }

    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // At least one argument is required, and every position accepts any type.
        if (nbrOfArgs < 1) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
        }
        return DselArgType.getAnyInArray(nbrOfArgs);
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
    public Object call(Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkMinimalNbrOfArguments(argNodes, 1);

        Object value = null;
        Object lastValue = null;
        // Every argument is evaluated even after a value has been found, because a later present
        // value replaces an earlier one; e.g. with arguments a, b, c where only a and b have
        // values, b is returned.
        for (ELNode argNode : argNodes) {
            try {
                value = argNode.accept(evalVisitor).getValue();
                if (MqlUtils.hasValue(value)) {
                    lastValue = value;
                }
            } catch (MissingValueException | MqlUnknownPathException ignored) {
            }
        }
        // lastValue is only assigned values that passed hasValue, so null here means no argument
        // qualified and the missing marker is returned.
        return lastValue != null ? lastValue : MissingDatum.VALUE;
    }
}
