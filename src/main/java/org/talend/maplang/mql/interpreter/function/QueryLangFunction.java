package org.talend.maplang.mql.interpreter.function;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A function of the query language: it knows the schema of its result, may aggregate the items of
 * an iteration and may be called with its argument nodes unevaluated.
 */
public interface QueryLangFunction extends ExprLangFunction {

    /**
     * The kind of a function call.
     */
    enum FunctionType {
        /** the call is evaluated on each datum */
        STANDARD,
        /** the call aggregates the items of an iteration */
        AGGREGATION,
        /** the call may be standard or aggregating depending on its arguments */
        MIXED
    }

    /**
     * @return the schema of the result for arguments of the given schemas
     */
    MqlSchema getResultSchema(MqlSchema... argSchemas);

    /**
     * Returns the schema of the result; the argument nodes may be evaluated with the visitor when
     * the schema depends on their values.
     */
    default MqlSchema getResultSchema(MqlSchema[] argSchemas, ExprEvalVisitor evalVisitor, ELNode[] argNodes) {
        // By default the schema depends only on the argument schemas, and the visitor and nodes
        // are ignored.
        return getResultSchema(argSchemas);
    }

    /**
     * @return true when the result schema does not depend on the arguments
     */
    default boolean isResultSchemaConstant() {
        return false;
    }

    /**
     * Tells whether the call, with these argument nodes, aggregates the items of an iteration.
     */
    boolean isAggregation(ELNode... argNodes);

    default FunctionType getFunctionType(ELNode... argNodes) {
        // The default never gives MIXED, so a function whose kind depends on its arguments must
        // override this.
        return isAggregation(argNodes) ? FunctionType.AGGREGATION : FunctionType.STANDARD;
    }

    /**
     * @return true when an aggregation over no item gives a default result rather than a missing value
     */
    default boolean isAggregationFunctionWithDefaultResult() {
        return false;
    }

    /**
     * @return true when the call must go through {@link #extendedCall}
     */
    boolean needExtendedCall(ELNode... argNodes);

    /**
     * Calls the function with its argument nodes unevaluated.
     *
     * @return the result value, or an expression node to evaluate in its place
     */
    Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes);
}
