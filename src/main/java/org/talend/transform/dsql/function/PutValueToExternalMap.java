package org.talend.transform.dsql.function;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Function that puts the value of a key to an external map. This map is implemented as a MQL context property.
 *  
 */
public class PutValueToExternalMap extends AbstractExprLangFunction implements QueryLangFunction {

    private static final String FUNCTION_NAME = "putValueToExternalMap";

    public PutValueToExternalMap() {
        // Takes a "string" key and a value of any type.
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 2, new String[] { "string", "any" });
    }

    /**
     * Returns a description of the function.
     * @return the description of the function.
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.putValueToExternalMap");
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Both arguments are evaluated, key first, before the map is fetched, so a missing map is
        // only reported after both have been evaluated.
        checkNbrOfArguments(argNodes, 2);
        Object key = argNodes[0].accept(evalVisitor).getValue();
        Object value = argNodes[1].accept(evalVisitor).getValue();
        // Returns the value that was previously mapped to the key, or null; a non-string key fails
        // the cast with ClassCastException.
        return GetValueFromExternalMap.getExternalMap(context).put((String) key, value);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // In order to use the visitor to evaluate arguments.
        return true;
    }

    @Override
    public MqlSchema getResultSchema(final MqlSchema... schemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }
}
