/*
 * Defines one visitor method for each kind of function node. Each node's accept method calls the
 * matching method and returns its result. The type parameter T lets a traversal compute a value
 * for each node, such as a result or a transformed tree. LET, SET and join nodes arrive through
 * their abstract base type, so a single method serves all of their variants.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

/**
 * Visitor over a tree of MQL functions: one method per kind of function, called by the accept
 * method of the function.
 */
public interface MqlFunctionsVisitor<T> {

    /**
     * Called for MainFunction, whether that node is the whole script, a sub-query or a
     * parameterized WITH. Its flags tell these cases apart.
     */
    T visitRoot(MainFunction mainFunction);

    T visitRecord(RecordFunction recordFunction);

    T visitAssign(AssignFunction assignFunction);

    T visitConditional(ConditionalFunction conditionalFunction);

    T visitExpression(ExpressionEvalFunction exprEvalFunction);

    T visitFrom(FromFunction fromFunction);

    T visitFromRecursive(FromRecursiveFunction fromRecursiveFunction);

    T visitMultiFrom(MultiFromFunction multiFromFunction);

    T visitUnnest(UnnestFunction unnestFunction);

    T visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction);

    T visitMultiUnnest(MultiUnnestFunction multiUnnestFunction);

    T visitIndex(IndexFunction indexFunction);

    /**
     * Both the single-datum and the stream LET variants arrive here. A visitor that must tell them
     * apart has to check the concrete type.
     */
    T visitLet(AbstractLetFunction letFunction);

    /**
     * Like visitLet, this takes the abstract base type, so the single and stream SET variants
     * share this method.
     */
    T visitSet(AbstractSetFunction setFunction);

    T visitWhere(WhereFunction whereFunction);

    /**
     * Inner and left outer joins both arrive here. The difference between them lies only in each
     * subclass's join step.
     */
    T visitJoin(AbstractJoinFunction joinFunction);

    T visitOrderBy(OrderByFunction orderByFunction);

    T visitLimit(LimitFunction limitFunction);

    T visitOffset(OffsetFunction offsetFunction);

    T visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction);

    T visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction);

    T visitFullAggregation(FullAggregationCollectFunction fullAggFunction);

    T visitGroupBy(GroupByCollectFunction groupByFunction);

    T visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunction);

    T visitUnionAll(UnionAllFunction unionAllFunction);

    T visitArray(ArrayFunction arrayFunction);

    T visitWith(WithFunction withFunction);

    T visitIso(IsoFunction isoFunction);
}
