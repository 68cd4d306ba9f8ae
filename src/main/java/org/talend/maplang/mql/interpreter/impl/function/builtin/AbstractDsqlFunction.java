/*
 * Common base for query-language functions, layered on AbstractExprLangFunction. Its constructors
 * only forward the name, result classes and argument counts and types. It adds a description
 * looked up in the message bundle, logging of evaluation errors into the interpreter context
 * instead of throwing them, and helpers for wrapping values and resolving schema references. The
 * context-free call(Object...) is unsupported.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractDsqlFunction extends AbstractExprLangFunction implements QueryLangFunction {

    /**
     * Prefix of description message keys; for the function arrayConcatWith the key is
     * "DsqlFunction.description.arrayConcatWith".
     */
    protected static final String DSQL_MSG_ID_FOR_DESC = "DsqlFunction.description.";

    protected AbstractDsqlFunction(String name) {
        super(name);
    }

    protected AbstractDsqlFunction(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, int defaultNbrOfArguments, int maxNbOfArguments,
                                              String... argumentsTypes) {
        super(name, defaultNbrOfArguments, maxNbOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?> resultClass) {
        super(name, resultClass);
    }

    protected AbstractDsqlFunction(String name, Class<?> resultClass,
                                              int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?> resultClass,
                                              int defaultNbrOfArguments, int maxNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?>[] resultClasses) {
        super(name, resultClasses);
    }

    protected AbstractDsqlFunction(String name, Class<?>[] resultClasses,
                                              int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentsTypes);
    }

    protected AbstractDsqlFunction(String name, Class<?>[] resultClasses,
                                              int defaultNbrOfArguments, int maxNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    /**
     * Return description from the messages.
     * A message has to be defined with
     * the key "DsqlFunction.description." + {function name}
     *
     *
     * @return a description for this function.
     */
    @Override
    public String getDescription() {
        return Messages.getMessage(DSQL_MSG_ID_FOR_DESC + getName());
    }

    /**
     * Wraps the error in an MqlInterpreterException that keeps its message and cause and records
     * it on the context without throwing. Evaluation then continues, typically with a Missing
     * value supplied by the caller.
     */
    protected void handleException(DSLException exception, MqlInterpreterContext context) {
        MqlInterpreterException e = new MqlInterpreterException(exception.getMessage(), exception);
        context.logException(e);
    }


    /**
     * Delegates to the ExprLangContext-based exprValue using the context held by the MQL
     * interpreter context.
     */
    protected ExprValue exprValue(MqlInterpreterContext context, Object value) {
        return exprValue(context.getExprLangContext(), value);
    }

    /**
     * The context-free form cannot evaluate anything and always throws
     * UnsupportedOperationException.
     */
    @Override
    public Object call(Object... arg0) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves a schema reference without expansion.
     */
    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    /**
     * Delegates to MqlSchemaUtils, passing expand through unchanged.
     */
    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }
}
