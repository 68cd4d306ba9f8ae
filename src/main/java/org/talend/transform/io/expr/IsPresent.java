/*
 * Expression function isPresent(arg) that passes its single argument straight to
 * ExprValueUtils.hasValue. Unlike the hasValue subclass, it does not map blank strings to empty
 * ones first.
 */
package org.talend.transform.io.expr;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * isPresent(arg) tells whether the argument has a value.
 */
public class IsPresent extends AbstractExprLangFunction
{
    public static final String NAME = "isPresent";

    public IsPresent()
    {
        super(NAME, RESULT_BOOLEAN_CLASS, 1, new String[] { "any" });
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException
    {
        checkNbrOfArguments(parms, 1);
        return ExprValueUtils.hasValue(parms[0]);
    }
}
