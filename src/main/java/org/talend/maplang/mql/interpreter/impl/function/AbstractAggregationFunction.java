/*
 * Base class for aggregation functions that keep a running value from one evaluation to the next.
 * Each extendedCall evaluates every argument node and reads the last value as the name of an entry
 * in the context store. It then starts or updates the value held under that name through subclass
 * hooks, and writes the result back so the following call continues from it. A nesting counter in
 * the context cache is raised before and lowered after each aggregation call. When any argument is
 * missing, the store is left untouched and getDefaultMissingValue chooses the result.
 */
package org.talend.maplang.mql.interpreter.impl.function;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.function.builtin.AbstractDsqlFunction;
import org.talend.maplang.mql.parser.model.AggVariableNode;

public abstract class AbstractAggregationFunction extends AbstractDsqlFunction {
    /**
     * Sentinel object that is distinct from every other value, so an identity comparison against
     * it cannot be confused with a real aggregate or with null.
     */
    protected static final Object NO_AGG_VALUE = new Object();

    /**
     * The constructors only forward the name, result classes and argument counts and types to
     * AbstractDsqlFunction; no aggregation state is set up when an instance is built.
     */
    protected AbstractAggregationFunction(String name) {
        super(name);
    }

    protected AbstractAggregationFunction(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass) {
        super(name, resultClass);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass,
                                                  int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?> resultClass,
                                                  int defaultNbrOfArguments, int maxNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses) {
        super(name, resultClasses);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses,
                                                  int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractAggregationFunction(String name, Class<?>[] resultClasses,
                                                  int defaultNbrOfArguments, int maxNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, maxNbrOfArguments, argumentsTypes);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.AGGREGATE;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return true;
    }

    /**
     * Returning true pairs with call rejecting plain values: aggregation needs the unevaluated
     * argument nodes and the context store, which only the extendedCall signature receives.
     */
    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    /**
     * If the aggregation call should return a default result when a Missing value is
     * given as parameter rather than the current aggregated value, the aggregation call implementation
     * should define this method by returning true.
     *
     *
     * @return true if the aggregation call should return a default result when a Missing value is
     * given as parameter rather than the current aggregated value.
     */
    @Override
    public boolean isAggregationFunctionWithDefaultResult() {
        return false;
    }

    /**
     * Evaluates every node before checking the count, mapping MissingValueException and
     * MqlUnknownPathException to the Missing marker instead of failing. A single missing value,
     * including the variable name, switches the whole call into the missing-value context. At
     * least two values are required, because the last one is the aggregation variable name and
     * must be a String. For sum(x, "total") with x = 3 the result holds params [3] and aggVariable
     * "total". The subclass hook then validates the split parameters and may throw.
     */
    protected AggFuncParams checkAggFuncParams(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        boolean missingValueContext = false;
        Object[] values = new Object[argNodes.length];
        for (int i = 0; i < argNodes.length; i++ ) {
            try {
                values[i] = argNodes[i].accept(evalVisitor).getValue();
            } catch (MissingValueException | MqlUnknownPathException e) {
                values[i] = MissingDatum.VALUE;
            }
            if (MissingDatum.isMissingValue(values[i])) {
                missingValueContext = true;
            }
        }
        if (values.length < 2) {
            throw new ExprLangFunctionException(Messages.getMessage("AggregationFunction.invalidCall", getName()));
        }
        checkArgumentClass(values, values.length -1, String.class);
        AggFuncParams aggFuncParams = new AggFuncParams(missingValueContext, values);
        checkAggFuncParams(aggFuncParams);
        return aggFuncParams;
    }

