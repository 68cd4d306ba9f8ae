/*
 * Assigns placeholder output schemas across an MQL function tree: depending on the node kind, a
 * function gets a plain unknown schema, an unknown wrapping a record, an unknown wrapping an
 * array, or an unknown wrapping a map-entry array. Visits run from parent to child, and each node
 * is marked before its child or children are visited. Pass-through stream steps only forward the
 * visit, so they keep whatever schema they had. Expressions attached to nodes are scanned for
 * sub-queries, predicate paths and parameterized calls, and the function trees found inside them
 * are visited with this same setter, so nested queries are marked as well.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.List;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.UnknownMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * <p>
 * Apply this "visitor" on a MQL Function tree in order to initialize {@link MqlFunction#outputMqlSchema}
 * </p>
 * 
 *
 */
public class MqlFunctionUnknownSchemaSetter extends AbstractMqlFunctionVisitor<Boolean> {

    public MqlFunctionUnknownSchemaSetter(MqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    /**
     * Entry point; accept dispatches to the visit method that matches the concrete function type,
     * so the walk can begin at any node, not only at a MainFunction.
     */
    public void apply(AbstractMqlFunction mqlFunction) {
        mqlFunction.accept(this);
    }

    protected UnknownMqlSchema unknown() {
        return new UnknownMqlSchema();
    }

    /**
     * Each helper builds a new schema object on every call, so no two functions share one mutable
     * schema instance.
     */
    protected UnknownMqlSchema unknownRecord() {
        UnknownMqlSchema schema = new UnknownMqlSchema();
        schema.setEncapsulatedSchema(new RecordMqlSchema());
        return schema;
    }

    protected UnknownMqlSchema unknownArray() {
        UnknownMqlSchema schema = new UnknownMqlSchema();
        schema.setEncapsulatedSchema(new ArrayMqlSchema());
        return schema;
    }

    /**
     * An array schema flagged as holding map entries, wrapped in an unknown; setFromUnknownSchema
     * uses it for iterations in map-entry context.
     */
    protected UnknownMqlSchema unknownMap() {
        UnknownMqlSchema schema = new UnknownMqlSchema();
        ArrayMqlSchema mapSchema = new ArrayMqlSchema();
        mapSchema.setMapEntries(true);
        schema.setEncapsulatedSchema(mapSchema);
        return schema;
    }

    /**
     * Every caller here (record, conditional, array, union-all, with) gets an unknown record
     * schema, including the array and union nodes. Children are then visited in index order; with
     * zero children, only the node itself is marked.
     */
    protected Boolean visitChildren(AbstractMqlFunction function) {
        function.setOutputMqlSchema(this.unknownRecord());
        for (int i = 0; i < function.getChildrenSize(); i++) {
            AbstractMqlFunction mqlFunc = function.getChild(i);
            mqlFunc.accept(this);
        }
        return true;
    }

    @Override
    public Boolean visitRoot(MainFunction mainFunction) {
        // The root gets a plain unknown, and the result of visiting its single child is returned
        // unchanged.
        mainFunction.setOutputMqlSchema(unknown());
        return mainFunction.getSingleChild().accept(this);
    }

    @Override
    public Boolean visitRecord(RecordFunction recordFunction) {
        return visitChildren(recordFunction);
    }

    @Override
    public Boolean visitAssign(AssignFunction assignFunction) {
        assignFunction.setOutputMqlSchema(unknown());
        return assignFunction.getSingleChild().accept(this);
    }

    @Override
    public Boolean visitConditional(ConditionalFunction conditionalFunction) {
        // Condition expressions are scanned before the branches, so sub-queries used in conditions
        // are marked as well as those in the branch bodies.
        for (ELNode conditionNode : conditionalFunction.getConditionNodes()) {
            visitELNodeForExternalNodes(conditionNode);
        }
        return visitChildren(conditionalFunction);
    }

    @Override
    public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
        // An expression leaf has no child functions, so the only nested trees reachable from it
        // are those inside its expression.
        visitELNodeForExternalNodes(exprEvalFunction.getExprNode());
        exprEvalFunction.setOutputMqlSchema(unknown());
        return true;
    }

    @Override
    public Boolean visitFrom(FromFunction fromFunction) {
        // The source is scanned only when it is an expression; for other kinds of source, no EL
        // node is inspected.
        if (fromFunction.hasExpressionSourceNode()) {
            visitELNodeForExternalNodes(fromFunction.getSourceNode());
        }
        // The schema is set before the child is visited, so it is already in place while the
        // subtree below is processed.
        setFromUnknownSchema(fromFunction);
        return visitSingleChild(fromFunction);
    }

