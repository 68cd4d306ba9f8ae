/*
 * Overrides the built-in hasValue so a string made only of whitespace is judged exactly like the
 * empty string; for example "  " and "\t" both give the result of hasValue(""), and any other
 * argument is passed through unchanged.
 */
package org.talend.transform.io.expr;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class HasValue extends org.talend.maplang.el.interpreter.impl.function.builtin.HasValue {

    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);

        Object parm = parms[0];
        // trim strips every character up to U+0020, which covers spaces, tabs and line breaks.
        if (parm instanceof String && ((String) parm).trim().isEmpty()) {
            return ExprValueUtils.hasValue("");
        }
        return ExprValueUtils.hasValue(parm);
    }
}
