/*
 * Walks a compiled MQL function tree once, starting from its main function, to give each
 * aggregation function call in expression, having, let and set clauses a unique store variable
 * name, and to remember which scope owns each name. The visit mirrors the tree.
 * Aggregation-collect, group-by and expression functions each open a scope node (AggVarNode) under
 * the current one. Assign, let, set and with functions push their target name onto a path that
 * feeds the generated names. Expressions are scanned for sub-queries, path predicates and
 * parameterized-with calls, which are then visited in turn. init must run before reset, which
 * clears the store entries of a function's scope and of every scope nested in it.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractGroupByCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractJoinFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractLetFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractSetFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ArrayFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AssignFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ConditionalFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.ExpressionEvalFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.FromFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.FromRecursiveFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.FullAggregationCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByGroupAsCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.IndexFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.IsoFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.LimitFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MapAndCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionsVisitor;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MultiFromFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MultiUnnestFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.OffsetFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.OrderByFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.PartialAggregationCollectFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.RecordFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.UnionAllFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.UnnestFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.UnnestRecursiveFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.WhereFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.WithFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.parser.model.AggVariableNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * Every visit method here returns true, so the Boolean result carries no information; the work is
 * done through side effects on the scope tree, the used-names set and the expression nodes.
 */
public class AggregationVariableManager implements MqlFunctionsVisitor<Boolean> {
    
    /**
     * Supplies user variable names, aggregation and function-type lookups, DSL content and
     * exception logging, and holds the expression store that reset clears.
     */
    private MqlInterpreterContext interpreterContext;
    private Set<String> usedVariableNames; // Track used variable names to avoid collision
    /**
     * Maps each aggregation-collect, group-by or expression function to the scope node created for
     * it, so reset can find which variables to clear; filled by the visit methods.
     */
    private Map<AbstractMqlFunction, AggVarNode> func2Node;
    /**
     * Top scope, of type NONE, created by init; scopes with no type of their own fall back to it
     * when no closer ancestor has a type.
     */
    private AggVarNode root;
    /**
     * Scope that receives new aggregation variables and new child scopes; null before and after
     * init.
     */
    private AggVarNode currentAggVarNode;

    /**
     * Enclosing scopes of currentAggVarNode, innermost on top; the current node itself is not on
     * this stack.
     */
    private Stack<AggVarNode> aggVarNodeStack = new Stack<>();
    
    // Path of the visited structure
    // E.g. item.points
    private Stack<String> pathStack = new Stack<>();
    
    // Currently visited parameterized with
    private Stack<VisitedParamWith> visitedParameterizedWithStack = new Stack<>();

    /**
     * Seeding the names set with the user variables makes getUniqueAggVariableName step around
     * them, so a generated name never equals a user variable. The set is never cleared, so names
     * stay unique across repeated init calls on the same manager.
     */
    public AggregationVariableManager(MqlInterpreterContext interpreterContext){
        this.interpreterContext = interpreterContext;
        this.usedVariableNames = new HashSet<>();
        this.usedVariableNames.addAll(interpreterContext.getUserVariables());
        this.func2Node = new HashMap<>();
    }

    /**
     * Root is entered while currentAggVarNode is null, so it gets no parent and is not pushed; the
     * matching exit then finds the stack empty and sets the current node back to null.
     */
    public void init (MainFunction mainFunction) {
        root = new AggVarNode(this.interpreterContext, AggregationContext.Type.NONE);
        enterAggVarNode(root);
        mainFunction.accept(this);
        exitAggVarNode();
    }

    /**
     * Functions that got no scope during the walk, such as a where or record function, are
     * ignored. For a group-by, the reset also reaches expression scopes opened inside it, because
     * AggVarNode.reset recurses into children.
     */
    public void reset(AbstractMqlFunction function) {
        AggVarNode aggVarNode = func2Node.get(function);
        if(aggVarNode != null) {
            aggVarNode.reset();
        }
    }

    @Override
    public Boolean visitRoot(MainFunction mainFunction) {
        return visitChildren(mainFunction);
    }

    @Override
    public Boolean visitRecord(RecordFunction recordFunction) {
        return visitChildren(recordFunction);
    }
    
    @Override
    public Boolean visitAssign(AssignFunction assignFunction) {
        // The target name becomes a path segment, so aggregation calls found inside this
        // assignment are named after it; for example, target total gives $sum_for_total.
        pushPath(assignFunction.getTargetName());
        visitChildren(assignFunction);
        popPath();
        return true;
    }
    
