/*
 * Implements constantIfBlank. It returns the first argument's value unless that value is missing
 * or blank, in which case the second argument is evaluated and returned instead. Only the extended
 * call path works; the plain call always throws. The result schema is the value's schema when the
 * constant cannot change it, and otherwise a choice between the two schemas.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.ConstantIfBlank;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ConstantIfBlankQLFunc extends AbstractDsqlFunction {

    public static final String NAME = "constantIfBlank";

    private static final String[] ARGS_TYPES = DselArgType.ANY_ARRAY_2;

    public ConstantIfBlankQLFunc() {
        super(NAME, RESULT_ANY_CLASS, 2, ARGS_TYPES);
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        checkNbrOfArguments(argSchemas, 2);
        MqlSchema valueSchema = argSchemas[0];
        MqlSchema constSchema = argSchemas[1];

        // if we do not want to change the value we can just keep the schema
        if (constSchema.getSchemaType() == MqlSchema.SchemaType.NULL) {
            // For example, an INTEGER value with a NULL-typed constant keeps the INTEGER schema.
            return valueSchema;
        }
        // if the same schema -> we can keep it
        if (valueSchema.equals(constSchema)) {
            return valueSchema;
        }
        // we may replace the value by the constant, use choice schema
        ChoiceMqlSchema choiceMqlSchema = new ChoiceMqlSchema();
        choiceMqlSchema.addSchema(valueSchema);
        choiceMqlSchema.addSchema(constSchema);
        return choiceMqlSchema;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Arguments need lazy, node-level evaluation, so only extendedCall is supported.
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // The extended call is always used, so the fallback argument is evaluated only when it is
        // needed.
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        ELNode argNode1 = argNodes[0];
        Object value;
        try {
            value = argNode1.accept(evalVisitor).getValue();
        } catch (MissingValueException e) {
            // A missing value is kept as the missing marker, and the check below then treats it as
            // blank.
            value = MissingDatum.VALUE;
        } catch (MqlUnknownPathException e) {
            // An unknown path becomes null, and ConstantIfBlank.isBlank then judges it like any
            // other value.
            value = null;
        }
        // the missing value is considered blank
        if (MissingDatum.isMissingValue(value) || ConstantIfBlank.isBlank(value)) {
            ELNode argNode2 = argNodes[1];
            // The constant is evaluated only in the blank case, and exceptions from it are not
            // caught here.
            value = argNode2.accept(evalVisitor).getValue();
        }
        return value;
    }

}
