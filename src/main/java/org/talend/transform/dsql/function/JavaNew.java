/*
 * Declares the expression function java:new with its name, description, argument typing and string
 * result schema. It needs at least one argument, a string first, followed by any number of
 * arguments of any type. extendedCall and call both throw UnsupportedOperationException when
 * reached.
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

public class JavaNew extends AbstractExprLangFunction implements QueryLangFunction { 

    /**
     * The function name.
     */
    private static final String FUNCTION_NAME = "java:new";

    public JavaNew() {
        // One argument, a string, is the minimum.
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 1, new String[] { "string" }); // NOSONAR
    }

    /*
     * (non-Javadoc)
     *
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#getDescription()
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.javaNew"); // $NON-NLS-1$
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // The argument nodes are never evaluated; any call here throws.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#isAggregation()
     */
    @Override
    public boolean isAggregation(ELNode... argNodes) {
        // Not an aggregation, for any argument list.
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
        // The schema is string whatever the input schemas are.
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
        // Only the first position must be a string; every later position accepts any type.
        if (position == 0) {
            return isOneOfArgTypes(type, "string");
        } else {
            return true;
        }
    }

    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // A count of zero or below is rejected with the minimal-count message, which names this
        // function and the number 1. This also keeps the array creation and the write to index 0
        // below in bounds.
        if (nbrOfArgs < 1) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), 1));
        }
        // Unlike JavaCall, the list for any valid count is built here and never taken from the
        // base class.
        String[] types = new String[nbrOfArgs];
        types[0] = "string";

        // Both branches return the same array; with three arguments it holds string, any, any.
        if (nbrOfArgs > 1) {
            for (int i = 1; i < nbrOfArgs; i++) {
                types[i] = "any";
            }

            return types;
        } else {
            return types;
        }
    }
    
    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }
}
