/*
 * Walks a parsed MQL script before execution to build a tree of iteration scopes, one for each
 * FROM, UNNEST and JOIN, and records which names are index, depth and parent variables. The query,
 * select, assignment and expression visitors call one another recursively. enterIndexVarNode and
 * exitIndexVarNode keep the current scope and its ancestors on a stack, so nested sub-queries
 * become children of the scope they appear in. After the walk, init gives generated names to every
 * unnamed ancestor of a named index variable, and at run time incrementIndex,
 * initializeIndexVarStartValue and clear move, restart or discard the counters in that tree.
 * Parameterized WITH bodies are expanded on demand and tracked on a second stack, which stops
 * recursive expansion.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.RecursionNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WithNode;

public class CoreVariableManager {

	/**
	 * Prefix of generated index variable names; the counter value is appended, giving names such
	 * as $internal_index_variable_1.
	 */
	private static final String INTERNAL_INDEX_VAR_NAME = "$internal_index_variable_";

	/**
	 * Used only to look up the body of a parameterized WITH by name while expanding a call to it.
	 */
	private MqlInterpreterContext context;

	/**
	 * Scope with no iteration holder that sits above every top-level FROM; it counts as root
	 * because its parent stays null.
	 */
	private IndexVarNode root;

	/**
	 * Names of all registered index variables, both user-written and generated; contains checks
	 * this set together with depthVariables and parentVariablesMap, so all three share one name
	 * space.
	 */
	private Set<String> indexVariables;

	/**
	 * Maps each registered index variable to the scope node whose counter it reads and writes.
	 */
	private Map<String, IndexVarNode> varName2Node;

	/**
	 * Ancestors of currentIndexVarNode, innermost on top; exitIndexVarNode pops from it to step
	 * back out one level.
	 */
	private Stack<IndexVarNode> indexVarNodeStack = new Stack<IndexVarNode>();

	/**
	 * Scope under which newly entered nodes are linked as children; null before and after a walk.
	 */
	private IndexVarNode currentIndexVarNode;

	/**
	 * Source of the suffix for generated names; init resets it to zero and it is incremented
	 * before each use, so the first generated name ends in 1.
	 */
	private int counter = 0;

	/**
	 * Parameterized WITH bodies currently being expanded, innermost on top, each flagged once an
	 * index variable is declared while it is innermost.
	 */
	private Stack<VisitedParamWith> visitedParameterizedWithStack = new Stack<VisitedParamWith>();

	/**
	 * set of depth variable
	 */
	private Set<String> depthVariables;

	/**
	 * map of parent variable to mqlSchemaNodes
	 **/
	private Map<String, MqlSchema> parentVariablesMap;

	public CoreVariableManager(MqlInterpreterContext context) {
		this.context = context;
		this.indexVariables = new HashSet<String>();
		this.depthVariables = new HashSet<String>();
		this.parentVariablesMap = new HashMap<String, MqlSchema>();
		this.varName2Node = new HashMap<String, IndexVarNode>();
	}

	/**
	 * Builds the scope tree for the script in two passes: the walk links every FROM, UNNEST and
	 * JOIN under its enclosing scope and registers user-given index names, then every named
	 * scope's ancestors are named. Registrations from an earlier call stay in place until
	 * clear(true), so a name registered again makes registerIndexVariable throw.
	 */
	public void init(ScriptNode model) {
		this.counter = 0;
		this.root = new IndexVarNode(null);
		// Entering the root while no scope is current makes it current without pushing anything,
		// so the matching exit leaves currentIndexVarNode null.
		enterIndexVarNode(this.root);
		if (model.hasQueryNode()) {
			visitQueryNode(model.getQueryNode());
		}
		exitIndexVarNode();

		// Iterates over a copy because populateIndexVarNode adds generated names to
		// indexVariables, which would break an iterator over the live set.
		Set<String> foundIndexVariables = new HashSet<String>(this.indexVariables);

		for (Iterator<String> iter = foundIndexVariables.iterator(); iter.hasNext();) {
			String indexVar = iter.next();
			IndexVarNode indexVarNode = this.varName2Node.get(indexVar);
			populateIndexVarNode(indexVarNode);

		}
	}

	/**
	 * Climbs from a scope up to the root, naming each unnamed scope on the way, so every scope
	 * enclosing an index variable gets its own counter. Example: a user index on an UNNEST inside
	 * an unnamed FROM gives the FROM a name such as $internal_index_variable_1; already named
	 * ancestors keep their names but are still climbed past, and the root stops the climb.
	 */
	protected void populateIndexVarNode(IndexVarNode node) {
		if (node.isRoot()) {
			return;
		}
		if (!node.hasIndexVarName()) {
			// setIndexVarName also writes the generated name into the holder's parse node when it
			// has none.
			node.setIndexVarName(getInternalIndexVariable());
			registerIndexVariable(node.getIndexVarName(), node);
		}
		populateIndexVarNode(node.getParent());
	}

	/**
	 * return an internal variable for indexation like $internal_index_variable_1
	 */
	protected String getInternalIndexVariable() {
		// Pre-increment: after init resets the counter to 0, the first call returns the prefix
		// followed by 1 and the second by 2.
		this.counter += 1;
		return INTERNAL_INDEX_VAR_NAME + this.counter;
	}

	/**
	 * WITH definitions and SET expressions are visited in the current scope before the select
	 * part, then either every select of a UNION ALL or the single first select.
	 */
	protected void visitQueryNode(QueryNode queryNode) {
		if (queryNode.hasWithNodes()) {
			for (WithNode withNode : queryNode.getWithNodes()) {
				visitConditionalAssignHolder(withNode);
			}
		}
		if (queryNode.hasSetNodes()) {
			for (SetNode setNode : queryNode.getSetNodes()) {
				visitELNodeForExternalNodes(setNode.getELNode());
			}
		}
		if (queryNode.hasMultipleSelectNodes()) {
			visitUnionAll(queryNode);
		}
		else {
			visitSelectNode(queryNode.getFirstSelectNode());
		}
	}

	protected void visitUnionAll(QueryNode queryNode) {
		for (SelectNode selectNode : queryNode.getSelectNodes()) {
			visitSelectNode(selectNode);
		}
	}

	/**
	 * A select without FROM opens no scope; its ordering, paging and projection expressions are
	 * visited in the enclosing scope.
	 */
	protected void visitSelectNode(SelectNode selectNode) {
		if (selectNode.getFromNode() != null) {
			visitFromNode(selectNode, selectNode.getFromNode());
		}
		else {
			visitSelectWhat(selectNode);
		}
	}

	/**
	 * The source expression is visited before the new scope is entered, so a sub-query inside the
	 * source becomes a sibling of this FROM rather than its child. Everything after
	 * enterIndexVarNode, including the UNNEST chain, JOIN, GROUP BY and projection reached through
	 * visitUnnest, is nested under this FROM until the final exit.
	 */
	protected void visitFromNode(SelectNode parentSelectNode, FromNode fromNode) {
		IndexVarNode indexVarNode = new IndexVarNode(fromNode);
		if (fromNode.hasExpressionSourceNode()) {
			visitELNodeForExternalNodes(fromNode.getSourceNode());
		}
		if (fromNode.hasIndexVariableNode()) {
			// Flags the innermost parameterized WITH being expanded, if any, as declaring an index
			// variable; a recursive call that reaches this flag while scanning the expansion stack
			// is then rejected.
			setIndexVarDefinedInParamWith();
		}

		enterIndexVarNode(indexVarNode);

		visitLetNodes(fromNode.getLetNodes());
		visitSetNodes(fromNode.getSetNodes());

		visitWhereNode(fromNode);

		if (fromNode.hasRecursionNode()) {
			visitRecursion(fromNode.getRecursionNode());
		}

		visitUnnest(parentSelectNode, fromNode, fromNode.getUnnestNode());
		exitIndexVarNode();
	}

	protected void visitLetNodes(List<LetNode> letNodes) {
		for (LetNode letNode : letNodes) {
			visitELNodeForExternalNodes(letNode.getELNode());
		}
	}

	protected void visitSetNodes(List<SetNode> setNodes) {
		for (SetNode setNode : setNodes) {
			visitELNodeForExternalNodes(setNode.getELNode());
		}
	}

	protected void visitWhereNode(IterationNode iterNode) {
		if (iterNode.hasWhereNode()) {
			visitELNodeForExternalNodes(iterNode.getWhereNode().getELNode());
		}
	}

	/**
	 * Runs a visitor over every branch of the expression (ALL policy) that reacts to three
	 * external node kinds: sub-queries are walked as nested queries in the current scope, array
	 * path predicates are visited with the same visitor, and parameterized WITH calls have their
	 * body expanded. Afterwards the expression is tagged noSubQuery, noArrayPredicate or
	 * noParamWithCall for each kind that never occurred.
	 */
	protected void visitELNodeForExternalNodes(ELNode node) {
		// One flag per kind, indexed 0 sub-query, 1 array predicate, 2 parameterized WITH call; an
		// array is used because the anonymous visitor can only capture effectively final locals.
		final boolean[] externalNodes = new boolean[]{ false, false, false };
		// Inside the anonymous visitor, this refers to the visitor, so the manager's own methods
		// are reached through that.
		final CoreVariableManager that = this;
		BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(
				BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

			@Override
			public Boolean visitExternal(ELNode externalNode) {
				if (externalNode instanceof SubQueryELNode) {
					externalNodes[0] = true;
					SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
					QueryNode queryNode = subQueryELNode.getQueryNode();
					that.visitQueryNode(queryNode);
				}
				else if (externalNode instanceof HPathNodeWithPredicates) {
					externalNodes[1] = true;
					HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
					List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
					for (ELNode predicate : predicates) {
						predicate.accept(this);
					}
				}
				else if (externalNode instanceof MqlParameterizedWithCallNode) {
					externalNodes[2] = true;
					MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
					String paramWithName = paramWithCallNode.getName();
					// A name already on the expansion stack means the body calls itself; it is not
					// expanded again, which keeps the walk from looping, and it throws only when
					// an index variable was declared inside the recursion.
					if (isRecursiveParameterizedWith(paramWithName)) {
						if (isIndexVarDefinedInParameterizedWith(paramWithName)) {
							throw new MqlFunctionException(Messages
									.getMessage("IndexVariableManager.notSupportedInRecursion", paramWithName));
						}
					}
					else {
						// Pushed before the body is visited and popped after, so calls made within
						// the body see this WITH as being expanded.
						enterParameterizedWith(paramWithName);
						ConditionalAssignHolder parameterizedWithContent = context
								.getParameterizedWithContent(paramWithName);
						visitConditionalAssignHolder(parameterizedWithContent);
						exitParameterizedWith();
					}
				}
				return super.visitExternal(externalNode);
			}
		};
		node.accept(subQueryVisitor);

		if (!externalNodes[0]) {
			node.addTag("noSubQuery");
		}

		if (!externalNodes[1]) {
			node.addTag("noArrayPredicate");
		}

		if (!externalNodes[2]) {
			node.addTag("noParamWithCall");
		}

	}

	protected void enterParameterizedWith(String name) {
		this.visitedParameterizedWithStack.push(new VisitedParamWith(name));
	}

	protected void setIndexVarDefinedInParamWith() {
		if (!this.visitedParameterizedWithStack.isEmpty()) {
			this.visitedParameterizedWithStack.peek().setIndexVarDefined();
		}
	}

	/**
	 * Scans every WITH body under expansion; matches compares names after lowercasing both, so
	 * case differences still count as the same WITH.
	 */
	protected boolean isRecursiveParameterizedWith(String name) {
		return this.visitedParameterizedWithStack.stream().anyMatch(vpw -> vpw.matches(name));
	}

	/**
	 * Scans from the innermost expansion outward and stops at the first entry with the called
	 * name, checking that entry's flag before its name. Example: with stack A, B (B on top) and a
	 * call to A, the result is true if either B or A declared an index variable; with only A
	 * flagged and a call to B, the scan stops at B and returns false.
	 */
	protected boolean isIndexVarDefinedInParameterizedWith(String name) {
		int size = this.visitedParameterizedWithStack.size();
		for (int index = size - 1; index >= 0; index--) {
			VisitedParamWith visitedParamWith = this.visitedParameterizedWithStack.get(index);
			if (visitedParamWith.isIndexVarDefined()) {
				return true;
			}
			if (visitedParamWith.matches(name)) {
				break;
			}
		}
		return false;
	}

	protected void exitParameterizedWith() {
		this.visitedParameterizedWithStack.pop();
	}

	/**
	 * Each UNNEST opens a scope nested in the previous one, with the recursive call nesting the
	 * next UNNEST inside it. When the chain ends with null, control passes to visitJoin, so JOIN,
	 * GROUP BY and projection are visited inside the innermost UNNEST. As in visitFromNode, the
	 * source is visited before the scope is entered.
	 */
	protected void visitUnnest(SelectNode parentSelectNode, FromNode fromNode, UnnestNode unnestNode) {
		if (unnestNode != null) {
			IndexVarNode indexVarNode = new IndexVarNode(unnestNode);

			if (unnestNode.hasExpressionSourceNode()) {
				visitELNodeForExternalNodes(unnestNode.getSourceNode());
			}
			if (unnestNode.hasIndexVariableNode()) {
				setIndexVarDefinedInParamWith();
			}

			enterIndexVarNode(indexVarNode);

			visitLetNodes(unnestNode.getLetNodes());
			visitSetNodes(unnestNode.getSetNodes());

			visitWhereNode(unnestNode);

			if (unnestNode.hasRecursionNode()) {
				visitRecursion(unnestNode.getRecursionNode());
			}

			visitUnnest(parentSelectNode, fromNode, unnestNode.getUnnestNode());
		}
		else {
			visitJoin(parentSelectNode, fromNode, fromNode.getJoinNode());
		}
		// Exits only if this call entered a scope; in the null case nothing was entered, and
		// popping would leave the enclosing scope too early.
		if (unnestNode != null) {
			exitIndexVarNode();
		}
	}

	/**
	 * Depth and parent names go through the same contains check as index names, so reusing any
	 * index, depth or parent name throws.
	 */
	protected void visitRecursion(RecursionNode recursionNode) {
		if (recursionNode.hasDepthVariable()) {
			registerDepthVariable(recursionNode.getDepthVariable());
		}
		if (recursionNode.hasParentVariable()) {
			registerParentVariable(recursionNode.getParentVariable());
		}
	}

	/**
	 * The optional JOIN opens one more scope, and its condition, LET, SET and WHERE are visited
	 * inside it. GROUP BY and the projection are visited whether or not there is a JOIN, always in
	 * the innermost open scope.
	 */
	protected void visitJoin(SelectNode parentSelectNode, FromNode fromNode, JoinNode joinNode) {
		if (joinNode != null) {
			IndexVarNode indexVarNode = new IndexVarNode(joinNode);

			if (joinNode.hasExpressionSourceNode()) {
				visitELNodeForExternalNodes(joinNode.getSourceNode());
			}
			if (joinNode.hasIndexVariableNode()) {
				setIndexVarDefinedInParamWith();
			}

			enterIndexVarNode(indexVarNode);

			visitELNodeForExternalNodes(joinNode.getJoinConditionNode().getELNode());

			visitLetNodes(joinNode.getLetNodes());
			visitSetNodes(joinNode.getSetNodes());

			visitWhereNode(joinNode);
		}

		if (fromNode.hasGroupByNode()) {
			GroupByNode groupByNode = fromNode.getGroupByNode();
			visitGroupBy(groupByNode);
		}

		visitSelectWhat(parentSelectNode);

		// Mirrors the entry condition so the scope stack stays balanced when there is no JOIN.
		if (joinNode != null) {
			exitIndexVarNode();
		}
	}

	/**
	 * Visits the keys, then the LET, SET and HAVING expressions, all in the current scope.
	 */
	protected void visitGroupBy(GroupByNode groupByNode) {
		List<GroupByKeyNode> groupByKeys = groupByNode.getGroupByKeys();
		for (GroupByKeyNode groupByKey : groupByKeys) {
			visitELNodeForExternalNodes(groupByKey.getELNode());
		}
		if (groupByNode.hasLetNodes()) {
			visitLetNodes(groupByNode.getLetNodes());
		}
		if (groupByNode.hasSetNodes()) {
			visitSetNodes(groupByNode.getSetNodes());
		}
		if (groupByNode.hasHavingNode()) {
			visitELNodeForExternalNodes(groupByNode.getHavingNode().getELNode());
		}
	}

	/**
	 * Ordering, offset and limit expressions are visited before the projection content that the
	 * select itself holds.
	 */
	protected void visitSelectWhat(SelectNode selectNode) {
		if (selectNode.hasOrderByNode()) {
			visitOrderByNodes(selectNode.getOrderByNodes());
		}
		if (selectNode.hasOffsetNode()) {
			visitELNodeForExternalNodes(selectNode.getOffsetNode().getELNode());
		}
		if (selectNode.hasLimitNode()) {
			visitELNodeForExternalNodes(selectNode.getLimitNode().getELNode());
		}
		visitConditionalAssignHolder(selectNode);
	}

	protected void visitArrayNode(ArrayNode arrayNode) {
		for (int i = 0; i < arrayNode.getSize(); i++) {
			ArrayItemNode itemNode = arrayNode.getItemNode(i);
			visitConditionalAssignHolder(itemNode);
		}
	}

	/**
	 * Only assignment, LET and SET statements are visited; any other kind of node in the block is
	 * passed over.
	 */
	protected void visitBlockNode(BlockNode blockNode) {
		List<MqlNode> mqlNodes = blockNode.getMqlNodes();
		for (MqlNode mqlNode : mqlNodes) {
			if (mqlNode instanceof AssignNode) {
				visitAssignNode((AssignNode) mqlNode);
			}
			else if (mqlNode instanceof LetNode) {
				visitLetNode((LetNode) mqlNode);
			}
			else if (mqlNode instanceof SetNode) {
				visitSetNode((SetNode) mqlNode);
			}
		}
	}

	protected void visitAssignNode(AssignNode assignNode) {
		visitConditionalAssignHolder(assignNode);
	}

	/**
	 * Conditional branches are visited before the unconditional content; a holder may have both.
	 */
	protected void visitConditionalAssignHolder(ConditionalAssignHolder condAssignHolder) {
		if (condAssignHolder.hasConditionalAssignContentNodes()) {
			visitConditionalAssignContentNodes(condAssignHolder.getConditionalAssignContentNodes());
		}
		if (condAssignHolder.hasAssignContentNode()) {
			visitAssignContentNode(condAssignHolder.getAssignContentNode());
		}
	}

	private void visitConditionalAssignContentNodes(List<ConditionalAssignContentNode> conditionalAssignContentNodes) {
		for (ConditionalAssignContentNode conditionalNode : conditionalAssignContentNodes) {
			visitConditionalAssignContentNode(conditionalNode);
		}
	}

	/**
	 * The condition is visited first, then one content kind is chosen in the order block, array,
	 * sub-query, multi-condition, with a plain expression as the fallback.
	 */
	private void visitConditionalAssignContentNode(ConditionalAssignContentNode conditionalNode) {
		ELNode conditionNode = conditionalNode.getConditionNode();
		visitELNodeForExternalNodes(conditionNode);
		if (conditionalNode.hasBlockNode()) {
			visitBlockNode(conditionalNode.getBlockNode());
		}
		else if (conditionalNode.hasArrayNode()) {
			visitArrayNode(conditionalNode.getArrayNode());
		}
		else if (conditionalNode.hasSubQueryNode()) {
			visitQueryNode(conditionalNode.getSubQueryNode());
		}
		else if (conditionalNode.hasMultiConditionAssignContentNode()) {
			visitMultiConditionAssignmentContentNode(conditionalNode.getMultiCondAssignContentNode());
		}
		else {
			visitExpressionNode(conditionalNode.getExpressionNode());
		}
	}

	/**
	 * Same content choice as for a conditional branch, but with no condition to visit.
	 */
	private void visitAssignContentNode(AssignContentNode node) {
		if (node.hasBlockNode()) {
			visitBlockNode(node.getBlockNode());
		}
		else if (node.hasArrayNode()) {
			visitArrayNode(node.getArrayNode());
		}
		else if (node.hasSubQueryNode()) {
			visitQueryNode(node.getSubQueryNode());
		}
		else if (node.hasMultiConditionAssignContentNode()) {
			visitMultiConditionAssignmentContentNode(node.getMultiCondAssignContentNode());
		}
		else {
			visitExpressionNode(node.getExpressionNode());
		}
	}

	/**
	 * Mirrors visitConditionalAssignHolder for nested multi-condition content.
	 */
	private void visitMultiConditionAssignmentContentNode(MultiConditionAssignContentNode multiCondAssignContentNode) {
		if (multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
			visitConditionalAssignContentNodes(multiCondAssignContentNode.getConditionalAssignContentNodes());
		}
		if (multiCondAssignContentNode.hasAssignContentNode()) {
			visitAssignContentNode(multiCondAssignContentNode.getAssignContentNode());
		}
	}

	/**
	 * Walks the ORDER BY keys from last to first through the descending iterator.
	 */
	protected void visitOrderByNodes(LinkedList<OrderByNode> orderByNodes) {
		for (Iterator<OrderByNode> it = orderByNodes.descendingIterator(); it.hasNext();) {
			visitELNodeForExternalNodes(it.next().getELNode());
		}
	}

	protected void visitExpressionNode(ExpressionNode expressionNode) {
		visitELNodeForExternalNodes(expressionNode.getELNode());
	}

	protected void visitLetNode(LetNode letNode) {
		visitELNodeForExternalNodes(letNode.getELNode());
	}

	protected void visitSetNode(SetNode setNode) {
		visitELNodeForExternalNodes(setNode.getELNode());
	}

	/**
	 * Links the node under the current scope and pushes the current scope before replacing it. A
	 * named node is registered at once, so a duplicate user-given index name fails here, during
	 * the walk.
	 */
	protected void enterIndexVarNode(IndexVarNode node) {
		if (this.currentIndexVarNode != null) {
			this.currentIndexVarNode.addChild(node);
			node.setParent(this.currentIndexVarNode);
			this.indexVarNodeStack.push(this.currentIndexVarNode);
		}
		this.currentIndexVarNode = node;
		if (node.hasIndexVarName()) {
			registerIndexVariable(node.getIndexVarName(), node);
		}
	}

	/**
	 * An empty stack means the root itself is being left, so no scope is current afterwards.
	 */
	protected void exitIndexVarNode() {
		if (!this.indexVarNodeStack.isEmpty()) {
			this.currentIndexVarNode = this.indexVarNodeStack.pop();
		}
		else {
			this.currentIndexVarNode = null;
		}

	}

	/**
	 * register an index variable in the context
	 * 
	 * @param indexVariable
	 *            the index variable name
	 */
	protected void registerIndexVariable(String indexVariable, IndexVarNode node) {
		// contains checks index, depth and parent names together, so one name cannot serve two
		// roles or be declared twice.
		if (contains(indexVariable)) {
			throw new MqlFunctionException(
					Messages.getMessage("MqlInterpreterContext.indexVariableAlreadyUsed", indexVariable));
		}
		this.indexVariables.add(indexVariable);
		this.varName2Node.put(indexVariable, node);
	}

	/**
	 * register an depth variable
	 * 
	 * @param depthVariable
	 *            the depth variable name
	 */
	protected void registerDepthVariable(String depthVariable) {
		if (contains(depthVariable)) {
			throw new MqlFunctionException(
					Messages.getMessage("MqlInterpreterContext.depthVariableAlreadyUsed", depthVariable));
		}
		this.depthVariables.add(depthVariable);
	}

	/**
	 * register an parent variable
	 * 
	 * @param parentVariable
	 *            the parent variable name
	 */
	protected void registerParentVariable(String parentVariable) {
		if (contains(parentVariable)) {
			throw new MqlFunctionException(
					Messages.getMessage("MqlInterpreterContext.parentVariableAlreadyUsed", parentVariable));
		}
		// Stored with the unknown schema as a placeholder until registerParentVariableSchema
		// replaces it.
		this.parentVariablesMap.put(parentVariable, MqlSchemaConstants.getUnknownSchema());
	}

	/**
	 * Overwrites with no duplicate check, and also makes isParentVariable true for a name that was
	 * never registered before.
	 */
	public void registerParentVariableSchema(String parentVariable, MqlSchema mqlSchema) {
		this.parentVariablesMap.put(parentVariable, mqlSchema);
	}

	/**
	 * Returns null for a name that was never registered.
	 */
	public MqlSchema getParentVariableSchema(String parentVariable) {
		return this.parentVariablesMap.get(parentVariable);
	}

	/**
	 * With clearAll, every registered name is forgotten and the tree is dropped; otherwise names
	 * and tree stay, and every counter goes back to its start value. Neither case touches counter,
	 * currentIndexVarNode or the WITH expansion stack.
	 */
	public void clear(boolean clearAll) {
		if (clearAll) {
			this.depthVariables.clear();
			this.parentVariablesMap.clear();
			this.indexVariables.clear();
			this.varName2Node.clear();
			this.root = null;
		}
		else {
			if (this.root != null) {
				this.root.reset();
			}
		}
	}

	/**
	 * return true if an index variable is registered in the context
	 * 
	 * @param variable
	 */
	public boolean isIndexVariable(String variable) {
		return this.indexVariables.contains(variable);
	}

	/**
	 * return true if an depth variable is registered in the context
	 * 
	 * @param variable
	 */
	public boolean isDepthVariable(String variable) {
		return this.depthVariables.contains(variable);
	}

	/**
	 * return true if an parent variable is registered in the context
	 * 
	 * @param variable
	 */
	public boolean isParentVariable(String variable) {
		return this.parentVariablesMap.containsKey(variable);
	}

	public boolean contains(String variable) {
		return isIndexVariable(variable) || isDepthVariable(variable) || isParentVariable(variable);
	}

	/**
	 * Set index varaible to index + 1 value
	 * 
	 * @param indexVariable
	 * @return index
	 */
	public int incrementIndex(String indexVariable) {
		// Unknown names throw instead of returning a value. Counters start at -1, so the first
		// increment returns 0, and storing the new value resets every scope nested under this one.
		// Example: with outer at 0 and an inner counter at 2, incrementing outer returns 1 and
		// puts inner back to -1, so the next inner increment yields 0.
		IndexVarNode indexVarNode = this.varName2Node.get(indexVariable);
		if (indexVarNode == null) {
			throw new MqlFunctionException(
					Messages.getMessage("MqlInterpreterContext.unknownIndexVariable", indexVariable));
		}
		int index = indexVarNode.getIndex();
		index++;
		indexVarNode.setIndex(index);
		return index;
	}

	public void initializeIndexVarStartValue(String indexVariable, int indexVariableStartValue) {
		// Sets the first value incrementIndex will return: the stored start is one less, so a
		// start of 1 is stored as 0 and the first increment returns 1. The node and all its nested
		// scopes are reset immediately.
		IndexVarNode indexVarNode = this.varName2Node.get(indexVariable);
		if (indexVarNode == null) {
			throw new MqlFunctionException(
					Messages.getMessage("MqlInterpreterContext.unknownIndexVariable", indexVariable));
		}
		indexVarNode.initializeIndexVarStartValue(indexVariableStartValue);
	}

	/**
	 * One iteration scope: the parse node that owns it (null for the root), its index name,
	 * current counter and start value, and links to its enclosing and nested scopes.
	 */
	private static class IndexVarNode {
		private IterationNode holder;
		private String indexVarName;
		/**
		 * -1 means no element has been counted yet; reset restores startIndex, which also defaults
		 * to -1.
		 */
		private int index = -1;
		private IndexVarNode parent;
		private List<IndexVarNode> children;
		private int startIndex = -1;

		public IndexVarNode(IterationNode holder) {
			this.holder = holder;
			// Picks up a user-written index name from the parse node; an unnamed scope may receive
			// a generated name later in init.
			if (holder != null && holder.hasIndexVariableNode()) {
				this.indexVarName = holder.getIndexVariableNode().getIndexVariable();
			}
		}

		public boolean isRoot() {
			return this.parent == null;
		}

		/**
		 * Recursive: restores this counter and every descendant's counter to its own start value.
		 */
		public void reset() {
			this.index = this.startIndex;
			resetChildren();
		}

		protected void resetChildren() {
			if (hasChildren()) {
				for (IndexVarNode child : this.children) {
					child.reset();
				}
			}
		}

		public String getIndexVarName() {
			return this.indexVarName;
		}

		public void setIndexVarName(String indexVarName) {
			this.indexVarName = indexVarName;
			// Also records the name in the parse node when it has none, so a generated name
			// becomes visible there; an existing index node is left as it is.
			if (this.holder != null && !this.holder.hasIndexVariableNode()) {
				this.holder.setIndexVariableNode(new IndexVariableNode(indexVarName));
			}
		}

		public boolean hasIndexVarName() {
			return this.indexVarName != null;
		}

		public int getIndex() {
			return this.index;
		}

		/**
		 * Moving a counter resets all descendants, so nested counters start again for each new
		 * outer value.
		 */
		public void setIndex(int index) {
			this.index = index;
			resetChildren();
		}

		public void initializeIndexVarStartValue(int startIndex) {
			this.startIndex = startIndex - 1;
			reset();
		}

		public boolean hasChildren() {
			return this.children != null && !this.children.isEmpty();
		}

		/**
		 * Allocated on the first addChild; hasChildren treats a null list and an empty list the
		 * same way.
		 */
		private List<IndexVarNode> getChildren() {
			if (this.children == null) {
				this.children = new ArrayList<>();
			}
			return this.children;
		}

		public void addChild(IndexVarNode child) {
			getChildren().add(child);
		}

		public IndexVarNode getParent() {
			return this.parent;
		}

		public void setParent(IndexVarNode parent) {
			this.parent = parent;
		}

	}

	/**
	 * One WITH body under expansion, and whether an index variable was declared while it was the
	 * innermost expansion.
	 */
	private static class VisitedParamWith {
		private String name;
		private boolean indexVarDefined;

		public VisitedParamWith(String name) {
			this.name = name;
		}

		public boolean matches(String name) {
			return this.name.toLowerCase().equals(name.toLowerCase());
		}

		public void setIndexVarDefined() {
			this.indexVarDefined = true;
		}

		public boolean isIndexVarDefined() {
			return this.indexVarDefined;
		}

	}

}
