/*
 * An expression function that returns a stored property, such as an offset, for an element path.
 * It reads the property map shared with the interpreter and returns null when either the path or
 * the key is absent.
 */
package org.talend.transform.io.expr;

import java.util.Map;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class GetElemProp extends AbstractExprLangFunction {

    private final Map<String, Map<String, Object>> _elemProperties;

    public static final String NAME = "getElemProp";

    protected GetElemProp(Map<String, Map<String, Object>> elemProperties) {
        super(NAME, RESULT_STRING_CLASS, 3, DselArgType.STRING_ARRAY_3);
        _elemProperties = elemProperties;
    }

    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        // The first argument is the path in converted form and the second is the property key; a
        // non-string argument fails the cast with ClassCastException.
        String path = (String) parms[0];
        String propertyKey = (String) parms[1];
        return getElemProperty(path, propertyKey);
    }

    public Object getElemProperty(String path, String propertyKey) {
        // The lookup is made on the live shared map, so properties set after construction are
        // found.
        Map<String, Object> pties = _elemProperties.get(path);
        if (pties != null) {
            return pties.get(propertyKey);
        }
        return null;
    }


}
