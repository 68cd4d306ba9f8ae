/*
 * Turns a parsed MQL script tree into a tree of function objects, then builds, checks or marks as
 * unknown the output schema of that tree. The visit methods walk the script from the top down and
 * treat enterMqlFunction/exitMqlFunction as a stack: each entered function becomes a child of the
 * current one and the current function for whatever is visited next. As a result, from, let, set,
 * where, unnest, join, order by, offset, limit and collect nest in that order, with the select
 * content innermost. Let, set and with functions are entered but left open, and their callers pop
 * them later with a count. A second stack of IterCtxNode objects follows the nesting of iteration
 * clauses and supplies the StreamId given to from, unnest and join functions.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationException;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.MqlAggregationContextEvaluator;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaPathBuilder;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignAllNode;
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
import org.talend.maplang.mql.parser.model.HavingNode;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.LimitNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.RecursionNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithNode;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * S is the caller's own schema type for the input and output schemas; it is converted to MqlSchema
 * by MqlSchemaBuilder and back by CustomSchemaBuilder.
 */
public class BaseMqlFunctionBuilder<S> implements MqlFunctionBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(BaseMqlFunctionBuilder.class);

	private MqlInterpreterContext interpreterContext;

	/**
	 * Ancestors of currentMqlFunction, innermost on top. exitMqlFunction pops the top back into
	 * currentMqlFunction, and exiting with an empty stack sets currentMqlFunction to null.
	 */
	private Stack<AbstractMqlFunction> mqlFunctions = new Stack<>();
	/**
	 * Function that the next entered function is attached under; null only before the root is
	 * entered or after the root has been exited.
	 */
	private AbstractMqlFunction currentMqlFunction = null;

	private String inputName;
	private S inputSchema;

	/**
	 * Set directly by the caller or filled lazily by getInputMqlSchema; reset() does not clear it,
	 * so later builds reuse it.
	 */
	private MqlSchema inputMqlSchema;
	private S outputSchema;

	/**
	 * Ancestors of currentIterCtxNode; pushed by enterIterCtx and popped by exitIterCtx,
	 * independently of the function stack.
	 */
	private Stack<IterCtxNode> iterCtxNodeStack = new Stack<>();
	private IterCtxNode currentIterCtxNode;

	/**
	 * True only while the parameterized-with bodies of a root query are visited. In that state
	 * enterIterCtx returns null and exitIterCtx does nothing, so those bodies get no iteration
	 * contexts and their functions receive no stream id.
	 */
	private boolean parameterizedWithContext;

	/**
	 * Decides, per select node, whether the select aggregates fully, partially or not at all; used
	 * to pick the collect function and the from defaults.
	 */
	private MqlAggregationContextEvaluator mqlAggregationContextEvaluator;

	public BaseMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
		this.interpreterContext = interpreterContext;
		this.mqlAggregationContextEvaluator = new MqlAggregationContextEvaluator(interpreterContext);
	}

	public MqlFunctionBuilder setInputName(String inputName) {
		this.inputName = inputName;
		return this;
	}

	/**
	 * Throws instead of returning null because the name is needed to build the full paths of the
	 * input schema.
	 */
	protected String getInputName() {
		if (inputName == null)
			throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingInputName"));
		return inputName;
	}

	public MqlFunctionBuilder setInputSchema(S inputSchema) {
		this.inputSchema = inputSchema;
		return this;
	}

	public MqlFunctionBuilder setInputMqlSchema(MqlSchema inputMqlSchema) {
		this.inputMqlSchema = inputMqlSchema;
		return this;
	}

	public MqlFunctionBuilder setOutputSchema(S outputSchema) {
		this.outputSchema = outputSchema;
		return this;
	}

	protected MqlInterpreterContext getInterpreterContext() {
		return interpreterContext;
	}

	protected MqlDatumBuilder getMqlDatumBuilder() {
		return this.interpreterContext.getDatumConfig().getMqlDatumBuilder();
	}

	protected SchemaBuilder<?> getSchemaBuilder() {
		return this.interpreterContext.getSchemaConfig().getSchemaBuilder();
	}

	protected SchemaContentProvider<?> getSchemaContentProvider() {
		return this.interpreterContext.getSchemaConfig().getSchemaContentProvider();
	}

	/**
	 * Clears the per-build state. The fresh root IterCtxNode has index -1 and no parent, so the
	 * first top-level iteration clause gets index 0 under it. Schemas, the input name and
	 * parameterizedWithContext are left as they are.
	 */
	private void reset() {
		this.mqlFunctions.clear();
		this.currentMqlFunction = null;
		this.iterCtxNodeStack.clear();
		this.currentIterCtxNode = new IterCtxNode();
	}

	/**
	 * True for the tree built from a select-all script without a query: a main function whose only
	 * child is an IsoFunction.
	 */
	protected boolean isIsoFunction(MainFunction function) {
		return function.hasSingleChild() && function.getSingleChild() instanceof IsoFunction;
	}

	@Override
	public MqlSingleFunction build(ScriptNode scriptNode, ProgressMonitor monitor) {
		// Two units of work: one for the function tree and one for the output schema. Each is
		// handed to a sub-step through monitor.newChild(1).
		monitor.beginTask(Messages.getMessage("MqlFunction.buildFunctionsPipeline"), 2);
		reset();
		MainFunction mainFunction = null;
		// A cancelled monitor makes build return null at each checkpoint, even when part of the
		// tree was already built.
		if (monitor.isCanceled())
			return null;
		try {
			// The script text stays available in the context while building; checkAnnotations
			// reads it back to attach source ranges to annotation errors. The finally block clears
			// it again.
			interpreterContext.setDslContent(scriptNode.getDslContent());

			// Declarations are registered with the context before the tree is walked, so call
			// sites met during the walk can look up their declared parameters in
			// checkParameterizedCall.
			registerParameterizedWithNodes(scriptNode);

			getInterpreterContext().getCoreVariableManager().init(scriptNode);

			mainFunction = buildMainFunction(scriptNode, monitor.newChild(1));
			if (monitor.isCanceled())
				return null;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Generated MQL function: " + mainFunction);
			}

			checkOrBuildOutputSchema(mainFunction, monitor.newChild(1));
			if (monitor.isCanceled())
				return null;

			// Aggregation variables are only initialised for trees that come from a real query,
			// not for the bare select-all tree.
			if (!isIsoFunction(mainFunction)) {
				this.getInterpreterContext().getAggregationVariableManager().init(mainFunction);
			}
		} catch (DSLException e) {
			// A non-fatal DSLException is recorded as fatal in the context and the partly built
			// result is returned. That result is null if the exception came before
			// buildMainFunction returned.
			if (!e.isFatal()) {
				interpreterContext.fatal(e);
				return mainFunction;
			}
			// A fatal DSLException is recorded and swallowed only while the status is below FATAL.
			// Once a fatal error is already recorded, the exception is rethrown to the caller.
			MqlExecutionStatus executionStatus = interpreterContext.getExecutionStatus();
			// fatal are normally used to break the flow of excution and
			// thus
			// should be thrown back to caller unless we are already in a
			// fatal mode
			if (executionStatus.getHighestSeverityLevel() != SeverityLevel.FATAL) {
				this.interpreterContext.fatal(e);
				return mainFunction;
			}
			throw e;
		} finally {
			interpreterContext.setDslContent(null);
			monitor.done();
		}
		return mainFunction;
	}

	/**
	 * Only parameterized-with nodes of the top-level query node are registered here;
	 * visitQueryNode later builds their bodies.
	 */
	protected void registerParameterizedWithNodes(ScriptNode scriptNode) {
		if (scriptNode.hasQueryNode()) {
			QueryNode queryNode = scriptNode.getQueryNode();
			// register parameterized with nodes
			if (queryNode.hasParameterizedWithNodes()) {
				List<ParameterizedWithNode> parameterizedWithNodes = queryNode.getParameterizedWithNodes();
				for (ParameterizedWithNode paramWithNode : parameterizedWithNodes) {
					interpreterContext.registerParameterizedWithNode(paramWithNode);
				}
			}
		}
	}

	/**
	 * MainFunction is entered while the stack is empty, so it becomes the root and the first
	 * function that query visiting attaches under. A script with no query but select-all gets a
	 * single IsoFunction child, entered and exited at once. A script with neither throws
	 * MqlFunctionException.
	 */
	protected MainFunction buildMainFunction(ScriptNode scriptNode, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.buildMainFunction"), -1);
		try {
			MainFunction mainFunction = new MainFunction();
			initEnterMqlFunction(mainFunction);
			if (scriptNode.hasQueryNode()) {
				visitQueryNode(scriptNode.getQueryNode());
			} else if (scriptNode.isSelectAll()) {
				IsoFunction isoFunction = new IsoFunction();
				initEnterMqlFunction(isoFunction);
				exitMqlFunction();
			} else
				throw new MqlFunctionException(Messages.getMessage("MqlFunction.emptyScript"));
			// Pops the root; with an empty stack this leaves currentMqlFunction null, ready for
			// the next build.
			exitMqlFunction();
			return mainFunction;
		} finally {
			monitor.done();
		}
	}

	/**
	 * A caller-supplied output schema is only checked against the tree. Without one, the schema is
	 * derived from the tree; if that fails, every function is marked as having an unknown schema.
	 */
	protected void checkOrBuildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
		if (this.outputSchema != null) {
			checkOutputSchema(mainFunction, monitor);
		} else {
			boolean outputSchemaBuilt = buildOutputSchema(mainFunction, monitor);
			if (!outputSchemaBuilt) {
				setUnknownOutputSchema(mainFunction, monitor);
			}
		}
	}

	/**
	 * Converts the native input schema on first use and caches the result in inputMqlSchema. A
	 * schema set through setInputMqlSchema is returned as is.
	 */
	protected MqlSchema getInputMqlSchema() {
		if (this.inputMqlSchema != null)
			return inputMqlSchema;
		MqlSchemaBuilder mqlSchemaBuilder = new MqlSchemaBuilder<>(getInterpreterContext(),
				getSchemaContentProvider(), getSchemaCache());
		this.inputMqlSchema = mqlSchemaBuilder.buildMqlSchema(this.inputSchema);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Provided MQL input schema:\n" + inputMqlSchema.toString());
		}
		return this.inputMqlSchema;
	}

	protected void buildFullPaths(MqlSchema schema, String name) {
		MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
		pathBuilder.buildFullPaths(schema, name);
	}

	/**
	 * Requires at least one form of input schema and throws otherwise. Returns false only when the
	 * function schema builder reports an unknown schema; the caller then falls back to
	 * setUnknownOutputSchema.
	 */
	protected boolean buildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.buildOutputSchema"), 2);
		if (this.inputSchema == null && this.inputMqlSchema == null) {
			throw new MqlFunctionException(Messages.getMessage("MqlFunction.noInputSchema"));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Need to build MQL output schema based on provided MQL input schema");
		}

		MqlSchema inputMqlSchema = getInputMqlSchema();
		// Full paths are computed on the input schema, named by the input name, before any
		// function schema is derived from it.
		buildFullPaths(inputMqlSchema, getInputName());

		MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(getInterpreterContext(), inputMqlSchema);
		MqlSchema outputMqlSchema = null;
		try {
			outputMqlSchema = builder.buildSchema(mainFunction, monitor.newChild(1));
		} catch (MqlUnknownSchemaException e) {
			monitor.done();
			return false;
		}
		// build custom schema if needed
		CustomSchemaBuilder<S> customSchemaBuilder = new CustomSchemaBuilder<>(getInterpreterContext(),
				getSchemaBuilder(), getSchemaCache());
		// A failure here is ignored on purpose: the MqlSchema derived from the tree is still
		// stored on the main function below.
		try {
			customSchemaBuilder.buildSchema(outputMqlSchema, monitor.newChild(1));
		} catch (MqlUnknownSchemaException e) {
			// if somehow, we can't built a custom schema, we just keep the
			// outputMqlSchema
		}
		mainFunction.setOutputMqlSchema(outputMqlSchema);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Built MQL output schema:\n" + outputMqlSchema.toString());
		}
		monitor.done();
		return true;
	}

	/**
	 * Converts the provided native output schema to MqlSchema, then lets MqlFunctionSchemaChecker
	 * compare the tree against both schemas. The input schema first gets its full paths, as in
	 * buildOutputSchema.
	 */
	protected void checkOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.checkOutputSchema"), 2);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Need to check provided MQL output schema");
		}

		MqlSchema inputMqlSchema = getInputMqlSchema();
		buildFullPaths(inputMqlSchema, getInputName());

		MqlSchemaBuilder mqlSchemaBuilder = new MqlSchemaBuilder<>(getInterpreterContext(),
				getSchemaContentProvider(), getSchemaCache());
		MqlSchema outputMqlSchema = mqlSchemaBuilder.buildMqlSchema(this.outputSchema, monitor.newChild(1));
		if (LOG.isDebugEnabled()) {
			LOG.debug("Provided MQL output schema:\n" + outputMqlSchema.toString());
		}

		MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(getInterpreterContext(), inputMqlSchema,
				outputMqlSchema);
		checker.checkSchema(mainFunction, monitor.newChild(1));
		monitor.done();
	}

	/**
	 * The monitor is not used here; the setter walks the tree from the main function.
	 */
	protected void setUnknownOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
		MqlFunctionUnknownSchemaSetter setter = new MqlFunctionUnknownSchemaSetter(getInterpreterContext());
		setter.apply(mainFunction);
	}

	/**
	 * The cast requires the interpreter context object to also implement SchemaCache; otherwise a
	 * ClassCastException is raised here.
	 */
	@SuppressWarnings("unchecked")
	protected SchemaCache<S> getSchemaCache() {
		return (SchemaCache<S>) getInterpreterContext();
	}

	/**
	 * Builds one query level: parameterized-with bodies (root only), then with functions, then set
	 * functions, then the select chain or a union of select chains. The with and set functions
	 * stay open so the selects nest inside them, and they are popped together at the end.
	 */
	protected void visitQueryNode(QueryNode queryNode) {
		int visitedWithSetNodes = 0;

		// Parameterized-with bodies become detached functions stored in the context, so they are
		// built only for the root query and without iteration contexts.
		if (queryNode.isRoot() && queryNode.hasParameterizedWithNodes()) {
			this.parameterizedWithContext = true;
			for (ParameterizedWithNode paramWithNode : queryNode.getParameterizedWithNodes()) {
				visitParameterizedWithNode(paramWithNode);
			}
			this.parameterizedWithContext = false;
		}

		if (queryNode.hasWithNodes()) {
			visitedWithSetNodes = visitWithNodes(queryNode);
		}

		if (queryNode.hasSetNodes()) {
			List<SetNode> setNodes = queryNode.getSetNodes();
			// Query-level set nodes produce single (non-stream) set functions, unlike the stream
			// variants used inside from, unnest and join.
			visitSetNodes(setNodes, false);
			visitedWithSetNodes += setNodes.size();
		}

		if (queryNode.hasMultipleSelectNodes()) {
			visitUnionAll(queryNode);
		} else {
			visitSelectNode(queryNode, queryNode.getFirstSelectNode());
		}
		// Pops every with and set function opened above. For example, two with nodes and one set
		// node give three pops, back to the function that was current before this query.
		exitMqlFunction(visitedWithSetNodes);
	}

	/**
	 * The new MainFunction is entered but, being a MainFunction, is not attached to the current
	 * function, so its body forms a separate tree. Call sites later receive copies of it through
	 * visitELNodeForExternalNodes.
	 */
	protected void visitParameterizedWithNode(ParameterizedWithNode paramWithNode) {
		MainFunction paramWithFunction = new MainFunction();
		paramWithFunction.setParameterizedWith(true, paramWithNode.getMethodName());
		initEnterMqlFunction(paramWithFunction);
		visitConditionalAssignHolder(paramWithNode);
		exitMqlFunction();
		interpreterContext.registerParameterizedWithFunction(paramWithNode.getMethodName(), paramWithFunction);
	}

	/**
	 * Each WithFunction is left open, so later with nodes and the select nest inside it. The
	 * function registered for the variable is the first child created while the with content was
	 * visited.
	 */
	protected int visitWithNodes(QueryNode queryNode) {
		List<WithNode> withNodes = queryNode.getWithNodes();
		int visitedWithNodes = withNodes.size();
		for (WithNode withNode : withNodes) {
			WithFunction withFunc = new WithFunction(withNode.getVariable());
			initEnterMqlFunction(withFunc);
			visitConditionalAssignHolder(withNode);
			interpreterContext.registerWithVariable(withNode.getVariable(), withFunc.getFirstChild());
		}
		return visitedWithNodes;
	}

	/**
	 * Each select chain becomes a child of one UnionAllFunction.
	 */
	protected void visitUnionAll(QueryNode queryNode) {
		UnionAllFunction unionAllFunc = new UnionAllFunction();
		initEnterMqlFunction(unionAllFunc);
		for (SelectNode selectNode : queryNode.getSelectNodes()) {
			visitSelectNode(queryNode, selectNode);
			// Called once per select, so the map-entry flag of the last select is the one that
			// remains.
			unionAllFunc.setMapEntries(selectNode.isMapEntry());
		}
		exitMqlFunction();
	}

	/**
	 * A select without a from clause has no iteration pipeline; its content is built directly
	 * under the current function.
	 */
	protected void visitSelectNode(QueryNode parentQueryNode, SelectNode selectNode) {
		if (selectNode.getFromNode() != null) {
			visitFromNode(parentQueryNode, selectNode, selectNode.getFromNode());
		} else {
			visitSelectWhat(selectNode);
		}
	}

	/**
	 * Builds the outer iteration function and nests under it, in order: index function, let and
	 * set functions, where, unnests, join, order by, offset, limit and collect. It also opens an
	 * iteration context that stays current until everything nested here has been visited.
	 */
	protected void visitFromNode(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		IterCtxNode fromCtxNode = enterIterCtx();
		IterParam iterParam = fromNode.getIterParam();
		AbstractIterFunction fromFunc = null;
		// A multi-iteration from visits the source expression of every chained IterParam and turns
		// off stream ids for this context and every context below it.
		if (fromNode.isMultiIterNode()) {
			if (fromCtxNode != null) {
				fromCtxNode.setMultiIter(true);
			}
			visitELNodesForForExternalNodes(iterParam);
			fromFunc = new MultiFromFunction(iterParam);
		} else {
			if (fromNode.hasExpressionSourceNode()) {
				visitELNodeForExternalNodes(fromNode.getSourceNode());
			}
			// A recursive from also turns off stream ids for its context and its descendants;
			// depth, parent and recursive-on options are copied from the recursion node.
			if (fromNode.hasRecursionNode()) {
				RecursionNode recursionNode = fromNode.getRecursionNode();
				if (fromCtxNode != null) {
					fromCtxNode.setRecursive(true);
				}
				fromFunc = new FromRecursiveFunction(iterParam, recursionNode.getSourceHPath());
				if (recursionNode.hasDepthVariable()) {
					((FromRecursiveFunction) fromFunc).setDepthVariable(recursionNode.getDepthVariable());
				}
				if (recursionNode.hasParentVariable()) {
					((FromRecursiveFunction) fromFunc).setParentVariable(recursionNode.getParentVariable());
				}
				if (recursionNode.isRecursiveOn()) {
					((FromRecursiveFunction) fromFunc).setRecursiveOn(true);
				}
			} else {
				fromFunc = new FromFunction(iterParam);
				// Only a plain FromFunction gets the aggregation default. When the select
				// aggregates fully or partially, it records whether a default result is produced.
				AggregationContext aggregationContext = mqlAggregationContextEvaluator
						.getAggregationContext(parentSelectNode);
				if (aggregationContext.isFullOrPartial()) {
					fromFunc.setAggCtxWithDefaultResult(aggregationContext.isWithDefaultResult());
				}
			}
		}
		initEnterMqlFunction(fromFunc);

		// The IndexFunction sits between the from function and its let and set functions and is
		// popped separately below.
		if (fromNode.hasIndexVariableNode()) {
			IndexVariableNode indexVariableNode = fromNode.getIndexVariableNode();
			IndexFunction indexFunc = new IndexFunction(indexVariableNode);
			initEnterMqlFunction(indexFunc);
			visitIndexVariableNode(indexVariableNode);
		}
		int visitedLetSetNodes = 0;
		if (fromNode.hasLetNodes()) {
			List<LetNode> letNodes = fromNode.getLetNodes();
			visitLetNodes(letNodes, true);
			visitedLetSetNodes = letNodes.size();
		}
		if (fromNode.hasSetNodes()) {
			List<SetNode> setNodes = fromNode.getSetNodes();
			visitSetNodes(setNodes, true);
			visitedLetSetNodes += setNodes.size();
		}
		visitFromWhere(parentQueryNode, parentSelectNode, fromNode);
		if (fromNode.hasIndexVariableNode()) {
			exitMqlFunction();
		}
		// The extra pop is for the from function itself. For example, two lets and one set give
		// four pops after the optional index pop.
		exitMqlFunction(visitedLetSetNodes + 1);
		// The stream id is assigned only after the body is visited. It is derived from the index
		// under the parent context, and only when neither this context nor any ancestor is
		// recursive or multi-iteration.
		if (fromCtxNode != null && fromCtxNode.isStreamIdSupported()) {
			fromFunc.setStreamId(fromCtxNode.getStreamId());
		}
		// Must mirror enterIterCtx above; any mismatch would leave later siblings with wrong
		// stream indexes.
		exitIterCtx();
	}

	/**
	 * Only an index variable with a start value has an expression whose sub-queries and calls must
	 * be built.
	 */
	private void visitIndexVariableNode(IndexVariableNode indexVariableNode) {
		if (indexVariableNode.hasStartValue()) {
			visitELNodeForExternalNodes(indexVariableNode.getELNode());
		}
	}

	/**
	 * External nodes of the expression are built before the variable is registered. The
	 * LetFunction is entered and left open, so the caller must exit it, either at once (blocks) or
	 * with a count (pipelines).
	 */
	protected void visitLetNode(LetNode letNode, boolean stream) {
		visitELNodeForExternalNodes(letNode.getELNode());
		AbstractLetFunction letFunc = createLetFunction(letNode, stream);
		// register variable after visiting subfunctions
		interpreterContext.registerImmutableVariable(letNode.getVariable(), letNode.getELNode());
		initEnterMqlFunction(letFunc);
	}

	protected void visitLetNodes(List<LetNode> letNodes, boolean stream) {
		for (LetNode letNode : letNodes) {
			visitLetNode(letNode, stream);
		}
	}

	/**
	 * The stream flag picks the per-row function for pipeline clauses and the single-value
	 * function for query-level or block variables.
	 */
	protected AbstractLetFunction createLetFunction(LetNode letNode, boolean stream) {
		String variable = letNode.getVariable();
		ELNode exprNode = letNode.getELNode();
		return stream ? new LetStreamFunction(variable, exprNode) : new LetSingleFunction(variable, exprNode);
	}

	/**
	 * Same protocol as visitLetNode: the SetFunction is left open and the caller must exit it.
	 */
	protected void visitSetNode(SetNode setNode, boolean stream) {
		visitELNodeForExternalNodes(setNode.getELNode());
		AbstractSetFunction setFunc = createSetFunction(setNode, stream);
		interpreterContext.registerMutableVariable(setNode.getVariable(), setNode);
		initEnterMqlFunction(setFunc);
	}

	protected void visitSetNodes(List<SetNode> setNodes, boolean stream) {
		for (SetNode setNode : setNodes) {
			visitSetNode(setNode, stream);
		}
	}

	/**
	 * Also builds external nodes found in the predicates of the target path, not only in the
	 * assigned expression.
	 */
	protected AbstractSetFunction createSetFunction(SetNode setNode, boolean stream) {
		String variable = setNode.getVariable();
		HPathNodeWithPredicates hpathNodeWithPredicates = setNode.getHpathNodeWithPredicates();
		visitELNodeForExternalNodes(hpathNodeWithPredicates);
		ELNode exprNode = setNode.getELNode();
		return stream ? new SetStreamFunction(variable, hpathNodeWithPredicates, exprNode)
				: new SetSingleFunction(variable, hpathNodeWithPredicates, exprNode);
	}

	/**
	 * The where function, if any, wraps the unnest and everything after it, and is popped once
	 * they are built.
	 */
	protected void visitFromWhere(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		WhereNode whereNode = fromNode.getWhereNode();
		if (whereNode != null) {
			visitELNodeForExternalNodes(whereNode.getELNode());
			WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
			initEnterMqlFunction(whereFunc);
		}
		visitUnnest(parentQueryNode, parentSelectNode, fromNode, fromNode.getUnnestNode());
		if (whereNode != null) {
			exitMqlFunction();
		}
	}

	/**
	 * Unnest clauses chain through visitUnnestWhere: each unnest visits its nested unnest, and the
	 * innermost call, with a null node, goes on to the join. Each unnest opens an iteration
	 * context under the current one, so a join or a deeper unnest becomes a child context of the
	 * innermost unnest.
	 */
	protected void visitUnnest(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode,
			UnnestNode unnestNode) {
		int visitedLetSetNodes = 0;
		if (unnestNode != null) {
			IterParam iterParam = unnestNode.getIterParam();
			IterCtxNode unnestCtxNode = enterIterCtx();
			AbstractIterFunction unnestFunc = null;
			if (unnestNode.isMultiIterNode()) {
				if (unnestCtxNode != null) {
					unnestCtxNode.setMultiIter(true);
				}
				visitELNodesForForExternalNodes(iterParam);
				unnestFunc = new MultiUnnestFunction(iterParam);
			} else {
				if (unnestNode.hasExpressionSourceNode()) {
					visitELNodeForExternalNodes(unnestNode.getSourceNode());
				}
				if (unnestNode.hasRecursionNode()) {
					RecursionNode recursionNode = unnestNode.getRecursionNode();
					if (unnestCtxNode != null) {
						unnestCtxNode.setRecursive(true);
					}
					unnestFunc = new UnnestRecursiveFunction(iterParam, recursionNode.getSourceHPath());
					if (recursionNode.hasDepthVariable()) {
						((UnnestRecursiveFunction) unnestFunc).setDepthVariable(recursionNode.getDepthVariable());
					}
					if (recursionNode.hasParentVariable()) {
						((UnnestRecursiveFunction) unnestFunc).setParentVariable(recursionNode.getParentVariable());
					}
					if (recursionNode.isRecursiveOn()) {
						((UnnestRecursiveFunction) unnestFunc).setRecursiveOn(true);
					}
				} else {
					unnestFunc = new UnnestFunction(iterParam);
				}
			}
			// Unlike the from function, the unnest gets its stream id before it is entered. The
			// recursive and multi-iteration flags are already set at this point, so the result is
			// the same.
			if (unnestCtxNode != null && unnestCtxNode.isStreamIdSupported()) {
				unnestFunc.setStreamId(unnestCtxNode.getStreamId());
			}
			initEnterMqlFunction(unnestFunc);
			if (unnestNode.hasIndexVariableNode()) {
				IndexVariableNode indexVariableNode = unnestNode.getIndexVariableNode();
				IndexFunction indexFunc = new IndexFunction(indexVariableNode);
				initEnterMqlFunction(indexFunc);
				visitIndexVariableNode(indexVariableNode);
			}
			if (unnestNode.hasLetNodes()) {
				List<LetNode> letNodes = unnestNode.getLetNodes();
				visitLetNodes(letNodes, true);
				visitedLetSetNodes = letNodes.size();
			}
			if (unnestNode.hasSetNodes()) {
				List<SetNode> setNodes = unnestNode.getSetNodes();
				visitSetNodes(setNodes, true);
				visitedLetSetNodes += setNodes.size();
			}
			visitUnnestWhere(parentQueryNode, parentSelectNode, fromNode, unnestNode);
		} else {
			visitJoin(parentQueryNode, parentSelectNode, fromNode);
		}
		// Pops the index function, then the let and set functions plus the unnest function itself,
		// for each unnest level on the way back up.
		if (unnestNode != null) {
			exitIterCtx();
			if (unnestNode.hasIndexVariableNode()) {
				exitMqlFunction();
			}
			exitMqlFunction(visitedLetSetNodes + 1);
		}
	}

	protected void visitUnnestWhere(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode,
			UnnestNode unnestNode) {
		WhereNode whereNode = unnestNode.getWhereNode();
		if (whereNode != null) {
			visitELNodeForExternalNodes(whereNode.getELNode());
			WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
			initEnterMqlFunction(whereFunc);
		}
		visitUnnest(parentQueryNode, parentSelectNode, fromNode, unnestNode.getUnnestNode());
		if (whereNode != null) {
			exitMqlFunction();
		}
	}

	/**
	 * Only initialises the function; visitJoin sets the stream id and the index variable before
	 * entering it.
	 */
	protected AbstractJoinFunction createJoinFunction(JoinNode joinNode) {
		AbstractJoinFunction joinFunc = null;
		if (joinNode.isLeftOuter()) {
			joinFunc = new LeftOuterJoinFunction(joinNode.getIterParam(), joinNode.getJoinConditionNode().getELNode());
		} else {
			joinFunc = new InnerJoinFunction(joinNode.getIterParam(), joinNode.getJoinConditionNode().getELNode());
		}
		initMqlFunction(joinFunc);
		return joinFunc;
	}

	/**
	 * When the from clause has a join, the join function wraps its own let, set and where
	 * functions, and order by and everything after it nest inside. Without a join, order by is
	 * visited directly under the current function.
	 */
	protected void visitJoin(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		int visitedLetSetNodes = 0;
		if (fromNode.hasJoinNode()) {
			IterCtxNode joinCtxNode = enterIterCtx();
			JoinNode joinNode = fromNode.getJoinNode();
			if (joinNode.hasExpressionSourceNode()) {
				visitELNodeForExternalNodes(joinNode.getSourceNode());
			}
			visitELNodeForExternalNodes(joinNode.getJoinConditionNode().getELNode());
			AbstractJoinFunction joinFunc = createJoinFunction(joinNode);
			if (joinCtxNode != null && joinCtxNode.isStreamIdSupported()) {
				joinFunc.setStreamId(joinCtxNode.getStreamId());
			}
			if (joinNode.hasIndexVariableNode()) {
				// A join stores its index variable itself instead of getting a separate
				// IndexFunction, so there is no extra pop for it below.
				joinFunc.setIndexVariableNode(joinNode.getIndexVariableNode());
			}
			enterMqlFunction(joinFunc);
			if (joinNode.hasLetNodes()) {
				List<LetNode> letNodes = joinNode.getLetNodes();
				visitLetNodes(letNodes, true);
				visitedLetSetNodes = letNodes.size();
			}
			if (joinNode.hasSetNodes()) {
				List<SetNode> setNodes = joinNode.getSetNodes();
				visitSetNodes(setNodes, true);
				visitedLetSetNodes += setNodes.size();
			}
			WhereNode whereNode = joinNode.getWhereNode();
			if (whereNode != null) {
				visitELNodeForExternalNodes(whereNode.getELNode());
				WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
				initEnterMqlFunction(whereFunc);
			}
		}
		visitOrderBy(parentQueryNode, parentSelectNode, fromNode);
		if (fromNode.hasJoinNode()) {
			exitIterCtx();
			if (fromNode.getJoinNode().getWhereNode() != null) {
				exitMqlFunction();
			}
			// The join where is popped first, then let and set functions and the join function
			// itself.
			exitMqlFunction(visitedLetSetNodes + 1);
		}
	}

	/**
	 * Skipped when the from clause has a group by, because group-by collect functions carry order
	 * by, offset and limit themselves (see handleOutputModifiersOnGroupCollectFunction).
	 */
	protected void visitOrderBy(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		if (parentSelectNode.hasOrderByNode() && !fromNode.hasGroupByNode()) {
			LinkedList<OrderByNode> orderByNodes = parentSelectNode.getOrderByNodes();
			// reverse order by nodes order, so that order by is applied
			// from right to left
			Iterator<OrderByNode> it = orderByNodes.descendingIterator();
			// Iterating from the last key means the last key's function is outermost and the first
			// key's is innermost. For ORDER BY a, b this nests OrderBy(b) then OrderBy(a), so rows
			// are ordered by b first and then by a, closest to collect.
			while (it.hasNext()) {
				OrderByNode orderByNode = it.next();
				visitELNodeForExternalNodes(orderByNode.getELNode());
				OrderByFunction orderByFunc = new OrderByFunction(orderByNode.getELNode(), orderByNode.isReversed());
				initEnterMqlFunction(orderByFunc);
			}
		}
		visitOffset(parentQueryNode, parentSelectNode, fromNode);
		if (parentSelectNode.hasOrderByNode() && !fromNode.hasGroupByNode()) {
			// Pops one function per order-by key, matching the loop above.
			exitMqlFunction(parentSelectNode.getOrderByNodesSize());
		}
	}

	/**
	 * Offset wraps limit and collect; like order by, it is left to the group-by collect function
	 * when a group by exists.
	 */
	protected void visitOffset(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		if (parentSelectNode.hasOffsetNode() && !fromNode.hasGroupByNode()) {
			OffsetNode offsetNode = parentSelectNode.getOffsetNode();
			visitELNodeForExternalNodes(offsetNode.getELNode());
			OffsetFunction offsetFunc = new OffsetFunction(offsetNode.getELNode());
			initMqlFunction(offsetFunc);
			enterMqlFunction(offsetFunc);
		}
		visitLimit(parentQueryNode, parentSelectNode, fromNode);
		if (parentSelectNode.hasOffsetNode() && !fromNode.hasGroupByNode()) {
			exitMqlFunction();
		}
	}

	/**
	 * Limit wraps collect directly, so rows are counted after order by and offset have been
	 * applied.
	 */
	protected void visitLimit(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		if (parentSelectNode.hasLimitNode() && !fromNode.hasGroupByNode()) {
			LimitNode limitNode = parentSelectNode.getLimitNode();
			visitELNodeForExternalNodes(limitNode.getELNode());
			LimitFunction limitFunc = new LimitFunction(limitNode.getELNode());
			initEnterMqlFunction(limitFunc);
		}
		collect(parentQueryNode, parentSelectNode, fromNode);
		if (parentSelectNode.hasLimitNode() && !fromNode.hasGroupByNode()) {
			exitMqlFunction();
		}
	}

	/**
	 * Without a group by, the collect function is chosen by the select's aggregation context:
	 * plain map-and-collect for none, partial or full aggregation collect otherwise. The select
	 * content is built as its children.
	 */
	protected void collect(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		if (fromNode.hasGroupByNode()) {
			visitGroupBy(parentQueryNode, parentSelectNode, fromNode.getGroupByNode());
		} else {
			AggregationContext aggregationContext = mqlAggregationContextEvaluator
					.getAggregationContext(parentSelectNode);
			AbstractCollectFunction collectFunc = null;
			switch (aggregationContext.getType()) {
			case NONE:
				collectFunc = new MapAndCollectFunction();
				break;
			case PARTIAL:
				collectFunc = new PartialAggregationCollectFunction();
				break;
			case FULL:
				collectFunc = new FullAggregationCollectFunction();
				break;
			default:
				break;
			}
			initMqlFunction(collectFunc);
			collectFunc.setMapEntries(parentSelectNode.isMapEntry());
			enterMqlFunction(collectFunc);
			visitSelectWhat(parentSelectNode);
			exitMqlFunction();
		}
	}

	/**
	 * All external nodes of keys, group-by lets and sets, and having are built first, because
	 * those expressions are stored on the collect function instead of becoming nested functions.
	 */
	protected void visitGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
		List<GroupByKeyNode> groupByKeys = groupByNode.getGroupByKeys();
		for (GroupByKeyNode groupByKey : groupByKeys) {
			visitELNodeForExternalNodes(groupByKey.getELNode());
		}
		if (groupByNode.hasLetNodes()) {
			for (LetNode letNode : groupByNode.getLetNodes()) {
				visitELNodeForExternalNodes(letNode.getELNode());
			}
		}
		if (groupByNode.hasSetNodes()) {
			for (SetNode setNode : groupByNode.getSetNodes()) {
				visitELNodeForExternalNodes(setNode.getELNode());
			}
		}
		if (groupByNode.hasHavingNode()) {
			visitELNodeForExternalNodes(groupByNode.getHavingNode().getELNode());
		}
		if (groupByNode.hasGroupAs()) {
			visitGroupByGroupAs(parentQueryNode, parentSelectNode, groupByNode);
		} else {
			visitSimpleGroupBy(parentQueryNode, parentSelectNode, groupByNode);
		}
	}

	/**
	 * Group-by lets and sets are kept as expressions on the collect function, not as
	 * LetFunction/SetFunction children, while their variables are still registered with the
	 * context.
	 */
	protected void visitHavingLetSet(GroupByNode groupByNode, AbstractGroupByCollectFunction function) {
		if (groupByNode.hasHavingNode()) {
			HavingNode havingNode = groupByNode.getHavingNode();
			function.setHavingExprNode(havingNode.getELNode());
		}
		if (groupByNode.hasLetNodes()) {
			List<LetNode> letNodes = groupByNode.getLetNodes();
			for (LetNode letNode : letNodes) {
				function.addLetExprNode(letNode.getVariable(), letNode.getELNode());
				interpreterContext.registerImmutableVariable(letNode.getVariable(), letNode.getELNode());
			}
		}
		if (groupByNode.hasSetNodes()) {
			List<SetNode> setNodes = groupByNode.getSetNodes();
			for (SetNode setNode : setNodes) {
				function.addSetExprNode(setNode.getVariable(), setNode.getELNode());
				interpreterContext.registerMutableVariable(setNode.getVariable(), setNode);
			}
		}
	}

	/**
	 * A group-as collect function has the select content as its direct children, without a
	 * full-aggregation wrapper.
	 */
	protected void visitGroupByGroupAs(QueryNode parentQueryNode, SelectNode parentSelectNode,
			GroupByNode groupByNode) {
		GroupByGroupAsCollectFunction groupByGroupAsCollectFunc = new GroupByGroupAsCollectFunction(
				groupByNode.getGroupAs());
		groupByGroupAsCollectFunc.setGroupByKeys(groupByNode.getGroupByKeys());
		initMqlFunction(groupByGroupAsCollectFunc);
		visitHavingLetSet(groupByNode, groupByGroupAsCollectFunc);
		handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode, groupByGroupAsCollectFunc);
		enterMqlFunction(groupByGroupAsCollectFunc);
		// visit select what
		visitSelectWhat(parentSelectNode);
		exitMqlFunction();
	}

	/**
	 * A simple group by nests a FullAggregationCollectFunction under the group-by function, so the
	 * select content is aggregated per group. The final exit of two pops both.
	 */
	protected void visitSimpleGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
		GroupByCollectFunction groupByCollectFunc = new GroupByCollectFunction();
		groupByCollectFunc.setGroupByKeys(groupByNode.getGroupByKeys());
		initMqlFunction(groupByCollectFunc);
		visitHavingLetSet(groupByNode, groupByCollectFunc);
		handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode, groupByCollectFunc);
		enterMqlFunction(groupByCollectFunc);
		FullAggregationCollectFunction fullAggFunc = new FullAggregationCollectFunction();
		initEnterMqlFunction(fullAggFunc);
		visitSelectWhat(parentSelectNode);
		exitMqlFunction(2);
	}

	/**
	 * Order-by nodes are passed in their written order here, unlike the reversed nesting used
	 * without a group by. Every modifier's external nodes are built before the expression is
	 * stored.
	 */
	protected void handleOutputModifiersOnGroupCollectFunction(QueryNode parentQueryNode, SelectNode parentSelectNode,
			AbstractGroupByCollectFunction groupByCollectFunc) {
		if (parentSelectNode.hasOrderByNode()) {
			for (OrderByNode orderByNode : parentSelectNode.getOrderByNodes()) {
				visitELNodeForExternalNodes(orderByNode.getELNode());
			}
			groupByCollectFunc.setOrderByNodes(parentSelectNode.getOrderByNodes());
		}
		if (parentSelectNode.hasOffsetNode()) {
			OffsetNode offsetNode = parentSelectNode.getOffsetNode();
			visitELNodeForExternalNodes(offsetNode.getELNode());
			groupByCollectFunc.setOffsetExprNode(offsetNode.getELNode());
		}
		if (parentSelectNode.hasLimitNode()) {
			LimitNode limitNode = parentSelectNode.getLimitNode();
			visitELNodeForExternalNodes(limitNode.getELNode());
			groupByCollectFunc.setLimitExprNode(limitNode.getELNode());
		}
		groupByCollectFunc.setMapEntries(parentSelectNode.isMapEntry());
	}

	protected void visitSelectWhat(SelectNode selectNode) {
		visitConditionalAssignHolder(selectNode);
	}

	/**
	 * Each array item is visited as its own conditional holder, so each item adds one or more
	 * children to the ArrayFunction.
	 */
	protected void visitArrayNode(ArrayNode arrayNode) {
		ArrayFunction arrayFunc = new ArrayFunction(arrayNode.getMergeType());
		initEnterMqlFunction(arrayFunc);
		for (int i = 0; i < arrayNode.getSize(); i++) {
			ArrayItemNode itemNode = arrayNode.getItemNode(i);
			visitConditionalAssignHolder(itemNode);
		}
		exitMqlFunction();
	}

	/**
	 * Only assign-all, assign, let and set nodes produce anything; other node kinds in the block
	 * are skipped.
	 */
	protected void visitBlockNode(BlockNode blockNode) {
		RecordFunction recordFunc = new RecordFunction();
		recordFunc.setRange(blockNode.getRange());
		initEnterMqlFunction(recordFunc);
		List<MqlNode> mqlNodes = blockNode.getMqlNodes();
		for (MqlNode mqlNode : mqlNodes) {
			if (mqlNode instanceof AssignAllNode) {
				recordFunc.setAssignAll(true);
				continue;
			}
			if (mqlNode instanceof AssignNode) {
				visitAssignNode((AssignNode) mqlNode);
				continue;
			}
			if (mqlNode instanceof LetNode) {
				// Block lets and sets are exited right away, so they become siblings of the assign
				// functions inside the record instead of wrapping them.
				visitLetNode((LetNode) mqlNode, false);
				exitMqlFunction();
				continue;
			}
			if (mqlNode instanceof SetNode) {
				visitSetNode((SetNode) mqlNode, false);
				exitMqlFunction();
				continue;
			}
		}
		exitMqlFunction();
	}

	/**
	 * Annotations are checked against the block-assign type. A wrong type is reported as fatal
	 * through the context, but the annotation is still added to the function.
	 */
	protected void visitAssignNode(AssignNode assignNode) {
		AssignFunction assignFunc = new AssignFunction(assignNode.getTargetFieldName());
		checkAnnotations(assignFunc, assignNode, AnnotationType.BLOCK_ASSIGN);
		assignFunc.setRange(assignNode.getRange());
		assignFunc.setTargetFieldRange(assignNode.getTargetFieldRange());
		initEnterMqlFunction(assignFunc);
		visitAssignWhat(assignNode);
		exitMqlFunction();
	}

	protected void visitAssignWhat(AssignNode assignNode) {
		visitConditionalAssignHolder(assignNode);
	}

	/**
	 * With conditions present, a ConditionalFunction gets one child per condition, in order, plus
	 * the unconditional content as its last child. Without conditions, the content is built
	 * directly under the current function.
	 */
	protected void visitConditionalAssignHolder(ConditionalAssignHolder conditionalAssignHolder) {
		ConditionalFunction conditionalFunc = null;
		if (conditionalAssignHolder.hasConditionalAssignContentNodes()) {
			conditionalFunc = new ConditionalFunction();
			initEnterMqlFunction(conditionalFunc);
			visitConditionalAssignContentNodes(conditionalAssignHolder.getConditionalAssignContentNodes(),
					conditionalFunc, conditionalAssignHolder);
		}
		if (conditionalAssignHolder.hasAssignContentNode()) {
			visitAssignContentNode(conditionalAssignHolder.getAssignContentNode(), conditionalAssignHolder);
		}
		if (conditionalFunc != null) {
			exitMqlFunction();
		}
	}

	/**
	 * Each condition node is added to the conditional function in the same order as the branch
	 * contents are built, so condition i matches child i.
	 */
	public void visitConditionalAssignContentNodes(List<ConditionalAssignContentNode> nodes,
													ConditionalFunction conditionalFunc, ConditionalAssignHolder conditionalAssignHolder) {
		for (ConditionalAssignContentNode node : nodes) {
			ELNode conditionNode = node.getConditionNode();
			visitELNodeForExternalNodes(conditionNode);
			conditionalFunc.addConditionNode(conditionNode);
			visitAssignContentNode(node, conditionalAssignHolder);
		}
	}

	/**
	 * Exactly one content kind is expected. When none is present, the error message depends on
	 * whether the holder is an assign node or a select.
	 */
	protected void visitAssignContentNode(AssignContentNode assignContentNode, ConditionalAssignHolder conditionalAssignHolder) {
		if (assignContentNode.hasExpressionNode()) {
			visitExpressionNode(assignContentNode.getExpressionNode());
		} else if (assignContentNode.hasBlockNode()) {
			visitBlockNode(assignContentNode.getBlockNode());
		} else if (assignContentNode.hasArrayNode()) {
			visitArrayNode(assignContentNode.getArrayNode());
		} else if (assignContentNode.hasSubQueryNode()) {
			visitQueryNode(assignContentNode.getSubQueryNode());
		} else if (assignContentNode.hasMultiConditionAssignContentNode()) {
			visitMultiConditionAssignContentNode(assignContentNode.getMultiCondAssignContentNode(), conditionalAssignHolder);
		}
		else {
			if (conditionalAssignHolder instanceof AssignNode)
				throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidAssign"));
			throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidSelectWhat"));
		}
	}

	/**
	 * Same layout as visitConditionalAssignHolder, applied to nested multi-condition content, so
	 * conditionals can nest inside conditionals.
	 */
	private void visitMultiConditionAssignContentNode(MultiConditionAssignContentNode multiCondAssignContentNode, ConditionalAssignHolder conditionalAssignHolder) {
		ConditionalFunction conditionalFunc = null;
		if (multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
			conditionalFunc = new ConditionalFunction();
			initEnterMqlFunction(conditionalFunc);
			visitConditionalAssignContentNodes(multiCondAssignContentNode.getConditionalAssignContentNodes(),
					conditionalFunc, conditionalAssignHolder);
		}
		if (multiCondAssignContentNode.hasAssignContentNode()) {
			visitAssignContentNode(multiCondAssignContentNode.getAssignContentNode(), conditionalAssignHolder);
		}
		if (conditionalFunc != null) {
			exitMqlFunction();
		}
	}

	/**
	 * An expression becomes a leaf: its external nodes are built first, then the evaluation
	 * function is attached and exited at once, leaving the current function unchanged.
	 */
	protected void visitExpressionNode(ExpressionNode expressionNode) {
		ELNode exprNode = expressionNode.getELNode();
		visitELNodeForExternalNodes(exprNode);
		ExpressionEvalFunction exprEvalFunc = new ExpressionEvalFunction(exprNode);
		exprEvalFunc.setRange(exprNode.getFirstValidRange());
		initMqlFunction(exprEvalFunc);
		enterExitMqlFunction(exprEvalFunc);
	}

	/**
	 * Attaches func under the current function and pushes the current function as its ancestor. A
	 * MainFunction is never attached, which keeps sub-query and parameterized-with trees detached,
	 * but the current function is still pushed so exiting returns to it.
	 */
	protected void enterMqlFunction(AbstractMqlFunction func) {
		if (currentMqlFunction != null) {
			if (!(func instanceof MainFunction)) {
				// don't add main function as child
				currentMqlFunction.addChild(func);
				func.setParent(currentMqlFunction);
			}
			mqlFunctions.push(currentMqlFunction);
		}
		currentMqlFunction = func;
	}

	/**
	 * Pops count levels; a count of zero leaves the stack unchanged.
	 */
	protected void exitMqlFunction(int count) {
		for (int i = 0; i < count; i++) {
			exitMqlFunction();
		}
	}

	protected void exitMqlFunction() {
		if (!mqlFunctions.isEmpty()) {
			currentMqlFunction = mqlFunctions.pop();
		} else {
			currentMqlFunction = null;
		}
	}

	protected void enterExitMqlFunction(AbstractMqlFunction func) {
		enterMqlFunction(func);
		exitMqlFunction();
	}

	/**
	 * Every function gets the interpreter context and the datum builder before it is entered.
	 */
	protected void initMqlFunction(AbstractMqlFunction func) {
		func.setContext(getInterpreterContext());
		func.setOutputDatumBuilder(getMqlDatumBuilder());
	}

	protected void initEnterMqlFunction(AbstractMqlFunction func) {
		initMqlFunction(func);
		enterMqlFunction(func);
	}

	/**
	 * Walks the linked IterParam chain of a multi-iteration clause until next() returns null.
	 */
	protected void visitELNodesForForExternalNodes(IterParam iterParam) {
		for (IterParam param = iterParam; param != null; param = param.next()) {
			if (param.hasExpressionSourceNode()) {
				visitELNodeForExternalNodes(param.getSourceNode());
			}
		}
	}

	/**
	 * Builds the functions that an EL expression refers to: sub-queries, predicates of paths and
	 * calls to parameterized-with functions. The tree under construction is not changed apart from
	 * the temporary push and pop around each sub-query.
	 */
	protected void visitELNodeForExternalNodes(ELNode node) {
		// Returns early when hasTags reports the listed tags on the node, skipping the walk
		// entirely.
		if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall"))
			return;
		BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(
				BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
			@Override
			public Boolean visitExternal(ELNode externalNode) {
				// A sub-query becomes a detached MainFunction marked as sub-query, built with the
				// full query visit and attached to the EL node instead of the function tree. Its
				// iteration contexts open under the current iteration context.
				if (externalNode instanceof SubQueryELNode) {
					SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
					QueryNode subQueryNode = subQueryELNode.getQueryNode();
					MainFunction subQueryMainFunction = new MainFunction();
					subQueryMainFunction.setSubQuery(true);
					initEnterMqlFunction(subQueryMainFunction);
					visitQueryNode(subQueryNode);
					exitMqlFunction();
					subQueryELNode.setFunction(subQueryMainFunction);
				} else if (externalNode instanceof HPathNodeWithPredicates) {
					// Predicates are visited with this same visitor, so sub-queries and calls
					// inside path predicates are built as well.
					HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
					List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
					for (ELNode predicate : predicates) {
						predicate.accept(this);
					}
				} else if (externalNode instanceof MqlParameterizedWithCallNode) {
					MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
					// The argument count is checked before any lookup; a mismatch throws
					// MqlFunctionException.
					checkParameterizedCall(paramWithCallNode);
					String name = paramWithCallNode.getName();
					MainFunction function = interpreterContext.getParameterizedWithFunction(name);
					if (function != null) {
						// Each call site gets its own copy of the registered function. No function
						// is attached when the name has no registered function.
						MainFunction func = function.copy();
						paramWithCallNode.setFunction(func);
					}
					// Arguments get a fresh walk of their own, so sub-queries passed as arguments
					// are built too.
					ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
					for (ELNode paramNode : paramNodes) {
						visitELNodeForExternalNodes(paramNode);
					}
				}
				// Continues the default walk into the children of the external node.
				return super.visitExternal(externalNode);
			}
		};
		node.accept(subQueryVisitor);
	}

	/**
	 * The declared count is taken as zero when no parameters are registered for the name. For
	 * example, a declaration with parameters a and b called with one argument throws.
	 */
	protected void checkParameterizedCall(MqlParameterizedWithCallNode paramWithCallNode) {
		String name = paramWithCallNode.getName();
		String[] parameters = interpreterContext.getParameterizedWithParameters(name);
		int paramSize = parameters != null ? parameters.length : 0;
		ELNode[] parameterNodes = paramWithCallNode.getParameterNodes();
		int paramNodeSize = parameterNodes.length;
		if (paramSize != paramNodeSize) {
			throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidParameterizedWithCallSize", name));
		}
	}

	/**
	 * The new context's index is the number of children its parent already has: the first from
	 * under the root gets 0, and a second select of a union gets 1.
	 */
	private IterCtxNode enterIterCtx() {
		if (this.parameterizedWithContext)
			return null;
		int size = currentIterCtxNode.getChildrenSize();
		iterCtxNodeStack.push(currentIterCtxNode);
		IterCtxNode iterCtxNode = new IterCtxNode(size);
		currentIterCtxNode.addChild(iterCtxNode);
		iterCtxNode.setParent(currentIterCtxNode);
		currentIterCtxNode = iterCtxNode;
		return iterCtxNode;
	}

	private void exitIterCtx() {
		if (this.parameterizedWithContext)
			return;
		currentIterCtxNode = iterCtxNodeStack.pop();
	}

	/**
	 * Every annotation is looked up by name in the context's annotation definitions and must be of
	 * the requested type.
	 */
	protected void checkAnnotations(AbstractMqlFunction function, MqlNode node, AnnotationType type) {
		if (node.hasAnnotations()) {
			List<MqlAnnotationNode> annotationNodes = node.getAnnotations();
			for (MqlAnnotationNode annotationNode : annotationNodes) {
				String annotationName = annotationNode.getName();
				DsqlAnnotationDef dsqlAnnotationDef = getInterpreterContext().getAnnotationDef(annotationName);
				if (!dsqlAnnotationDef.isOfType(type)) {
					DsqlAnnotationException e = new DsqlAnnotationException(
							Messages.getMessage("DsqlAnnotation.invalidAnnotationType", annotationName),
							getInterpreterContext().getDslContent(), annotationNode.getRange());
					getInterpreterContext().fatal(e);
				}
				function.addAnnotationNode(annotationNode);
			}
		}
	}
	
	/**
	 * One node per iteration clause, arranged as the clauses nest. Children are numbered in
	 * creation order, and that index path forms the StreamId.
	 */
	private static class IterCtxNode {

		/**
		 * -1 marks the root created by reset(); child nodes get their position under the parent.
		 */
		private int index = -1;
		private IterCtxNode parent;
		private List<IterCtxNode> children;
		private StreamId streamId;
		private boolean recursive;
		private boolean multiIter;

		public IterCtxNode() {
		}

		public IterCtxNode(int index) {
			this.index = index;
		}

		public void setParent(IterCtxNode parent) {
			this.parent = parent;
		}

		public int getChildrenSize() {
			return children != null ? children.size() : 0;
		}

		public void addChild(IterCtxNode node) {
			if (children == null) {
				children = new ArrayList<>();
			}
			children.add(node);
		}

		/**
		 * Built on first request and cached; the parent's id is built and cached along the way.
		 */
		public StreamId getStreamId() {
			if (streamId == null) {
				streamId = buildStreamId();
			}
			return streamId;
		}

		private StreamId buildStreamId() {

			// Chains this node's index onto the parent's id. For example, an unnest inside the
			// first from yields StreamId(0, StreamId(0, StreamId(-1))).
			return parent != null ? new StreamId(index, parent.getStreamId()) : new StreamId(index);
		}

		public void setRecursive(boolean recursive) {
			this.recursive = recursive;
		}

		public void setMultiIter(boolean multiIter) {
			this.multiIter = multiIter;

		}

		/**
		 * False as soon as this node or any ancestor is recursive or multi-iteration; the root,
		 * with both flags false and no parent, is supported.
		 */
		public boolean isStreamIdSupported() {
			return !recursive && !multiIter && (parent == null || parent.isStreamIdSupported());
		}
	}
}
