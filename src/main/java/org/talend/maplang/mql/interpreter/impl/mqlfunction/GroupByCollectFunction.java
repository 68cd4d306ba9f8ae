/*
 * Implements a plain group-by: input datums are gathered into one list per group key, and each
 * group is then turned back into a stream of its items, each wrapped with the group key, for the
 * child stream function. The other overridden hooks each take one group entry, a key plus its item
 * list. The filter predicate applies a having expression, the variable consumer evaluates an
 * expression for let or set, and ordering sees only the key. Aggregate expressions run over the
 * group's raw item stream through a newly built aggregation function.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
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
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.GroupByItemDatum;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKey;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKeyDatum;

public class GroupByCollectFunction extends AbstractGroupByCollectFunction {

    /**
     * Appends each datum to one ArrayList per group in encounter order, and that list is itself
     * the final result.
     */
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

            // Merges partial lists by appending right after left and reusing left, so left's items
            // stay first.
            @Override
            public BinaryOperator<List<MqlDatum>> combiner() {
                return (left, right) -> {
                    left.addAll(right);
                    return left;
                };
            }

            @Override
            public Function<List<MqlDatum>, List<MqlDatum>> finisher() {
                return (group) -> group;
            }

            // IDENTITY_FINISH lets the stream skip the finisher and use the accumulation list as
            // the result, which matches the finisher returning its argument unchanged.
            @Override
            public Set<Characteristics> characteristics() {
                return Collections.unmodifiableSet(EnumSet.of(Characteristics.IDENTITY_FINISH));
            }
        };
    }

    /**
     * One child stream result per group: key k with items [x, y] becomes a stream of
     * GroupByItemDatum(k, x) and GroupByItemDatum(k, y), passed on together with the input datum.
     */
    @Override
    protected Function<Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(final MqlDatum input) {
        return new Function<Entry<GroupKey, List<MqlDatum>>, MqlDatum>() {

            @Override
            public MqlDatum apply(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                Stream<MqlDatum> groupItemStream = group.getValue().stream();
                Stream<MqlDatum> groupDatumStream = groupItemStream.map(new Function<MqlDatum, MqlDatum>() {

                    @Override
                    public MqlDatum apply(MqlDatum datum) {
                        // Stream.map is lazy, so this check runs item by item while the child
                        // consumes the stream, not here.
                        checkCanceled();
                        return new GroupByItemDatum(getContext(), group.getKey(), datum);
                    }

                });
                return getChildAsStreamFunction().apply(newMqlStreamDatum(groupDatumStream, input));

            }

        };
    }

    /**
     * Ordering compares groups through a GroupKeyDatum of key and datum, so order expressions can
     * see key values but not the group's items.
     */
    @Override
    protected MqlDatum getComparatorDatum(final MqlDatum datum, final Entry<GroupKey, List<MqlDatum>> group) {
        checkCanceled();
        return new GroupKeyDatum(getContext(), group.getKey(), datum);
    }

    @Override
    protected Predicate<Map.Entry<GroupKey, List<MqlDatum>>> getFilterFunction(final MqlDatum datum,
            final ELNode havingExprNode, final boolean isAggregation) {
        return new Predicate<Map.Entry<GroupKey, List<MqlDatum>>>() {

            @Override
            public boolean test(Entry<GroupKey, List<MqlDatum>> group) {
                checkCanceled();
                // A new aggregation function is built for every group and applied to the unwrapped
                // items; its result is turned into a boolean through newExprValue.
                if (isAggregation) {
                    Stream<MqlDatum> groupItemStream = group.getValue().stream();
                    FullAggregationCollectFunction aggCollectFunc =
                            setFullAggregationCollectionFunction(havingExprNode);
                    // Reset before each group so that aggregation variables held for this function
                    // start over for the group.
                    getContext().getAggregationVariableManager().reset(GroupByCollectFunction.this);
                    MqlDatum result = aggCollectFunc.apply(newMqlStreamDatum(groupItemStream, datum));
                    return newExprValue(result.getValue()).booleanValue();
                } else {
                    // The non-aggregate branch evaluates against the key datum only, so the
                    // expression sees the group key, not individual items.
                    final GroupKeyDatum groupKeyDatum = new GroupKeyDatum(getContext(), group.getKey(), datum);
                    return getContext().evalExprAsBoolean(havingExprNode, new ExprEvalContext(groupKeyDatum));
                }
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
                // The stream is created through a supplier so that only the aggregation branch
                // opens it.
                Supplier<Stream<MqlDatum>> groupStreamSupplier = () -> {
                    return group.getValue().stream();
                };

                Object resultValue = null;
                if (isAggregation) {
                    FullAggregationCollectFunction aggCollectFunc = setFullAggregationCollectionFunction(exprNode);
                    getContext().getAggregationVariableManager().reset(GroupByCollectFunction.this);
                    MqlDatum result = aggCollectFunc
                            .apply(newMqlStreamDatum(groupStreamSupplier.get(), datum));
                    resultValue = result.getValue();
                } else {
                    final GroupKeyDatum groupKeyDatum = new GroupKeyDatum(getContext(), group.getKey(), datum);
                    resultValue = getContext().evalExpr(exprNode, new ExprEvalContext(groupKeyDatum));
                }
                // The applier decides where the result goes: the let applier puts it on the group,
                // the set applier puts it in a global variable.
                applier.apply(resultValue, variable, group);
            }

        };
    }

    /**
     * Let stores the result on the group key and, through storeInGroupValues, with the group's
     * item list, so later steps can read it from either.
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
     * Builds an aggregation function whose single child evaluates the expression, sharing this
     * function's context and datum builder.
     */
    private FullAggregationCollectFunction setFullAggregationCollectionFunction(ELNode exprNode) {
        FullAggregationCollectFunction aggCollectFunc = new FullAggregationCollectFunction();
        aggCollectFunc.setContext(getContext());
        aggCollectFunc.setOutputDatumBuilder(getMqlDatumBuilder());
        ExpressionEvalFunction exprValFunc = new ExpressionEvalFunction(exprNode);
        exprValFunc.setContext(getContext());
        exprValFunc.setOutputDatumBuilder(getMqlDatumBuilder());
        aggCollectFunc.addChild(exprValFunc);
        return aggCollectFunc;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitGroupBy(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("groupBy", buf);
    }

    /**
     * Group-by keys are copied explicitly; the remaining settings are copied by
     * finalizeGroupByCollectFuncCopy.
     */
    @Override
    protected AbstractMqlFunction doCopy() {
        GroupByCollectFunction copy = new GroupByCollectFunction();
        copy.setInternalGroupByKeys(copy(getGroupByKeys()));
        finalizeGroupByCollectFuncCopy(copy);
        return copy;
    }
}
