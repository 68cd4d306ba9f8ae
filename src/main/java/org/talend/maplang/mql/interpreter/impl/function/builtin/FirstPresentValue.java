/*
 * Implements firstPresentValue, a variadic function that evaluates its argument nodes left to
 * right and returns the first result that MqlUtils.hasValue accepts. An argument whose evaluation
 * throws a missing-value or unknown-path exception is skipped rather than failing the query. When
 * no argument qualifies, the missing marker is returned. Because any argument may supply the
 * result, the result schema folds all argument schemas together. Only extendedCall is usable, and
 * the plain call throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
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

public class FirstPresentValue extends AbstractDsqlFunction {

    public static final String NAME = "firstPresentValue";

    public FirstPresentValue() {
        // The declared count of one is a minimum; getArgumentsTypes expands the signature to as
        // many "any" arguments as are given.
        super(NAME, RESULT_ANY_CLASS, 1, "any");
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        MqlSchema valueSchema = null;
        // Without argument schemas no type can be derived, so the unknown schema is returned.
        if (argSchemas.length < 1) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        // Merge all argument schemas into a choice schema where needed
        for (MqlSchema argSchema : argSchemas) {
            // The first schema seeds the result, and each later one is appended pairwise, so with
            // three schemas the result is ((s1 + s2) + s3).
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
        // Zero arguments are rejected with the minimal-count message; otherwise one "any" type is
        // returned per argument.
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
        // Returning true makes the interpreter pass unevaluated nodes, which lets extendedCall
        // evaluate lazily and catch failures per argument.
        return true;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Only extendedCall is supported for this function.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkMinimalNbrOfArguments(argNodes, 1);
        Object value = null;
        // Evaluation stops at the first present value. If the first argument has an unknown path
        // and the second has a value, the first exception is swallowed, the second value is
        // returned and the third is never evaluated. Other exception types propagate.
        for (ELNode argNode : argNodes) {
            try {
                value = argNode.accept(evalVisitor).getValue();
            } catch (MissingValueException e) {
                // Ignore
                continue;
            } catch (MqlUnknownPathException e) {
                // Ignore
                continue;
            }
            if (MqlUtils.hasValue(value)) {
                return value;
            }
        }
        // The missing marker is returned, not null, when no argument had a value.
        return MissingDatum.VALUE;
    }

}
