/*
 * Static helpers for MQL functions: finding the tree's main function, evaluating limit and offset
 * expressions to non-negative longs, and detecting aggregation. For limit and offset, bad values
 * are logged through the interpreter context and reported as null instead of being thrown.
 * Aggregation detection walks an expression for aggregation calls and stores the verdict as tags
 * on the node (aggCtx, aggDefault, noAggCtx). Later calls on the same node then answer from those
 * tags without walking again.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.parser.MqlConstants;

public class MqlFunctionUtils {

    /**
     * Climbs parent links recursively. If the topmost ancestor is not a MainFunction, the result
     * is null.
     */
    public static MainFunction getMainFunction(AbstractMqlFunction function) {
        if (function instanceof MainFunction) {
            return (MainFunction) function;
        }
        return function.hasParent() ? getMainFunction(function.getParent()) : null;
    }

    /**
     * Returns null for a null or missing result, for a value that cannot convert to a number
     * (DSLException), and for a negative number. The last two cases are also logged with the LIMIT
     * name. For example, an expression evaluating to 5 yields 5L, while -1 logs negativeValue and
     * yields null.
     */
    public static Long getLimitValue(MqlInterpreterContext context, ELNode limitExprNode, MqlDatum datum) {

        Object value = context.evalExpr(limitExprNode, new ExprEvalContext(datum));
        if (value == null || MissingDatum.isMissingValue(value)) {
            return null;
        }
        Long limitValue;
        try {
            limitValue = context.getMqlExprValueFactory().create(value).longValue();
        } catch (DSLException e) {
            MqlFunctionException ex = new MqlFunctionException(
                    Messages.getMessage("MqlFunction.invalidValue", MqlConstants.LIMIT), e);
            context.logException(ex);
            return null;
        }
        // Zero passes this check, so a limit of 0 is returned as 0L.
        if (limitValue < 0L) {
            MqlFunctionException ex = new MqlFunctionException(
                    Messages.getMessage("MqlFunction.negativeValue", MqlConstants.LIMIT));
            context.logException(ex);
            return null;
        }
        return limitValue;
    }

    /**
     * Same steps and outcomes as getLimitValue, but the logged messages name OFFSET.
     */
    public static Long getOffsetValue(MqlInterpreterContext context, ELNode offsetExprNode, MqlDatum datum) {

        Object value = context.evalExpr(offsetExprNode, new ExprEvalContext(datum));
        if (value == null || MissingDatum.isMissingValue(value)) {
            return null;
        }
        Long offsetValue;
        try {
            offsetValue = context.getMqlExprValueFactory().create(value).longValue();
        } catch (DSLException e) {
            MqlFunctionException ex = new MqlFunctionException(
                    Messages.getMessage("MqlFunction.invalidValue", MqlConstants.OFFSET), e);
            context.logException(ex);
            return null;
        }

        if (offsetValue < 0L) {
            MqlFunctionException ex = new MqlFunctionException(
                    Messages.getMessage("MqlFunction.negativeValue", MqlConstants.OFFSET));
            context.logException(ex);
            return null;
        }
        return offsetValue;
    }

    /**
     * An existing tag settles the answer without a walk. Otherwise a boolean walk looks for any
     * aggregation call. When one is found, getAggregationContext walks the node again to write the
     * aggCtx and aggDefault tags, and its returned value is not used here.
     */
    public static boolean isAggregationContext(MqlInterpreterContext interpreterContext, ELNode elNode) {

        if (elNode.hasTag("aggCtx")) {
            return true;
        } else if (elNode.hasTag("noAggCtx")) {
            return false;
        }
        BaseBooleanExprModelVisitor aggFuncVisitor = new BaseBooleanExprModelVisitor() {
            @Override
            public Boolean visitFunctionCall(ELNode functionNode) {
                if (interpreterContext.isAggregationFunction(functionNode)) {
                    return true;
                }
                return super.visitFunctionCall(functionNode);
            }

        };
        aggFuncVisitor.setDslContent(interpreterContext.getDslContent());
        boolean aggCtx = elNode.accept(aggFuncVisitor);
        if (aggCtx) {
            getAggregationContext(interpreterContext, elNode);
        } else {
            // The negative verdict is cached so that both methods return early on this node next
            // time.
            elNode.addTag("noAggCtx");
        }
        return aggCtx;
    }

    public static AggregationContext getAggregationContext(MqlInterpreterContext interpreterContext, ELNode elNode) {

        if (elNode.hasTag("aggCtx")) {
            // Relies on tags that this method also writes; isAggregationContext delegates here to
            // set aggCtx, so the aggDefault tag is present whenever it applies.
            return elNode.hasTag("aggDefault") ? AggregationContext.FULL_DEFAULT : AggregationContext.FULL_STANDARD;
        } else if (elNode.hasTag("noAggCtx")) {
            // A node tagged as non-aggregating yields the NONE constant without a walk.
            return AggregationContext.NONE;
        }
        // Each call site yields an AggCtxResult, and any node with nothing to report gets (false,
        // false). Results are combined with merge, so a single aggregation call anywhere marks the
        // whole expression.
        BaseExprModelVisitor<AggCtxResult> aggFuncVisitor = new BaseExprModelVisitor<AggCtxResult>() {
            @Override
            public AggCtxResult visitFunctionCall(ELNode functionNode) {
                if (interpreterContext.isAggregationFunction(functionNode)) {
                    // Assumes the function registered under an aggregation call's image is a
                    // QueryLangFunction, since that type supplies the default-result flag.
                    QueryLangFunction aggFunc = (QueryLangFunction) interpreterContext.getFunction(functionNode.getImage());
                    return new AggCtxResult(true, aggFunc.isAggregationFunctionWithDefaultResult());
                }
                return super.visitFunctionCall(functionNode);
            }

            @Override
            protected AggCtxResult getDefaultValue() {
                return new AggCtxResult();
            }

            @Override
            protected AggCtxResult mergeValues(AggCtxResult result1, AggCtxResult result2) {
                return result1.merge(result2);
            }

        };
        aggFuncVisitor.setDslContent(interpreterContext.getDslContent());
        AggCtxResult aggCtxResult = elNode.accept(aggFuncVisitor);
        if (aggCtxResult.isAggCtx()) {
            elNode.addTag("aggCtx");
            // Tags written here are read by the early returns above. aggDefault is added only
            // together with aggCtx.
            if (aggCtxResult.isWithDefaultResult()) {
                elNode.addTag("aggDefault");
            }
        } else {
            elNode.addTag("noAggCtx");
        }
        // A new object is built from the walk, whereas later calls on the same node return the
        // shared constants chosen from the tags.
        return new AggregationContext(aggCtxResult.getType(), aggCtxResult.isWithDefaultResult());
    }

    /**
     * Result of the aggregation walk: whether any aggregation call was seen, and whether any of
     * those calls has a default result.
     */
    private static class AggCtxResult {

        private boolean aggCtx;

        private boolean withDefaultResult;

        public AggCtxResult() {
            this(false, false);
        }

        public AggCtxResult(boolean aggCtx, boolean withDefaultResult) {
            this.aggCtx = aggCtx;
            this.withDefaultResult = withDefaultResult;

        }

        public boolean isAggCtx() {
            return aggCtx;
        }

        /**
         * The flag maps to a type: true gives FULL and false gives NONE.
         */
        public AggregationContext.Type getType() {
            return aggCtx ? AggregationContext.Type.FULL : AggregationContext.Type.NONE;
        }

        public boolean isWithDefaultResult() {
            return withDefaultResult;
        }

        /**
         * Both flags are combined with OR into a new result. For example, merging (true, false)
         * from a call without a default result with (true, true) from one with a default gives
         * (true, true), so the expression is tagged both aggCtx and aggDefault.
         */
        public AggCtxResult merge(AggCtxResult other) {
            boolean mergedAggCtx = this.aggCtx || other.isAggCtx();
            boolean mergedDefaultResult = this.withDefaultResult || other.isWithDefaultResult();
            return new AggCtxResult(mergedAggCtx, mergedDefaultResult);
        }
    }

}
