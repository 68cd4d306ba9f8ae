/*
 * Declares the expression function java:call with its name, description, argument typing and
 * string result schema. It takes at least two arguments: the second must be a string and the rest
 * may be of any type. Both evaluation methods, extendedCall and call, throw
 * UnsupportedOperationException when reached.
 */
package org.talend.transform.dsql.function;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class JavaCall extends AbstractExprLangFunction implements QueryLangFunction { 

    /**
     * The function name.
     */
    private static final String FUNCTION_NAME = "java:call";

    public JavaCall() {
        // Two is both the declared and the minimal count: any type first, string second.
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 2, new String[] { "any", "string" }); // NOSONAR
    }

    /*
     * (non-Javadoc)
     *
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#getDescription()
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.javaCall"); // $NON-NLS-1$
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Evaluation through this function object is not supported; the argument nodes are never
        // visited.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#isAggregation()
     */
    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#needExtendedCall()
     */
    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // In order to use the visitor to evaluate arguments.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.function.QueryLangFunction#getResultSchema()
     */
    @Override
    public MqlSchema getResultSchema(final MqlSchema... schemas) {
        // The result schema is string regardless of the input schemas.
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#isSupportedArgumentType(int, int,
     * java.lang.String)
     */
    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        // Only the second position is restricted to string; every other position, including the
        // first and all extra ones, accepts any type.
        if (position == 1) {
            return isOneOfArgTypes(type, "string");
        } else {
            return true;
        }
    }

    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // Fewer than two arguments is rejected with the minimal-count message, which names this
        // function and the number 2.
        if (nbrOfArgs < 2) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 2));
        } else if (nbrOfArgs > 2) {
            // For more than two arguments the type list is built here; four arguments give any,
            // string, any, any.
            String[] types = new String[nbrOfArgs];
            for (int i = 0; i < nbrOfArgs; i++) {
                if (i == 1) {
                    types[i] = "string";
                } else {
                    types[i] = "any";
                }
            }
            return types;
        } else {
            // For exactly two, the base class answers from the signature given in the constructor.
            return super.getArgumentsTypes(nbrOfArgs);
        }
    }
    
    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }
}
