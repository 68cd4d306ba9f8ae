/*
 * Implements group-by with a group alias: input datums are gathered per key into lists, with
 * undefined datums dropped, and each group becomes one GroupMqlDatum. That datum carries the
 * input, key, items and the groupAs name and goes to the child single-value function. The group
 * map is a LinkedHashMap, which keeps keys in the order they were first inserted. Having filters,
 * let and set variables and ordering all work on a GroupMqlDatum built with a null input.
 * Aggregate expressions are evaluated once on that group datum rather than over a stream of its
 * items.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKey;
import org.talend.maplang.mql.interpreter.impl.datum.GroupMqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;

public class GroupByGroupAsCollectFunction extends AbstractGroupByCollectFunction {

    /**
     * Alias handed to every GroupMqlDatum built here and printed in the plan text; set only by the
     * constructor and reused as is by doCopy.
     */
    private String groupAs;

    public GroupByGroupAsCollectFunction(String groupAs) {
        this.groupAs = groupAs;
    }

    public String getGroupAs() {
        return groupAs;
    }

    @Override
    protected Collector<MqlDatum, List<MqlDatum>, List<MqlDatum>> getGroupByCollector() {
        return new Collector<MqlDatum, List<MqlDatum>, List<MqlDatum>>() {

            @Override
            public Supplier<List<MqlDatum>> supplier() {
                return ArrayList::new;
            }

            @Override
            public BiConsumer<List<MqlDatum>, MqlDatum> accumulator() {
                return List::add;
            }

            @Override
            public BinaryOperator<List<MqlDatum>> combiner() {
                return (left, right) -> {
                    left.addAll(right);
                    return left;
                };
            }

            // Drops undefined datums from each finished group: [a, undefined, b] becomes [a, b],
            // and a group holding only undefined datums becomes an empty list rather than being
            // removed here.
            @Override
            public Function<List<MqlDatum>, List<MqlDatum>> finisher() {
                return new Function<List<MqlDatum>, List<MqlDatum>>() {

                    @Override
                    public List<MqlDatum> apply(List<MqlDatum> group) {
                        return group.stream()
                                .filter((d) -> MqlDatumUtils.isDefinedDatum(d))
                                .collect(Collectors.toList());
                    }

                };
            }

            // No IDENTITY_FINISH here, because the finisher filters; declaring it would let the
            // stream skip the filter.
            @Override
            public Set<Characteristics> characteristics() {
                return Collections.emptySet();
            }
        };
    }

    /**
     * Unlike the plain group-by, each group yields one datum holding the whole item list, and the
     * child single function runs once per group.
     */
    @Override
    protected Function<Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(final MqlDatum input) {
        return new Function<Entry<GroupKey, List<MqlDatum>>, MqlDatum>() {

            @Override
            public MqlDatum apply(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                GroupMqlDatum groupDatum =
                        new GroupMqlDatum(getContext(), input, group.getKey(), group.getValue(), groupAs);
                return getChildAsSingleFunction().apply(groupDatum);
            }

        };
    }

    @Override
    protected MqlDatum getComparatorDatum(final MqlDatum datum, final Entry<GroupKey, List<MqlDatum>> group) {
        checkCanceled();
        // Built with a null input, unlike the map function, so ordering can see only the key, the
        // items and the alias.
        return new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(), groupAs);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitGroupByGroupAs(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // A single key is printed with its expression, alias and path or variable as separate
        // arguments; several keys are printed as one string from toString.
        if (hasSingleGroupByKey()) {
            GroupByKey groupByKey = getSingleGroupByKey();
            print("groupByGroupAs",
                    buf, groupByKey.getGroupByExprNode(),
                    optional(groupByKey.getGroupByAlias()),
                    optional(groupByKey.getGroupByPath(), groupByKey.getGroupByVariable()),
                    groupAs,
                    optional(getOrderByNodes()),
                    optional(getOffsetExprNode()),
                    optional(getLimitExprNode()));
        } else {
            print("groupByGroupAs",
                    buf, toString(getGroupByKeys()),
                    groupAs,
                    optional(getOrderByNodes()),
                    optional(getOffsetExprNode()),
                    optional(getLimitExprNode()));
        }
    }

    @Override
    protected Predicate<Map.Entry<GroupKey, List<MqlDatum>>> getFilterFunction(final MqlDatum datum,
            final ELNode havingExprNode, final boolean isAggregation) {
        return new Predicate<Map.Entry<GroupKey, List<MqlDatum>>>() {

            @Override
            public boolean test(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                Object resultValue = null;
                GroupMqlDatum groupMqlDatum = new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(),
                        groupAs);
                // The aggregation branch applies a new ExpressionEvalFunction straight to the
                // group datum, after resetting this function's aggregation variables so that one
                // group's values do not leak into the next. Both branches turn the result into a
                // boolean through newExprValue.
                if (isAggregation) {
                    ExpressionEvalFunction exprValFunc =
                            setExpressionEvalFunctionWithAggVariable(havingExprNode);
                    getContext().getAggregationVariableManager().reset(GroupByGroupAsCollectFunction.this);
                    MqlDatum result = exprValFunc.apply(groupMqlDatum);
                    resultValue = result.getValue();
                } else {
                    resultValue = getContext().evalExpr(havingExprNode, new ExprEvalContext(groupMqlDatum));
                }
                return newExprValue(resultValue).booleanValue();
            }

        };
    }

    @Override
    protected Consumer<Entry<GroupKey, List<MqlDatum>>> getVarConsumer(final MqlDatum datum, final String variable,
            final ELNode exprNode, final boolean isAggregation, final VarResultApplier applier) {
        return new Consumer<Map.Entry<GroupKey, List<MqlDatum>>>() {
            @Override
            public void accept(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                Object resultValue = null;
                GroupMqlDatum groupMqlDatum = new GroupMqlDatum(getContext(), null, group.getKey(), group.getValue(),
                        groupAs);
                // Same evaluation as the having filter, but the raw value is handed to the applier
                // instead of being turned into a boolean.
                if (isAggregation) {
                    ExpressionEvalFunction exprValFunc = setExpressionEvalFunctionWithAggVariable(exprNode);
                    getContext().getAggregationVariableManager().reset(GroupByGroupAsCollectFunction.this);
                    MqlDatum result = exprValFunc.apply(groupMqlDatum);
                    resultValue = result.getValue();
                } else {
                    resultValue = getContext().evalExpr(exprNode, new ExprEvalContext(groupMqlDatum));
                }
                applier.apply(resultValue, variable, group);
            }

        };
    }

    /**
     * Let stores the result on the group key and, through storeInGroupValues, with the group's
     * item list.
     */
    @Override
    protected VarResultApplier getLetApplier() {
        return new VarResultApplier() {

            @Override
            public void apply(Object result, String variable, Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                group.getKey().storeValue(variable, result);
                storeInGroupValues(variable, result, group.getValue());
            }

        };
    }

    /**
     * Runs once per group, storing each group's result under the same global variable name.
     */
    @Override
    protected VarResultApplier getSetApplier() {
        return new VarResultApplier() {

            @Override
            public void apply(Object result, String variable, Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                getContext().storeGlobalVariable(variable, result);
            }
        };
    }

    /**
     * Only an expression evaluator is built, with no surrounding aggregation function, because it
     * is applied to the group datum as a whole.
     */
    private ExpressionEvalFunction setExpressionEvalFunctionWithAggVariable(ELNode exprNode) {
        ExpressionEvalFunction exprValFunc = new ExpressionEvalFunction(exprNode);
        exprValFunc.setContext(getContext());
        exprValFunc.setOutputDatumBuilder(getMqlDatumBuilder());
        return exprValFunc;
    }

    /**
     * The copy keeps the same alias; keys are copied explicitly, and the remaining settings are
     * copied by finalizeGroupByCollectFuncCopy.
     */
    @Override
    protected AbstractMqlFunction doCopy() {
        GroupByGroupAsCollectFunction copy = new GroupByGroupAsCollectFunction(groupAs);
        copy.setInternalGroupByKeys(copy(getGroupByKeys()));
        finalizeGroupByCollectFuncCopy(copy);
        return copy;
    }

    /**
     * A LinkedHashMap keeps groups in the order their keys first appear in the input.
     */
    @Override
    protected Supplier<Map<GroupKey, List<MqlDatum>>> getGroupBySupplier() {
        return LinkedHashMap::new;
    }
}
