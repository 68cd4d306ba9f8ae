/*
 * Expression function getElemProp(path, key) that looks up a property of an element by path in a
 * map shared with the interpreter that registers it. It returns the stored value, or null when the
 * path or key is absent.
 */
package org.talend.transform.io.expr;

import java.util.Map;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * This represents a function used to retrieve element properties.
 */
public class GetElemProp extends AbstractExprLangFunction
{
    private final Map<String, Map<String, Object>> _elemProperties;

    public static final String NAME = "getElemProp";

    /**
     * The map is kept by reference, so properties set after registration are visible to later
     * calls.
     */
    protected GetElemProp(Map<String, Map<String, Object>> elemProperties)
    {
        super(NAME, RESULT_STRING_CLASS, 2, DselArgType.STRING_ARRAY_2);
        this._elemProperties = elemProperties;
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException
    {
        // Both arguments are cast to String, so any other argument type fails here with a cast
        // error.
        checkNbrOfArguments(parms, 2);
        final String path = (String) parms[0];
        final String propertyKey = (String) parms[1];
        return getElemProperty(path, propertyKey);
    }

    public Object getElemProperty(String path, String propertyKey)
    {
        final Map<String, Object> pties = _elemProperties.get(path);
        if (pties != null) {
            return pties.get(propertyKey);
        }
        return null;
    }

}