    @Override
    public Boolean visitConditional(ConditionalFunction conditionalFunction) {
        List<ELNode> conditionNodes = conditionalFunction.getConditionNodes();
        for (ELNode conditionNode : conditionNodes) {
            // Conditions are only scanned for nested sub-queries, predicates and
            // parameterized-with calls; aggregation calls in them are not named here.
            visitELNodeForAggregationContext(conditionNode);
        }
        return visitChildren(conditionalFunction);
    }

    @Override
    public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
        // No type is given, so the scope inherits the type of its nearest typed ancestor, for
        // example PARTIAL when it sits inside a partial aggregation collect.
        AggVarNode aggVarNode = new AggVarNode(this.interpreterContext);
        func2Node.put(exprEvalFunction, aggVarNode);
        enterAggVarNode(aggVarNode);
        ELNode exprNode = exprEvalFunction.getExprNode();
        // Naming runs while this scope is current, so the names are registered here and cleared
        // when this expression function is reset; any scopes opened for sub-queries found next
        // become its children.
        addExprNodeToAggFuncCollector(exprNode);
        visitELNodeForAggregationContext(exprNode);
        exitAggVarNode();
        return true;
    }

    @Override
    public Boolean visitFrom(FromFunction fromFunction) {
        // Only an expression source can hold sub-queries worth scanning; otherwise just the child
        // functions are visited.
        if (fromFunction.hasExpressionSourceNode()) {
            ELNode sourceExpr = fromFunction.getSourceNode();
            visitELNodeForAggregationContext(sourceExpr);
        }
        return visitChildren(fromFunction);
    }

    @Override
    public Boolean visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
        return visitChildren(fromRecursiveFunction);
    }

    @Override
    public Boolean visitMultiFrom(MultiFromFunction multiFromFunction) {
        // Walks the whole chain of iteration parameters, not only the first one.
        visitELNodeForAggregationContext(multiFromFunction.getIterParam());
        return visitChildren(multiFromFunction);
    }

    @Override
    public Boolean visitUnnest(UnnestFunction unnestFunction) {
        if (unnestFunction.hasExpressionSourceNode()) {
            ELNode sourceExpr = unnestFunction.getSourceNode();
            visitELNodeForAggregationContext(sourceExpr);
        }
        return visitChildren(unnestFunction);
    }

    @Override
    public Boolean visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
        return visitChildren(unnestRecursiveFunction);
    }

    @Override
    public Boolean visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
        visitELNodeForAggregationContext(multiUnnestFunction.getIterParam());
        return visitChildren(multiUnnestFunction);
    }

    @Override
    public Boolean visitIndex(IndexFunction indexFunction) {
        ELNode indexVariableStartValue = indexFunction.getIndexVariableStartValue();
        // A start value with no children is skipped rather than scanned.
        if (indexVariableStartValue != null && indexVariableStartValue.hasChildren()) {
            visitELNodeForAggregationContext(indexFunction.getIndexVariableStartValue());
        }
        return visitChildren(indexFunction);
    }

    @Override
    public Boolean visitLet(AbstractLetFunction letFunction) {
        // The variable is pushed before its expression is scanned, so sub-queries inside that
        // expression also see it in the path.
        pushPath(letFunction.getVariable());
        visitELNodeForAggregationContext(letFunction.getExprNode());
        visitChildren(letFunction);
        popPath();
        return true;
    }
    
    @Override
    public Boolean visitSet(AbstractSetFunction setFunction) {
        pushPath(setFunction.getVariable());
        visitELNodeForAggregationContext(setFunction.getExprNode());
        visitChildren(setFunction);
        popPath();
        return true;
    }
    
    @Override
    public Boolean visitWhere(WhereFunction whereFunction) {
        visitELNodeForAggregationContext(whereFunction.getWhereExprNode());
        visitChildren(whereFunction);
        return true;
    }
    
    @Override
    public Boolean visitJoin(AbstractJoinFunction joinFunction) {
        if (joinFunction.hasExpressionSourceNode()) {
            ELNode sourceExpr = joinFunction.getSourceNode();
            visitELNodeForAggregationContext(sourceExpr);
        }
        // The join condition is scanned in every case, after the optional source expression.
        visitELNodeForAggregationContext(joinFunction.getJoinConditionExpr());
        return visitChildren(joinFunction);
    }
    
    @Override
    public Boolean visitOrderBy(OrderByFunction orderByFunction) {
        visitELNodeForAggregationContext(orderByFunction.getOrderByExpr());
        return visitChildren(orderByFunction);
    }
    
    @Override
    public Boolean visitLimit(LimitFunction limitFunction) {
        visitELNodeForAggregationContext(limitFunction.getLimitExprNode());
        return visitChildren(limitFunction);
    }
    
    @Override
    public Boolean visitOffset(OffsetFunction offsetFunction) {
        visitELNodeForAggregationContext(offsetFunction.getOffsetExprNode());
        return visitChildren(offsetFunction);
    }
    
    @Override
    public Boolean visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction) {
        return visitChildren(mapAndCollectFunction);
    }

    @Override
    public Boolean visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
        return visitAggregationCollectFunction(partialAggFunction,
                AggregationContext.Type.PARTIAL);
    }

    @Override
    public Boolean visitFullAggregation(FullAggregationCollectFunction fullAggFunction) {
        return visitAggregationCollectFunction(fullAggFunction,
                AggregationContext.Type.FULL);
    }
    
    /**
     * The scope carries an explicit PARTIAL or FULL type, which nested scopes without a type
     * inherit; addExprNodeToAggFuncCollector reads it to decide the kind of each variable.
     */
    protected boolean visitAggregationCollectFunction (AbstractCollectFunction aggCollectFunction, AggregationContext.Type aggCtxType) {
        // Enter aggregation node
        AggVarNode aggVarNode = new AggVarNode(this.interpreterContext, aggCtxType);
        func2Node.put(aggCollectFunction, aggVarNode);
        this.enterAggVarNode(aggVarNode);
        
        // Visit input, accumulate/final expressions as well as sub actions
        visitChildren(aggCollectFunction);
        
        // Exit aggregation node
        this.exitAggVarNode();
        
        return true;
    }
    
    @Override
    public Boolean visitGroupBy(GroupByCollectFunction groupByFunction) {
        return visitGroupByCollectFunction(groupByFunction);
    }
    
    @Override
    public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunction) {
        return visitGroupByCollectFunction(groupByGroupAsFunction);
    }
    
    @Override
    public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
        return visitChildren(unionAllFunction);
    }
    
    @Override
    public Boolean visitArray(ArrayFunction arrayFunction) {
        return visitChildren(arrayFunction);
    }
    
    @Override
    public Boolean visitWith(WithFunction withFunction) {
        pushPath(withFunction.getVariable());
        visitChildren(withFunction);
        popPath();
        return true;
    }
    
    @Override
    public Boolean visitIso(IsoFunction isoFunction) {
        // Children of an iso function are not visited, so aggregation calls below it get no
        // variable names from this manager.
        return true;
    }
    
    /**
     * Children are visited in index order, and that order decides how names are handed out: when
     * two sibling sum calls share the same path, the first gets the plain name and the second gets
     * the _2 suffix.
     */
    protected boolean visitChildren(AbstractMqlFunction function) {
        for (int i = 0; i < function.getChildrenSize(); ++i) {
            function.getChild(i).accept(this);
        }
        return true;
    }    
    
    protected boolean visitGroupByCollectFunction(AbstractGroupByCollectFunction function) {
        // Enter group by node
        AggVarNode aggVarNode = new AggVarNode(this.interpreterContext);
        func2Node.put(function, aggVarNode);
        this.enterAggVarNode(aggVarNode);
        // Grouping keys are only scanned for nested queries and calls; aggregation calls in them
        // get no variables.
        function.getGroupByExprs().stream().forEach(e -> visitELNodeForAggregationContext(e));
        if (function.hasHavingExprNode()) {
            ELNode exprNode = function.getHavingExprNode();
            addExprNodeToAggFuncCollector(exprNode);
            visitELNodeForAggregationContext(exprNode);
        }
        if (function.hasLetExprNodes()) {
            for (ELNode exprNode : function.getLetExprNodes()) {
                addExprNodeToAggFuncCollector(exprNode);
                visitELNodeForAggregationContext(exprNode);
            }
        }
        if (function.hasSetExprNodes()) {
            for (ELNode exprNode : function.getSetExprNodes()) {
                addExprNodeToAggFuncCollector(exprNode);
                visitELNodeForAggregationContext(exprNode);
            }
        }
        
        // Visit sub actions
        visitChildren(function);
        
        // Exit group by node
        this.exitAggVarNode();
        
        return true;
    }

    /**
     * A null parameter ends the loop at once. A parameter without an expression source is skipped,
     * but the chain still continues to the next one.
     */
    protected void visitELNodeForAggregationContext(IterParam iterParam) {
        IterParam param = iterParam;
        while (param != null) {
            if (param.hasExpressionSourceNode()) {
                visitELNodeForAggregationContext(param.getSourceNode());
            }
            
            // Next
            param = param.next();
        }
    }
    
    protected void visitELNodeForAggregationContext(ELNode node) {
        // Returns at once when hasTags reports these tags, before any visitor is built for the
        // node.
        if(node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            return;
        }
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
            @Override
            public Boolean visitExternal(ELNode externalNode) {
                 if (externalNode instanceof SubQueryELNode) {
                     SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                     // The sub-query's function tree is visited by this manager, so its scopes
                     // become children of the current scope and any path segments it pushes extend
                     // the current path.
                     subQueryELNode.getFunction().accept(AggregationVariableManager.this);
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    for(ELNode predicate : predicates) {
                        // Predicates are walked with this same visitor, so sub-queries and calls
                        // nested in a path predicate are handled too.
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    String paramWithName = paramWithCallNode.getName();
                    // A name already on the stack means the call re-enters a parameterized-with
                    // that is still being visited. Its body is not visited again, and the call
                    // fails only if an aggregation variable was created in a frame from the
                    // innermost one back to the matching entry.
                    if (isRecursiveParameterizedWith(paramWithName)) {
                        if (isAggContextInParameterizedWith(paramWithName)) {
                            // Not in first recursion entry
                            throw new MqlFunctionException(Messages.getMessage("AggregationFunction.notSupportedInRecursion", paramWithName));
                        }
                    } else if (paramWithCallNode.hasFunction()) {
                        // On first entry the body is visited inside a new stack frame, so
                        // aggregation variables created in it mark this frame.
                        AggregationVariableManager.this.enterParameterizedWith(paramWithName);
                        paramWithCallNode.getFunction().accept(AggregationVariableManager.this);
                        AggregationVariableManager.this.exitParameterizedWith();
                    }
                }
                return super.visitExternal(externalNode);
            }
        };
        node.accept(subQueryVisitor);
    }

    /**
     * Collects every call in the expression that the context reports as an aggregation function,
     * names each one after the current path, and attaches the name to the call node. A scope must
     * be current when this runs, which holds for both callers because each enters a scope first.
     */
    private void addExprNodeToAggFuncCollector(ELNode exprNode) {
        List<ELNode> aggFuncNodes = new ArrayList<>();
        BaseBooleanExprModelVisitor aggFuncCollector = new BaseBooleanExprModelVisitor() {
            @Override
            public Boolean visitFunctionCall(ELNode functionNode) {
                if (interpreterContext.isAggregationFunction(functionNode)) {
                    aggFuncNodes.add(functionNode);
                }
                return super.visitFunctionCall(functionNode);
            }
        };
        aggFuncCollector.setDslContent(interpreterContext.getDslContent());
        exprNode.accept(aggFuncCollector);
        if(!aggFuncNodes.isEmpty()) {
            // Get aggregation context type
            AggregationContext.Type currentAggContextType = this.currentAggVarNode.getCurrentAggContextType();

            // Get expression output path
            String outputPath = getCurrentPath();
            // Example: a path stack of item then points gives item.points and the suffix
            // item_points.
            String aggVarNameSuffix = outputPath.replace('.', '_');
            
            // Cache aggregation function nodes
            for (ELNode aggFuncNode : aggFuncNodes) {
                // Lowercasing makes SUM and sum share the same base name.
                String aggFuncName = (aggFuncNode.getImage()).toLowerCase();
                MqlFunctionException partialAggException = null;
                AggVariableNode.Kind aggVarNodeKind = AggVariableNode.Kind.AGGREGATION;
                // The kind changes only inside a partial aggregation: mixed functions become
                // STANDARD, and pure aggregation functions become ERROR with an exception that is
                // logged on the context rather than thrown, so the walk goes on; every other type
                // keeps AGGREGATION.
                if (currentAggContextType == AggregationContext.Type.PARTIAL) {
                    QueryLangFunction.FunctionType functionType = interpreterContext.getFunctionType(aggFuncNode);
                    if (functionType == QueryLangFunction.FunctionType.MIXED) {
                        aggVarNodeKind = AggVariableNode.Kind.STANDARD;
                    } else if (functionType == QueryLangFunction.FunctionType.AGGREGATION) {
                        aggVarNodeKind = AggVariableNode.Kind.ERROR;
                        partialAggException = new MqlFunctionException(Messages.getMessage("AggregationFunction.aggFuncInPartialAggContext", aggFuncName));
                        partialAggException.setRangeAndDslContent(aggFuncNode.getFullRange(), null);
                        interpreterContext.logException(partialAggException);
                    }
                }

                // Add aggregation function node to aggregation register
                String aggVariableName = getAggVariableName(aggFuncName, aggVarNameSuffix);
                // Registered on the current scope so that resetting the function owning that scope
                // clears the stored value.
                this.currentAggVarNode.addAggregationVariable(aggVariableName);
                
                // Add aggregation variable to the last child
                // Then the pre-aggregation interpreter can find it and create a variable to store
                // the result of pre-aggregation
                AggVariableNode aggVarNode = new AggVariableNode(ELNodeType.STRING_LITERAL, aggVariableName, aggVarNodeKind);
                aggFuncNode.addChild(aggVarNode);
                
                // Marks only the innermost parameterized-with frame, if there is one, so a later
                // recursive call to it or to an outer frame can be rejected.
                setAggContextInParamWith();
            }
        }
    }
    
    /**
     * Example: sum with suffix item_total gives $sum_for_item_total, while an empty or blank
     * suffix, as at top level with no path, gives just $sum. The result then goes through the
     * uniqueness check.
     */
    protected String getAggVariableName(String aggFuncName, String aggVarNameSuffix) {
        String prefix = ("$" + aggFuncName);
        String aggVariableName;
        if ((aggVarNameSuffix != null) && (!aggVarNameSuffix.trim().isEmpty())) {
            aggVariableName = prefix + "_for_" + aggVarNameSuffix;
        } else {
            aggVariableName = prefix;
        }
        return getUniqueAggVariableName(aggVariableName, usedVariableNames);
    }
    
    /**
     * Numbering starts at 2 because index is incremented before use: if $sum is taken, the next
     * tries are $sum_2, then $sum_3 and so on. The chosen name is added to the set, so it stays
     * reserved for all later calls.
     */
    protected String getUniqueAggVariableName(String name, Set<String> names) {
        int index = 1;
        String uniqueName = name;
        while (names.contains(uniqueName)) {
            ++index;
            uniqueName = name + "_" + index;
        }
        names.add(uniqueName);
        return uniqueName;
    }
    
    /**
     * A Stack iterates from bottom to top, so the outermost segment comes first: pushes of item
     * then points give item.points, and an empty stack gives an empty string.
     */
    protected String getCurrentPath() {
        StringBuilder buf = new StringBuilder();
        Iterator<String> iter = pathStack.iterator();
        boolean first = true;
        while (iter.hasNext()) {
            if (!first) {
                buf.append(".");
            }
            buf.append(iter.next());
            first = false;
        }
        return buf.toString();
    }
    
    protected void pushPath(String path) {
        pathStack.push(path);
    }
    
    protected void popPath() {
        pathStack.pop();
    }
    
    /**
     * Links the node as a child of the current scope before making it current, which builds the
     * tree that reset later walks.
     */
    protected void enterAggVarNode(AggVarNode node) {
        if(currentAggVarNode != null) {
            currentAggVarNode.addChild(node);
            aggVarNodeStack.push(currentAggVarNode);
        }
        currentAggVarNode = node;
    }
    
    /**
     * Must pair with enterAggVarNode; an empty stack means the root scope was just left.
     */
    protected void exitAggVarNode() {
        if(!aggVarNodeStack.isEmpty()) {
            currentAggVarNode = aggVarNodeStack.pop();
        } else {
            currentAggVarNode = null;
        }
    }

    /**
     * One scope in the tree built during the walk, holding the aggregation variable names created
     * while it was current. Its child list and name set are created lazily on first use.
     */
    private static class AggVarNode {

        private MqlInterpreterContext context;
        private AggVarNode parent;
        private List<AggVarNode> children;
        private Set<String> aggregationVariables;
        private AggregationContext.Type aggCtxType; // Null when inherited from the parent node

        public AggVarNode(MqlInterpreterContext context) {
            this(context, null);
        }

        public AggVarNode(MqlInterpreterContext context, AggregationContext.Type aggCtxType) {
            this.context = context;
            this.aggCtxType = aggCtxType;
        }

        public boolean hasChildren() {
            return this.children != null && !this.children.isEmpty();
        }

        private List<AggVarNode> getChildren() {
            if (this.children == null) {
                this.children = new ArrayList<>();
            }
            return this.children;
        }

        private boolean hasParent() {
            return this.parent != null;
        }

        private AggVarNode getParent() {
            return this.parent;
        }

        private void setParent(AggVarNode parent) {
            this.parent = parent;
        }

        public void addChild(AggVarNode child) {
            getChildren().add(child);
            child.setParent(this);
        }

        private AggregationContext.Type getAggCtxType() {
            return aggCtxType;
        }

        /**
         * Walks up the parents until one has a type; for example, an expression scope under a
         * group-by under a FULL aggregation gets FULL.
         */
        public AggregationContext.Type getCurrentAggContextType() {
            AggVarNode node = this;
            AggregationContext.Type type = node.getAggCtxType();
            while(type == null && node.hasParent()) {
                node = node.getParent();
                type = node.getAggCtxType();
            }
            return type;
        }

        public void addAggregationVariable(String aggVariable) {
            if (this.aggregationVariables == null) {
                this.aggregationVariables = new HashSet<>();
            }
            this.aggregationVariables.add(aggVariable);
        }

        /**
         * Puts null into the expression store for each variable of this scope, then recurses, so
         * every nested scope is cleared as well.
         */
        public void reset() {
            if (this.aggregationVariables != null) {
                for (String aggVar : aggregationVariables) {
                    context.getExprLangContext().getStore().put(aggVar, null);
                }
            }
            if (hasChildren()) {
                for (AggVarNode node : getChildren()) {
                    node.reset();
                }
            }
        }
    }
    
    /**
     * Pushed around the visit of a parameterized-with body; must pair with exitParameterizedWith.
     */
    protected void enterParameterizedWith(String name) {
        visitedParameterizedWithStack.push(new VisitedParamWith(name));
    }
    
    protected void setAggContextInParamWith() {
        if (!visitedParameterizedWithStack.isEmpty()) {
            visitedParameterizedWithStack.peek().setAggContext();
        }
    }
    
    /**
     * Matches case-insensitively anywhere on the stack, not only at the top.
     */
    protected boolean isRecursiveParameterizedWith(String name) {
        return visitedParameterizedWithStack.stream().anyMatch(vpw -> vpw.matches(name));
    }
    
    /**
     * Check whether AggregationContext is created inside the recursion.
     * Aggregation is not allowed in recursion. But aggregation is allowed from outside of the recursion.
     */
    protected boolean isAggContextInParameterizedWith(String name) {
        // Scans from the innermost frame outward, and the mark is checked before the name, so a
        // marked matching frame also yields true. Example: with stack A, B where only B is marked,
        // a call to A checks B first and returns true. With only A marked, a call to B matches the
        // unmarked B and stops with false.
        int size = visitedParameterizedWithStack.size();
        for (int index = size - 1; index >= 0; --index) {
            VisitedParamWith vpw = visitedParameterizedWithStack.get(index);
            if (vpw.isAggContext()) {
                // There is an AggregationContext in the recursion, aggregation function is not allowed here.
                return true;
            } else if (vpw.matches(name)) {
                // There is no AggregationContext between recursive entry point
                break;
            }
        }
        return false;
    }
    
    protected void exitParameterizedWith() {
        visitedParameterizedWithStack.pop();
    }
    
    
    /**
     * Stack frame for one parameterized-with being visited: its name, and whether an aggregation
     * variable was created while it was the innermost frame.
     */
    private static class VisitedParamWith {

        private String name;
        private boolean aggContext;
        
        public VisitedParamWith(String name) {
            this.name = name;
        }
        
        /**
         * Ignores case by lowering both names before comparing.
         */
        public boolean matches(String name) {
            return this.name.toLowerCase().equals(name.toLowerCase());
        }
        
        public void setAggContext() {
            this.aggContext = true;
        }
        
        public boolean isAggContext() {
            return this.aggContext;
        }
        
    }

}
