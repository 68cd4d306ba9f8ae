/*
 * Groups the datums of an input stream by a list of key expressions, then turns the groups into
 * one array datum. Each datum's keys are evaluated into a GroupKey, and the subclass's collector
 * gathers the datums of each group into a map. The map is then processed in a fixed order: let and
 * set variables, the having filter, order-by sorting, offset, limit, and finally a subclass
 * mapping of each group into an output datum. Subclasses supply the per-group collector, mapping,
 * filter, variable consumers and appliers, and the datum used for comparisons.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKey;
import org.talend.maplang.mql.interpreter.impl.datum.GroupKeyValue;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.OrderByNode;

public abstract class AbstractGroupByCollectFunction extends AbstractCollectFunction {

    /**
     * Key definitions from setGroupByKeys or setInternalGroupByKeys; one of these must run before
     * apply or print, which read this list without a null check.
     */
    private List<GroupByKey> groupByKeys;

    /**
     * Stays null until setOrderByNodes or addOrderBy runs; apply skips sorting when it is null or
     * empty.
     */
    private LinkedList<OrderByNode> orderByNodes;

    private ELNode offsetExprNode;

    private ELNode limitExprNode;

    private ELNode havingExprNode;

    private List<VarExpr> letNodes;

    private List<VarExpr> setNodes;

    protected AbstractGroupByCollectFunction() {
    }

    /**
     * Replaces any previous keys; the argument must be non-null because init iterates it.
     */
    public void setGroupByKeys(List<GroupByKeyNode> groupByKeyNodes) {
        this.groupByKeys = init(groupByKeyNodes);
    }

    protected void setInternalGroupByKeys(List<GroupByKey> groupByKeys) {
        this.groupByKeys = groupByKeys;
    }

    /**
     * Builds one GroupByKey per node, in node order, from the node's expression and alias.
     */
    protected List<GroupByKey> init(List<GroupByKeyNode> groupByKeyNodes) {
        List<GroupByKey> groupByKeys = new ArrayList<>();
        for (GroupByKeyNode groupByKeyNode : groupByKeyNodes) {
            GroupByKey groupByKey = new GroupByKey(groupByKeyNode.getELNode(), groupByKeyNode.getAlias());
            groupByKeys.add(groupByKey);
        }
        return groupByKeys;
    }

    protected boolean hasSingleGroupByKey() {
        return groupByKeys.size() == 1;
    }

    /**
     * Assumes at least one key; with an empty list get(0) throws.
     */
    protected GroupByKey getSingleGroupByKey() {
        return groupByKeys.get(0);
    }

    public List<GroupByKey> getGroupByKeys() {
        return groupByKeys;
    }

    public List<ELNode> getGroupByExprs() {
        return groupByKeys.stream().map(k -> k.getGroupByExprNode()).collect(Collectors.toList());
    }

    /**
     * Copies the nodes into a new list, so later changes to the caller's list do not reach this
     * function; a null argument fails in the loop.
     */
    public void setOrderByNodes(LinkedList<OrderByNode> orderByNodes) {
        this.orderByNodes = new LinkedList<>();
        for (OrderByNode orderByNode : orderByNodes) {
            this.orderByNodes.add(orderByNode);
        }
    }

    public void addOrderBy(OrderByNode orderByNode) {
        if (this.orderByNodes == null) {
            this.orderByNodes = new LinkedList<>();
        }
        this.orderByNodes.add(orderByNode);
    }

    protected LinkedList<OrderByNode> getOrderByNodes() {
        return orderByNodes;
    }

    public void setOffsetExprNode(ELNode offsetExprNode) {
        this.offsetExprNode = offsetExprNode;
    }

    protected ELNode getOffsetExprNode() {
        return offsetExprNode;
    }

    public void setLimitExprNode(ELNode limitExprNode) {
        this.limitExprNode = limitExprNode;
    }

    protected ELNode getLimitExprNode() {
        return limitExprNode;
    }

    public ELNode getHavingExprNode() {
        return havingExprNode;
    }

    public void setHavingExprNode(ELNode havingExprNode) {
        this.havingExprNode = havingExprNode;
    }

    public boolean hasHavingExprNode() {
        return havingExprNode != null;
    }

    public void addLetExprNode(String variable, ELNode letExprNode) {
        getLetNodes().add(new VarExpr(variable, letExprNode));
    }

    /**
     * Creates the list on first use, so reading let expressions also allocates an empty list.
     */
    private List<VarExpr> getLetNodes() {
        if (letNodes == null) {
            letNodes = new ArrayList<>();
        }
        return letNodes;
    }

    public boolean hasLetExprNodes() {
        return letNodes != null && !letNodes.isEmpty();
    }

    public List<ELNode> getLetExprNodes() {
        return getLetNodes().stream().map(n -> n.getExprNode()).collect(Collectors.toList());
    }

    /**
     * The view is read-only but still reflects let entries added later.
     */
    public List<VarExpr> getLetVarExprs() {
        return Collections.unmodifiableList(getLetNodes());
    }

    public void addSetExprNode(String variable, ELNode setExprNode) {
        getSetNodes().add(new VarExpr(variable, setExprNode));
    }

    private List<VarExpr> getSetNodes() {
        if (setNodes == null) {
            setNodes = new ArrayList<>();
        }
        return setNodes;
    }

    public boolean hasSetExprNodes() {
        return setNodes != null && !setNodes.isEmpty();
    }

    public List<ELNode> getSetExprNodes() {
        return getSetNodes().stream().map(n -> n.getExprNode()).collect(Collectors.toList());
    }

    public List<VarExpr> getSetVarExprs() {
        return Collections.unmodifiableList(getSetNodes());
    }

    protected abstract Collector<MqlDatum, List<MqlDatum>, List<MqlDatum>> getGroupByCollector();

    @Override
    public MqlDatum apply(MqlStreamDatum inputStreamDatum) {
        // Cancellation is checked once here, again for every datum while keys are computed, and
        // again before the groups are processed.
        checkCanceled();
        Collector<MqlDatum, ?, Map<GroupKey, List<MqlDatum>>> groupByCollector =
                Collectors.groupingBy(new Function<MqlDatum, GroupKey>() {

                    @Override
                    public GroupKey apply(MqlDatum datum) {
                        checkCanceled();
                        // One GroupKeyValue per key, in key order, so two datums fall into the
                        // same group only if every key's value matches.
                        GroupKeyValue[] groupKeyValues = new GroupKeyValue[groupByKeys.size()];
                        for (int i = 0; i < groupByKeys.size(); i++) {
                            GroupByKey groupByKey = groupByKeys.get(i);
                            ELNode groupByExprNode = groupByKey.getGroupByExprNode();

                            Object value = getContext().evalExpr(groupByExprNode, new ExprEvalContext(datum));

                            // A schema attached to the expression node takes precedence; otherwise
                            // it is derived from the value. Null and missing values keep a null
                            // schema.
                            MqlSchema schema = null;
                            if (groupByExprNode instanceof ELNodeWithMqlSchema) {
                                schema = ((ELNodeWithMqlSchema) groupByExprNode).getMqlSchema();
                            }
                            
                            if (schema == null && value != null  && !MissingDatum.isMissingValue(value)) {
                                schema = getContext().getMqlSchemaForValue(value);
                            }
                            GroupKeyValue groupKeyValue = new GroupKeyValue(getContext(), value, schema, groupByKey.getGroupByPath(), groupByKey.getGroupByVariable(), groupByKey.getGroupByAlias());
                            groupKeyValues[i] = groupKeyValue;
                        }
                        return new GroupKey(groupKeyValues);
                    }
                }, getGroupBySupplier(), getGroupByCollector());

        Collector<MqlDatum, ?, MqlDatumBuilder.ArrayMapDatumBuilder> resultCollector =
                Collectors.collectingAndThen(groupByCollector,
                        new Function<Map<GroupKey, List<MqlDatum>>, MqlDatumBuilder.ArrayMapDatumBuilder>() {

                            @Override
                            public MqlDatumBuilder.ArrayMapDatumBuilder apply(Map<GroupKey, List<MqlDatum>> groups) {
                                checkCanceled();
                                Stream<Map.Entry<GroupKey, List<MqlDatum>>> groupStream = groups.entrySet().stream();
                                // Let and set expressions run eagerly over every group, including
                                // groups the having filter later drops. The groupStream above is
                                // lazy, so nothing reads it until the terminal collect.
                                if (hasLetExprNodes()) {
                                    applyVarFunctions(inputStreamDatum, getLetNodes(), groups, getLetApplier());
                                }
                                if (hasSetExprNodes()) {
                                    applyVarFunctions(inputStreamDatum, getSetNodes(), groups, getSetApplier());
                                }
                                if (havingExprNode != null) {
                                    // If there is a having and aggregation is desired, then use the rebased
                                    // function evaluation (usually
                                    // rebasing to a list of aggregate functions accessing nested path or variable).
                                    Boolean isAggregation =
                                            MqlFunctionUtils.isAggregationContext(getContext(), havingExprNode);
                                    groupStream =
                                            groupStream.filter(getFilterFunction(inputStreamDatum, havingExprNode, isAggregation));
                                }
                                if (orderByNodes != null && !orderByNodes.isEmpty()) {
                                    groupStream = applyOrderBy(inputStreamDatum, groupStream);
                                }
                                if (offsetExprNode != null) {
                                    // Offset is applied before limit. For example, with offset 2
                                    // and limit 3, groups 3 to 5 of the sorted order remain. A
                                    // null evaluated value leaves that step out.
                                    Long offsetValue = MqlFunctionUtils.getOffsetValue(getContext(), offsetExprNode, inputStreamDatum);
                                    if (offsetValue != null) {
                                        groupStream = groupStream.skip(offsetValue);
                                    }
                                }
                                if (limitExprNode != null) {
                                    Long limitValue = MqlFunctionUtils.getLimitValue(getContext(), limitExprNode, inputStreamDatum);
                                    if (limitValue != null) {
                                        groupStream = groupStream.limit(limitValue);
                                    }
                                }
                                Stream<MqlDatum> resultStream = groupStream.map(getGroupMapFunction(inputStreamDatum));
                                return resultStream.collect(getArrayCollector(getOutputArrayMqlSchema(), isMapEntries()));
                            }

                        });

        // The whole input stream is consumed here; the finishing function above runs once, after
        // all datums are grouped.
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = inputStreamDatum.collect(resultCollector);
        return arrayBuilder.build();
    }

    /**
     * A HashMap gives no defined group order, so output order is meaningful only when order-by
     * nodes are present or a subclass overrides this supplier.
     */
    protected Supplier<Map<GroupKey, List<MqlDatum>>> getGroupBySupplier() {
        return HashMap::new;
    }

    /**
     * Processes each variable expression in list order; each one's pass over all groups finishes
     * before the next expression starts. The supplier builds a fresh entry stream per expression
     * because a stream cannot be reused.
     */
    protected void applyVarFunctions(MqlStreamDatum inputStreamDatum, List<VarExpr> varExprNodes, Map<GroupKey, List<MqlDatum>> groups, VarResultApplier applier) {
        if (varExprNodes != null && !varExprNodes.isEmpty()) {
            Supplier<Stream<Map.Entry<GroupKey, List<MqlDatum>>>> streamSupplier =
                    () -> groups.entrySet().stream();
            for (VarExpr varExpr : varExprNodes) {
                String variable = varExpr.getVariable();
                ELNode exprNode = varExpr.getExprNode();
                // Whether the expression is evaluated as an aggregate is decided once per
                // expression, then passed to the subclass consumer for every group.
                Boolean isAggregation =
                        MqlFunctionUtils.isAggregationContext(getContext(), exprNode);
                streamSupplier.get().forEach(getVarConsumer(inputStreamDatum, variable, exprNode, isAggregation, applier));
            }
        }
    }

    /**
     * Converts one group entry into the datum emitted in the result array.
     */
    protected abstract Function<Map.Entry<GroupKey, List<MqlDatum>>, MqlDatum> getGroupMapFunction(MqlDatum inputStreamDatum);

    /**
     * Decides whether a group survives the having clause.
     */
    protected abstract Predicate<Map.Entry<GroupKey, List<MqlDatum>>> getFilterFunction(MqlDatum inputStreamDatum, ELNode havingExprNode, boolean isAggregation);

    /**
     * Builds the per-group action that evaluates a variable expression and hands the result to the
     * given applier.
     */
    protected abstract Consumer<Map.Entry<GroupKey, List<MqlDatum>>> getVarConsumer(MqlDatum inputStreamDatum, String variable, ELNode exprNode, boolean isAggregation, VarResultApplier applier);

    protected abstract VarResultApplier getLetApplier();

    protected abstract VarResultApplier getSetApplier();

    /**
     * Sorts are chained from the last order-by node to the first, so the first node's sort runs
     * last and decides the final order.
     */
    protected Stream<Map.Entry<GroupKey, List<MqlDatum>>> applyOrderBy(MqlDatum input, Stream<Map.Entry<GroupKey, List<MqlDatum>>> groupStream) {
        checkCanceled();
        Iterator<OrderByNode> orderByNodeIt = getOrderByNodes().descendingIterator();
        while (orderByNodeIt.hasNext()) {
            OrderByNode orderByNode = orderByNodeIt.next();
            groupStream = groupStream.sorted(getComparator(input, orderByNode.getELNode(), orderByNode.isReversed()));
        }
        return groupStream;
    }

    /**
     * Receives a computed variable value together with the group it was computed for; the let and
     * set cases each supply their own implementation.
     */
    protected interface VarResultApplier {

        void apply(Object value, String variable, Map.Entry<GroupKey, List<MqlDatum>> group);
    }

    /**
     * Writes the value under the key into every datum of the group that is a StoreDatum; other
     * datums are skipped without error.
     */
    protected void storeInGroupValues(String key, Object value, List<MqlDatum> values) {
        for (MqlDatum datum : values) {
            if (datum instanceof StoreDatum) {
                ((StoreDatum) datum).storeValue(key, value);
            }
        }
    }

    /**
     * Supplies the datum an order-by expression is evaluated against for a given group.
     */
    protected abstract MqlDatum getComparatorDatum(MqlDatum datum, Map.Entry<GroupKey, List<MqlDatum>> group);

    /**
     * The comparator calls getComparatorDatum for both groups on every comparison. It then
     * delegates to the inherited compare with the reversed flag, so descending order is handled
     * there.
     */
    protected Comparator<Map.Entry<GroupKey, List<MqlDatum>>> getComparator(MqlDatum datum, ELNode orderByExprNode, boolean reversed) {
        return new Comparator<Map.Entry<GroupKey, List<MqlDatum>>>() {

            @Override
            public int compare(Map.Entry<GroupKey, List<MqlDatum>> group1, Map.Entry<GroupKey, List<MqlDatum>> group2) {
                MqlDatum datum1 = getComparatorDatum(datum, group1);
                MqlDatum datum2 = getComparatorDatum(datum, group2);
                return AbstractGroupByCollectFunction.this.compare(orderByExprNode,
                        datum1, datum2, reversed);
            }
        };
    }

    /**
     * With exactly one key, that key's expression, alias and path/variable are printed as separate
     * arguments. With several keys, they are folded into one string by toString.
     */
    protected void print(String name, StringBuilder buf) {
        if (hasSingleGroupByKey()) {
            GroupByKey groupByKey = getSingleGroupByKey();
            print(name, buf, groupByKey.getGroupByExprNode(), optional(groupByKey.getGroupByAlias()), optional(groupByKey.getGroupByPath(), groupByKey.getGroupByVariable()),
                    optional(orderByNodes), optional(offsetExprNode), optional(limitExprNode));
        } else {
            print(name, buf, toString(groupByKeys), optional(orderByNodes), optional(offsetExprNode),
                    optional(limitExprNode));
        }
    }

    /**
     * Produces "keys(" followed by one parenthesised group per key, holding its expression, alias
     * and path/variable. Groups and fields are separated by comma(buf) calls.
     */
    protected String toString(List<GroupByKey> groupByKeys) {
        StringBuilder buf = new StringBuilder();
        buf.append("keys(");
        boolean first = true;
        for (GroupByKey groupByKey: groupByKeys) {
            if (!first) {
                comma(buf);
            }
            buf.append("(");
            buf.append(groupByKey.getGroupByExprNode());
            comma(buf);
            buf.append(optional(groupByKey.getGroupByAlias()));
            comma(buf);
            buf.append(optional(groupByKey.getGroupByPath(), groupByKey.getGroupByVariable()));
            buf.append(")");
            first = false;
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * A null list prints as ",", and an empty list prints as an empty string. For example, nodes a
     * ascending and b descending give "a,asc,b,desc".
     */
    protected String optional(LinkedList<OrderByNode> orderByNodes) {
        if (orderByNodes == null) {
            return ",";
        }
        StringBuilder buf = new StringBuilder();
        int orderBySize = orderByNodes.size();
        for (int i = 0; i < orderBySize; i++) {
            OrderByNode orderBy = orderByNodes.get(i);
            buf.append(orderBy.getELNode());
            buf.append(",");
            buf.append(orderBy.isReversed() ? "desc" : "asc");
            if (i < orderBySize - 1) {
                buf.append(",");
            }
        }
        return buf.toString();
    }

    /**
     * Copies the having, let, limit, offset, order-by and set parts through copy(). Let, set and
     * order-by entries are appended to the target through its add methods, keeping their order.
     * Order-by nodes are rebuilt with the copied expression and the same reversed flag.
     */
    protected void finalizeGroupByCollectFuncCopy(AbstractGroupByCollectFunction copy) {
        finalizeCollectFunctionCopy(copy);
        copy.havingExprNode = copy(havingExprNode);
        if (letNodes != null) {
            for (VarExpr node : letNodes) {
                copy.addLetExprNode(node.getVariable(), copy(node.getExprNode()));
            }
        }
        copy.limitExprNode = copy(limitExprNode);
        copy.offsetExprNode = copy(offsetExprNode);
        if (orderByNodes != null) {
            for (OrderByNode node : orderByNodes) {
                copy.addOrderBy(new OrderByNode(copy(node.getELNode()), node.isReversed()));
            }
        }
        if (setNodes != null) {
            for (VarExpr node : setNodes) {
                copy.addSetExprNode(node.getVariable(), copy(node.getExprNode()));
            }
        }
    }

    /**
     * Returns a new list holding one GroupByKey built from each source key through the GroupByKey
     * constructor that takes a key.
     */
    protected List<GroupByKey> copy(List<GroupByKey> groupByKeys) {
        List<GroupByKey> copy = new ArrayList<>();
        for (GroupByKey groupByKey : groupByKeys) {
            copy.add(new GroupByKey(groupByKey));
        }
        return copy;
    }

    /**
     * Pairs a variable name with the expression whose per-group result is stored under that name.
     */
    public static class VarExpr {

        private String variable;

        private ELNode exprNode;


        public VarExpr(String variable, ELNode exprNode) {
            this.variable = variable;
            this.exprNode = exprNode;
        }

        public String getVariable() {
            return variable;
        }

        public ELNode getExprNode() {
            return exprNode;
        }
    }
}
