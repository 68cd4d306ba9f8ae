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
 * Function that gets the value of a context variable. The context variable name does not need to contain the
 * "$context_" prefix.
 *  
 */
public class GetContextVariable extends AbstractExprLangFunction implements QueryLangFunction {

    private static final String FUNCTION_NAME = "getContextVariable";

    /**
     * Takes a single "string" argument: the variable name without the "$context_" prefix.
     */
    public GetContextVariable() {
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 1, new String[] { "string" });
    }

    /**
     * Returns a description of the function.
     * @return the description of the function.
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.getContextVariable");
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        Object value = argNode.accept(evalVisitor).getValue();
        // A non-string argument, including null, returns null instead of throwing an error.
        if (value instanceof String) {
            // Adds the prefix to the name, e.g. "host" is looked up as the global variable
            // "$context_host".
            String key = new StringBuilder("$context_").append(value).toString();
            return context.getGlobalVariableValue(key);
        } else {
            return null;
        }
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
