package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprValue;

/**
 * An expression value that may also hold a value of the MQL datum model (record, array, map) or the
 * missing value marker.
 */
public interface MqlExprValue extends ExprValue {

    /**
     * @return true when the value is a missing value
     */
    static boolean isMissing(ExprValue exprValue) {
        // False for any ExprValue that is not an MqlExprValue, so plain scalar values are never
        // missing.
        return exprValue instanceof MqlExprValue && ((MqlExprValue) exprValue).isMissing();
    }

    boolean isRecord();

    boolean isArray();

    boolean isMap();

    boolean isMissing();

    /**
     * @return true when the value is a value of the datum model rather than a scalar
     */
    boolean isMqlValue();

    Object getMqlValue();
}
