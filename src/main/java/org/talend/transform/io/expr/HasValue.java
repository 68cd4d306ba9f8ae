package org.talend.transform.io.expr;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * hasValue(arg) tells whether the argument has a value; blank strings count as empty strings.
 */
public class HasValue extends org.talend.maplang.el.interpreter.impl.function.builtin.HasValue
{
    @Override
    public Object call(Object... parms) throws ExprLangFunctionException
    {
        checkNbrOfArguments(parms, 1);
        final Object parm = parms[0];
        // blank strings are evaluated as empty strings
        if (parm instanceof String && ((String) parm).trim().isEmpty()) {
            return ExprValueUtils.hasValue("");
        } else {
            return ExprValueUtils.hasValue(parm);
        }
    }

}