    /**
     * Abstract implementation of extendedCall for aggregation call.
     *
     */
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor,
                               ELNode... argNodes) {
        // An aggregation variable node of kind ERROR short-circuits to Missing before the nesting
        // counter is touched, so no enter/exit pair is left unbalanced.
        if (hasAggVariableError(argNodes)) {
            return MissingDatum.VALUE;
        }
        // Raised here and lowered just before returning, so the cache counter reflects how many
        // aggregation calls are currently in progress on this context.
        enterAggregationCall(context);

        AggFuncParams aggFuncParams = checkAggFuncParams(evalVisitor, argNodes);
        String aggVariable = aggFuncParams.getAggVariable();
        // A null entry means no value has been aggregated under this name yet, which selects
        // initialization rather than update below.
        Object aggValue = context.getExprLangContext().getStore().get(aggVariable);
        if (aggFuncParams.isMissingValueContext()) {
            // In the missing-value context the store is not written, so the running aggregate
            // survives a row with a missing argument; the default hook simply returns the current
            // value, which is null on the very first row.
            aggValue = getDefaultMissingValue(aggValue);
        } else {
            Object[] params = aggFuncParams.getParams();
            if (aggValue == null) {
                // Worked trace for a summing subclass over rows 3 then 5: the first call finds
                // null and initializes to 3, and the second finds 3 and updates to 8. Each result
                // is written back to the store under the same name.
                aggValue = initAggValue(context, aggVariable, params);
            } else {
                aggValue = updateAggValue(context, aggVariable, aggValue, params);
            }

            context.getExprLangContext().getStore().put(aggVariable, aggValue);
        }
        exitAggregationCall(context);
        // Only the returned value is adapted; the store keeps the raw accumulator that
        // updateAggValue will receive next time.
        return adaptAggValue(aggValue);
    }

    /**
     * Hook for the missing-value context; receives the current stored aggregate, possibly null,
     * and by default returns it unchanged.
     */
    protected Object getDefaultMissingValue(Object value) {
        return value;
    }

    /**
     * Hook that turns the stored accumulator into the value returned to the expression; identity
     * by default.
     */
    protected Object adaptAggValue(Object aggValue) {
        return aggValue;
    }

    /**
     * Increments a depth counter kept in the shared ExprLangContext cache under a fixed key,
     * starting at 1 when the key is absent. For an aggregation nested in another, the outer call
     * sets 1 and the inner one sets 2.
     */
    protected void enterAggregationCall(MqlInterpreterContext context) {
        Map<String, Object> cache = context.getExprLangContext().getCache();
        Object aggCallCounter = cache.get("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter");
        if (aggCallCounter == null) {
            aggCallCounter = 1;
        } else {
            Integer counter = (Integer) aggCallCounter;
            aggCallCounter = counter.intValue() + 1;
        }
        cache.put("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter",
                aggCallCounter);
    }

    /**
     * Must follow a matching enterAggregationCall on the same context, since it reads and casts
     * the stored counter. Continuing the nested example, the inner exit leaves 1 and the outer
     * exit reaches 0 and removes the key. An absent key therefore means no aggregation call is in
     * progress.
     */
    protected void exitAggregationCall(MqlInterpreterContext context) {
        Map<String, Object> cache = context.getExprLangContext().getCache();
        Integer aggCallCounter = (Integer) cache.get("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter");
        aggCallCounter = aggCallCounter.intValue() - 1;
        if (aggCallCounter.intValue() == 0) {
            cache.remove("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter");
        } else {
            cache.put("org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter",
                    aggCallCounter);
        }
    }

    protected boolean hasAggVariableArgNode(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(argNode -> argNode instanceof AggVariableNode);
    }

    /**
     * True when at least one argument is an aggregation variable node of kind STANDARD; other node
     * types and kinds are ignored.
     */
    protected boolean hasArgNodesForStandard(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(argNode -> ((argNode instanceof AggVariableNode)
                                                            && ((AggVariableNode) argNode).getKind() == AggVariableNode.Kind.STANDARD));
    }

    protected boolean hasAggVariableError(ELNode... argNodes) {
        return Stream.of(argNodes).anyMatch(argNode -> ((argNode instanceof AggVariableNode)
                && ((AggVariableNode) argNode).getKind() == AggVariableNode.Kind.ERROR));
    }

    /**
     * Returns whichever aggregation variable node findAny yields, or null when the arguments
     * contain none.
     */
    protected AggVariableNode getAggVarNode(ELNode... argNodes) {
        Optional<ELNode> optionalAggVarNode = Stream.of(argNodes).filter(argNode -> (argNode instanceof AggVariableNode)).findAny();
        return optionalAggVarNode.isPresent() ? (AggVariableNode) optionalAggVarNode.get() : null;
    }

    /**
     * Subclass validation of the split parameters; it runs after the variable name has been
     * checked to be a String and is expected to throw to reject a call.
     */
    protected abstract void checkAggFuncParams(AggFuncParams aggFuncParams);

    /**
     * Default start value is the first parameter itself; a missing first value yields null instead
     * of the Missing marker.
     */
    protected Object initAggValue(MqlInterpreterContext context, String aggVariable, Object... values) {
        return MissingDatum.isMissingValue(values[0]) ? null : values[0];
    }

    /**
     * Combines the current stored aggregate with the new parameters and returns the value to
     * store; it is only reached when no argument was missing.
     */
    protected abstract Object updateAggValue(MqlInterpreterContext context, String aggVariable, Object aggValue, Object... params);

    /**
     * Evaluates only the first argument node, as in a non-aggregating use; missing values and
     * unknown paths are logged to the context and turned into the Missing marker rather than
     * propagated.
     */
    protected Object evalAggFuncAsStandardFunc(MqlInterpreterContext context, ExprEvalVisitor evalVisitor,
                                               ELNode... argNodes) {
        Object value = null;
        try {
            value = argNodes[0].accept(evalVisitor).getValue();
        } catch (MissingValueException | MqlUnknownPathException e) {
            handleException(e, context);
            value = MissingDatum.VALUE;
        }
        return value;
    }

    /**
     * Same recovery as above but keeps the ExprValue wrapper, replacing a failed evaluation with a
     * missing value created by the context's MQL value factory.
     */
    protected ExprValue evalAsExprValue(MqlInterpreterContext context, ExprEvalVisitor evalVisitor,
                                        ELNode argNode) {
        ExprValue exprValue = null;
        try {
            exprValue = argNode.accept(evalVisitor);
        } catch (MissingValueException | MqlUnknownPathException e) {
            handleException(e, context);
            exprValue = context.getMqlExprValueFactory().createMissing();
        }
        return exprValue;
    }

    /**
     * Splits evaluated arguments into the function parameters and the trailing aggregation
     * variable name, plus a flag recording whether any argument was missing.
     */
    protected static class AggFuncParams {
        private String aggVariable;
        private Object[] params;
        private boolean missingValueContext;

        public AggFuncParams(boolean missingValueContext, Object... parms) {
            this.missingValueContext = missingValueContext;
            init(parms);
        }

        /**
         * Needs at least one element: everything except the last goes into params and the last is
         * cast to String. For [3, 7, "total"] params is [3, 7] and aggVariable is "total".
         */
        private void init(Object... parms) {
            int size = parms.length;
            params = new Object[size - 1];
            System.arraycopy(parms, 0, params, 0, size - 1);
            aggVariable = (String) parms[size - 1];
        }

        public boolean isMissingValueContext() {
            return missingValueContext;
        }

        public String getAggVariable() {
            return aggVariable;
        }

        /**
         * Returns the internal array itself, so changes made by a caller are visible to later
         * readers of this instance.
         */
        public Object[] getParams() {
            return params;
        }
    }
}
