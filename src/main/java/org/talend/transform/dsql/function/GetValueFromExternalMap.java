/*
 * Reads a value by key from a map held in the run's execution properties, which are reached
 * through the interpreter context's additional properties. extendedCall evaluates the single
 * argument and looks it up. The static getExternalMap locates the map and is shared with
 * putValueToExternalMap, so values written there are seen by later reads on the same execution
 * properties.
 */
package org.talend.transform.dsql.function;

import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Function that gets the value of a key from an external map. This map is implemented as a MQL context property.
 *  
 */
public class GetValueFromExternalMap extends AbstractExprLangFunction implements QueryLangFunction {

    private static final String FUNCTION_NAME = "getValueFromExternalMap";

    public GetValueFromExternalMap() {
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 1, new String[] { "string" });
    }

    /**
     * Returns a description of the function.
     * @return the description of the function.
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.getValueFromExternalMap");
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        // The key is the evaluated argument as is, not converted to a string; a key absent from
        // the map yields null.
        Object key = argNode.accept(evalVisitor).getValue();
        return getExternalMap(context).get(key);
    }

    /**
     * Return the map container which is stored in an additional property.
     * @param context the interpretation context.
     * @return the map container.
     */
    public static Map<String, Object> getExternalMap(MqlInterpreterContext context) {
        // An entry under this property key that is not a Map fails here with a ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> executionProperties = (Map<String, Object>) context.getAdditionalProperties()
                .getProperty("org.talend.transform.runtime.execution.properties");
        // When the run supplies no execution properties, this fails with a message naming the
        // missing property rather than a NullPointerException.
        if (executionProperties == null) {
            throw new ExprLangFunctionException(Messages.getMessage(
                    "TDMFunction.error.getValueFromExternalMap.noexecutionproperties",
                    "org.talend.transform.runtime.execution.properties"));
        }
        // The stored map itself is returned, not a copy, so writes through it change the shared
        // state.
        Object externalMap = executionProperties.get("org.talend.transform.externalmap");
        if (externalMap != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> castExternalMap = (Map<String, Object>) externalMap;
            return castExternalMap;
        }

        // Reached only when the map entry is missing or null; every call needs the map to be set
        // up first.
        throw new ExprLangFunctionException(
                Messages.getMessage("TDMFunction.error.getValueFromExternalMap.noexternalmap",
                        "org.talend.transform.externalmap"));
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
