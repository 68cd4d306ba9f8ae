package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;

/**
 * Creates expression values, including values of the datum model.
 */
public interface MqlExprValueFactory extends ExprValueFactory {

    /**
     * Wraps a value, the datum adapter telling records, arrays and maps apart.
     */
    MqlExprValue create(Object value, DatumAdapter datumAdapter);

    /**
     * @return the missing value
     */
    MqlExprValue createMissing();
}
