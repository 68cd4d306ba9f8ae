/*
 * Registers isPresent as a one-argument expression function accepting any type and returning a
 * boolean. It uses ExprValueUtils.hasValue directly, so unlike the local HasValue a
 * whitespace-only string is not treated as the empty string.
 */
package org.talend.transform.io.expr;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class IsPresent extends AbstractExprLangFunction {

    public static final String NAME = "isPresent";

    public IsPresent() {
        super(NAME, RESULT_BOOLEAN_CLASS, 1, new String[] { "any" });
    }

    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 1);
        // consider this function as equivalent to "hasValue"
        return ExprValueUtils.hasValue(parms[0]);
    }
}
