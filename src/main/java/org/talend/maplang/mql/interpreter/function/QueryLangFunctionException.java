/*
 * Error of a query language function; as an ExprLangFunctionException, when thrown from
 * extendedCall it is rethrown as a FunctionCallException with the call's source range.
 */
package org.talend.maplang.mql.interpreter.function;

import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class QueryLangFunctionException extends ExprLangFunctionException {

    private static final long serialVersionUID = 1L;

    public QueryLangFunctionException(String message) {
        super(message);
    }

    public QueryLangFunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