    @Override
    public Boolean visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
        setFromUnknownSchema(fromRecursiveFunction);
        return visitSingleChild(fromRecursiveFunction);
    }

    @Override
    public Boolean visitMultiFrom(MultiFromFunction multiFromFunction) {
        // The whole IterParam chain is scanned, not just its head, because each linked parameter
        // may carry its own expression source.
        visitELNodeForExternalNodes(multiFromFunction.getIterParam());
        setFromUnknownSchema(multiFromFunction);
        return visitSingleChild(multiFromFunction);
    }

    /**
     * isMapEntryContext picks the shape. An iteration in map-entry context gets unknownMap (an
     * array flagged as map entries); any other iteration gets a plain unknownArray.
     */
    protected void setFromUnknownSchema(AbstractIterFunction iterFunc) {
        MqlSchema mqlSchema = null;
        if (isMapEntryContext(iterFunc)) {
            mqlSchema = unknownMap();
        } else {
            mqlSchema = unknownArray();
        }
        iterFunc.setOutputMqlSchema(mqlSchema);
    }

    /**
     * Sets no schema on the function itself; the visit is forwarded to its single child, and that
     * child's result is returned.
     */
    protected Boolean visitStandardStreamFunction(AbstractMqlFunction function) {
        return function.getSingleChild().accept(this);
    }

    @Override
    public Boolean visitUnnest(UnnestFunction unnestFunction) {
        if (unnestFunction.hasExpressionSourceNode()) {
            visitELNodeForExternalNodes(unnestFunction.getSourceNode());
        }
        return visitStandardStreamFunction(unnestFunction);
    }

    @Override
    public Boolean visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
        return visitStandardStreamFunction(unnestRecursiveFunction);
    }

    @Override
    public Boolean visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
        visitELNodeForExternalNodes(multiUnnestFunction.getIterParam());
        return visitSingleChild(multiUnnestFunction);
    }

    @Override
    public Boolean visitIndex(IndexFunction indexFunction) {
        return visitStandardStreamFunction(indexFunction);
    }

    /**
     * With a child, a let acts as a stream step and only forwards the visit. Without one, it is a
     * terminal node and receives a plain unknown schema instead.
     */
    @Override
    public Boolean visitLet(AbstractLetFunction letFunction) {
        visitELNodeForExternalNodes(letFunction.getExprNode());
        if (letFunction.hasSingleChild()) {
            return visitStandardStreamFunction(letFunction);
        }
        letFunction.setOutputMqlSchema(unknown());
        return true;
    }

    /**
     * Same rule as visitLet: it forwards when a child is present, and otherwise it is marked with
     * a plain unknown.
     */
    @Override
    public Boolean visitSet(AbstractSetFunction setFunction) {
        visitELNodeForExternalNodes(setFunction.getExprNode());
        if (setFunction.hasSingleChild()) {
            return visitStandardStreamFunction(setFunction);
        }
        setFunction.setOutputMqlSchema(unknown());
        return true;
    }

    @Override
    public Boolean visitWhere(WhereFunction whereFunction) {
        visitELNodeForExternalNodes(whereFunction.getWhereExprNode());
        return visitStandardStreamFunction(whereFunction);
    }

    @Override
    public Boolean visitJoin(AbstractJoinFunction joinFunction) {
        if (joinFunction.hasExpressionSourceNode()) {
            visitELNodeForExternalNodes(joinFunction.getSourceNode());
        }
        visitELNodeForExternalNodes(joinFunction.getJoinConditionExpr());
        return visitStandardStreamFunction(joinFunction);
    }

    @Override
    public Boolean visitOrderBy(OrderByFunction orderByFunction) {
        visitELNodeForExternalNodes(orderByFunction.getOrderByExpr());
        return visitStandardStreamFunction(orderByFunction);
    }

    @Override
    public Boolean visitLimit(LimitFunction limitFunction) {
        visitELNodeForExternalNodes(limitFunction.getLimitExprNode());
        return visitStandardStreamFunction(limitFunction);
    }

    @Override
    public Boolean visitOffset(OffsetFunction offsetFunction) {
        visitELNodeForExternalNodes(offsetFunction.getOffsetExprNode());
        return visitStandardStreamFunction(offsetFunction);
    }

    /**
     * Collect functions set no schema here and descend through the inherited visitSingleChild.
     */
    protected Boolean visitCollect(AbstractCollectFunction collectFunction) {
        return visitSingleChild(collectFunction);
    }

    @Override
    public Boolean visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction) {
        return visitCollect(mapAndCollectFunction);
    }

    @Override
    public Boolean visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
        return visitCollect(partialAggFunction);
    }

    @Override
    public Boolean visitFullAggregation(FullAggregationCollectFunction fullAggFunction) {
        // Directly under a group-by, a full aggregation is handled as a plain stream step;
        // anywhere else, it is treated as a collect. In both cases, its single child is what gets
        // visited next.
        if (fullAggFunction.getParent() instanceof GroupByCollectFunction) {
            return visitStandardStreamFunction(fullAggFunction);
        } else {
            return visitCollect(fullAggFunction);
        }
    }

    /**
     * Let, set and having expressions are each guarded by their has-check and scanned in that
     * order, so an absent group is skipped rather than iterated.
     */
    protected void visitELNodesInGroupByContext(AbstractGroupByCollectFunction groupByFunc) {
        if (groupByFunc.hasLetExprNodes()) {
            for (ELNode exprNode : groupByFunc.getLetExprNodes()) {
                visitELNodeForExternalNodes(exprNode);
            }
        }
        if (groupByFunc.hasSetExprNodes()) {
            for (ELNode exprNode : groupByFunc.getSetExprNodes()) {
                visitELNodeForExternalNodes(exprNode);
            }
        }
        if (groupByFunc.hasHavingExprNode()) {
            visitELNodeForExternalNodes(groupByFunc.getHavingExprNode());
        }
    }

    @Override
    public Boolean visitGroupBy(GroupByCollectFunction groupByFunc) {
        // Group-by key expressions are scanned before the let, set and having expressions, and
        // before the child is visited.
        groupByFunc.getGroupByExprs().stream().forEach(e -> visitELNodeForExternalNodes(e));
        visitELNodesInGroupByContext(groupByFunc);
        return visitCollect(groupByFunc);
    }

    @Override
    public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
        groupByGroupAsFunc.getGroupByExprs().stream().forEach(e -> visitELNodeForExternalNodes(e));
        visitELNodesInGroupByContext(groupByGroupAsFunc);
        return visitCollect(groupByGroupAsFunc);
    }

    @Override
    public Boolean visitArray(ArrayFunction arrayFunction) {
        return visitChildren(arrayFunction);
    }

    @Override
    public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
        return visitChildren(unionAllFunction);
    }

    @Override
    public Boolean visitWith(WithFunction withFunction) {
        return visitChildren(withFunction);
    }

    /**
     * Iso nodes are left as they are: no schema is set and nothing beneath them is visited.
     */
    @Override
    public Boolean visitIso(IsoFunction isoFunction) {
        return true;
    }

    /**
     * Walks the linked parameters through next() until null, so a null head scans nothing. Only
     * parameters whose source is an expression are inspected.
     */
    protected void visitELNodeForExternalNodes(IterParam iterParam) {
        for (IterParam param = iterParam; param != null; param = param.next()) {
            if (param.hasExpressionSourceNode()) {
                this.visitELNodeForExternalNodes(param.getSourceNode());
            }
        }
    }

    @Override
    protected void visitELNodeForExternalNodes(ELNode node) {
        // Nodes that hasTags reports for these three tags are returned from at once, with no
        // expression visitor built for them.
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            return;
        }
        // A new visitor is built on each call, with the ALL conditional visit policy, and its
        // visitExternal override looks for nested function trees.
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
            @Override
            public Boolean visitExternal(ELNode externalNode) {

                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    // The nested query's tree is visited with the enclosing schema setter, not
                    // with this expression visitor, so its functions get schemas too.
                    subQueryELNode.getFunction().accept(MqlFunctionUnknownSchemaSetter.this);

                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Predicates are visited with this expression visitor, so sub-queries and
                    // calls inside path predicates are found by the same checks.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    paramWithCallNode.getFunction().accept(MqlFunctionUnknownSchemaSetter.this);
                }

                // Hands off to the base handling, so the default processing of the external node
                // still runs after any nested tree has been visited.
                return super.visitExternal(externalNode);
            }
        };
        node.accept(subQueryVisitor);
    }

}
