package org.talend.maplang.mql.interpreter.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.el.interpreter.api.DselHPathStore;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.DefaultELNodePrinter;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationRegistry;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.FastPathCache;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.ELNodeToPathConverter;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.HPathExprValue;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlELNodeFactory;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.annotation.DsqlAnnotationRegistryImpl;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaMergeStrategy;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaRegistryImpl;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.DefaultExternalNodePrinter;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.SetNode;

/**
 * Base implementation of the MQL interpreter evaluation context.
 *
 * @param <S> the type of supported input schemas
 */
public abstract class BaseMqlInterpreterContext<S> implements MqlInterpreterContext, SchemaCache<S> {

    private MqlExprInterpreterImpl exprInterpreter;
    private InterpreterStore interpreterStore;
    
    private ExprLangFunctions functions;
    private DsqlAnnotationRegistry annotationRegistry;
    private CoreVariableManager coreVariableManager;
    private AggregationVariableManager aggregationVariableManager;
    
    private Map<String, VariableSchema> userVariables = new HashMap<>();
    
    private InterpreterConfig interpreterConfig;
    private DatumConfig datumConfig;
    private SchemaConfig<S> schemaConfig;
    
    private Map<S, MqlSchema> schemaToMqlSchemaCache;
    private Map<MqlSchema, S> mqlSchemaToSchemaCache;
    private MqlSchemaRegistryImpl mqlSchemaRegistry;
    
    private DslContent dslContent;
    private Stack<ExprEvalContext> exprEvalCtxStack = new Stack<>();
    
    // Monitoring utilities //
    
    private ProgressMonitor progressMonitor; // the mean to give an export progress status
    private SeverityLevel severityThreshold = SeverityLevel.FATAL; // only exceptions with a severity level greater or equals to the threshold will fail the process

    private static final int DEFAULT_EXEC_STATUS_LIMIT_SIZE = 50;
    private int execStatusLimitSize = DEFAULT_EXEC_STATUS_LIMIT_SIZE;
    private boolean execStatusLimitSizeReached = false;
    private MqlExecutionStatusImpl executionStatus;

    private DefaultELNodePrinter elNodePrinter;

    // Output elements //
    
    private String outputName;
    private Stack<String> elementStack = new Stack<>();
    
    private FastPathCache fastPathCache;
    private Map<String, ParameterizedWith> parameterizedWithCache;
    private MqlParser parser;
    private ELNodeToPathConverter converter;
    
    // Additional properties //
    
    private MqlAdditionalProperties additionalProperties;
    
    /**
     * Constructor.
     */
    protected BaseMqlInterpreterContext() {
        this(null);
    }
    
    /**
     * Constructor with an external expression language context.
     * 
     * @param exprLangContext the expression language context to use
     */
    protected BaseMqlInterpreterContext(ExprLangContext exprLangContext) {
        // The expression interpreter must be created first, because the function table below is
        // built from its context.
        exprInterpreter = createExprInterpreter(exprLangContext);
        functions = new ExprLangFunctions(exprInterpreter.getContext());
        executionStatus = new MqlExecutionStatusImpl();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public MqlAdditionalProperties getAdditionalProperties() {
        if (additionalProperties == null) {
            additionalProperties = new MqlAdditionalPropertiesImpl();
        }
        return additionalProperties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MqlParser getParser() {
        // The parser is built once. Components overridden later by a subclass are not seen by an
        // already created parser.
        if (parser == null) {
            parser = new MqlParser();
            parser.setDslFunctions(getDslFunctions());
            parser.setDsqlAnnotations(getAnnotationRegistry());
            parser.setCustomOperators(getCustomOperators());
            parser.setELNodeFactory(getELNodeFactory());
            parser.setMqlModelFactory(getMqlModelFactory());
        }
        return parser;
    }

    /**
     * Returns the DSL functions used by the MQL parser. To be overridden if needed.
     *
     * @return the supported DSL functions
     */
    protected DSLFunctions getDslFunctions() {
        return new ExprLangFunctions(getExprLangContext());
    }

    /**
     * Returns the support for annotations used by the MQL parser. To be overridden if needed.
     *
     * @return the DSQL annotation registry
     */
    protected DsqlAnnotationRegistry getAnnotationRegistry() {
        // The registry is set up with the configuration present on first use, so
        // setInterpreterConfig must be called before.
        if (annotationRegistry == null) {
            annotationRegistry = new DsqlAnnotationRegistryImpl();
            annotationRegistry.setup(interpreterConfig);
        }
        return annotationRegistry;
    }

    /**
     * Returns the supported custom operators used by the MQL parser. To be overridden if needed.
     *
     * @return the supported custom operators
     */
    protected CustomOperators getCustomOperators() {
        return new CustomOperatorsImpl(getExprLangContext());
    }

    /**
     * Returns the EL node factory used by the MQL parser. To be overridden if needed.
     *
     * @return the EL node factory
     */
    protected ELNodeFactory getELNodeFactory() {
        return new MqlELNodeFactory();
    }

    /**
     * Returns the model node factory used by the MQL parser. To be overridden if needed.
     *
     * @return the MQL model factory
     */
    protected MqlModelFactory getMqlModelFactory() {
        return new DefaultMqlModelFactory();
    }
    
    /**
     * Return the output name of the MQL program.
     * 
     * @return the output name
     */
    protected String getOutputName() {
        return outputName;
    }
    
    /**
     * Return whether the MQL program was setup with an output name.
     * 
     * @return whether the output name was set up
     */
    protected boolean hasOutputName() {
        return outputName != null;
    }
    
    /**
     * Sets the DSL script output name.
     * 
     * @param outputName the output name
     */
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    /**
     * Sets the {@link DslContent}.
     * @param dslContent the DSL content
     */
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }
    
    /**
     * Returns the {@link DslContent}.
     * @return the DSL content
     */
    public DslContent getDslContent() {
        return dslContent;
    }
    
    /**
     * Sets the interpreter configuration.
     * 
     * @param interpreterConfig the new interpreter configuration
     */
    public void setInterpreterConfig(InterpreterConfig interpreterConfig) {
        this.interpreterConfig = interpreterConfig;
    }
    
    /**
     * Returns the interpreter configuration.
     * 
     * @return the interpreter configuration or <code>null</code>
     */
    public InterpreterConfig getInterpreterConfig() {
        return  interpreterConfig;
    }
    
    /**
     * Returns the datum configuration.
     * 
     * @return the datum configuration
     */
    public DatumConfig getDatumConfig() {
        // Created lazily by the subclass on first use, then reused.
        if (datumConfig == null) {
            datumConfig = createDatumConfig();
        }
        return datumConfig;
    }
    
    protected abstract DatumConfig createDatumConfig();
    
    /**
     * Returns the schema configuration.
     * 
     * @return the schema configuration
     */
    public SchemaConfig<S> getSchemaConfig() {
        if (schemaConfig == null) {
            schemaConfig = createSchemaConfig();
        }
        return schemaConfig;
    }

    protected abstract SchemaConfig<S> createSchemaConfig();
    
    /**
     * Registers a specific MQL schema for a given input schema instance.
     * 
     * @param schema _ the input schema instance
     * @param mqlSchema _ the converted MQL schema
     */
    public void register(S schema, MqlSchema mqlSchema) {
        if (schemaToMqlSchemaCache == null) {
            schemaToMqlSchemaCache = new HashMap<>();
        }
        schemaToMqlSchemaCache.put(schema, mqlSchema);
        if (mqlSchemaToSchemaCache == null) {
            mqlSchemaToSchemaCache = new HashMap<>();
        }
        mqlSchemaToSchemaCache.put(mqlSchema, schema);
    }
    
    /**
     * Returns the MQL schema associated with an input schema instance, registered using
     * {@link #register(Object, MqlSchema)}.
     * 
     * @param schema the input schema instance
     * @return the registered MQL schema or <code>null</code>
     */
    public MqlSchema getMqlSchema(S schema) {
        return schemaToMqlSchemaCache != null ? schemaToMqlSchemaCache.get(schema) : null;
    }

    /**
     * Returns the input schema instance which converted into a given MQL schema
     * using the schema directives, using
     * {@link #register(Object, MqlSchema)}.
     * 
     * @param mqlSchema the converted MQL schema
     * @return the native input schema instance or <code>null</code>
     */
    public S getSchema(MqlSchema mqlSchema) {
        return mqlSchemaToSchemaCache != null ? mqlSchemaToSchemaCache.get(mqlSchema) : null;
    }

    /**
     * Returns the registry of all MQL schemas used while transpiling the MQL program.
     * Attached schemas are referenced by unique IDs.
     *
     * @return the MQL schema registry
     */
    @Override
    public MqlSchemaRegistry getMqlSchemaRegistry() {
        if (mqlSchemaRegistry == null) {
            mqlSchemaRegistry = new MqlSchemaRegistryImpl();
        }
        return mqlSchemaRegistry;
    }

    /**
     * Empties the schema-MQL schema cache.
     */
    public void clearSchemaCache() {
        if (schemaToMqlSchemaCache != null) {
            schemaToMqlSchemaCache.clear();
        }
        if (mqlSchemaToSchemaCache != null) {
            mqlSchemaToSchemaCache.clear();
        }
        if (mqlSchemaRegistry != null) {
            mqlSchemaRegistry.clear();
        }
    }

    /**
     * Builds a fresh context that copies the caller's settings but routes the store through
     * InterpreterStore. The caller's store becomes the internal store, or a new DselHPathStore
     * when it has none.
     */
    private ExprLangContext createInternalExprLangContext(ExprLangContext ctx) {
        ExprLangContext exprLangCtx = new ExprLangContext();
        exprLangCtx.setJavaCallAllowed(ctx.isJavaCallAllowed());
        exprLangCtx.setExtensionsClassLoader(ctx.getExtensionsClassLoader());
        exprLangCtx.setFunctions(ctx.getFunctions());
        exprLangCtx.setJavaClassLoader(ctx.getJavaClassLoader());
        
        ExprValueFactory exprValueFactory = ctx.getExprValueFactory();
        // With no value factory supplied, one bound to this context is used so that values can be
        // adapted with MQL schemas.
        if (exprValueFactory == null) {
            exprValueFactory = new MqlExprValueFactoryImpl(this);
        }
        exprLangCtx.setExprValueFactory(exprValueFactory);
        
        // This assignment is required before any evaluation, since store routing and
        // setExprEvalContext both rely on interpreterStore.
        interpreterStore = new InterpreterStore(ctx.getStore());
        exprLangCtx.setStore(interpreterStore);
        return exprLangCtx;
    }

    private MqlExprInterpreterImpl createExprInterpreter(ExprLangContext exprLangContext) {
        // A null context is allowed and replaced by a default one.
        ExprLangContext exprLangCtx = exprLangContext == null ? new ExprLangContext() : exprLangContext;
        ExprLangContext internalExprLangCtx = createInternalExprLangContext(exprLangCtx);
        return new MqlExprInterpreterImpl(this, internalExprLangCtx);
    }
    
    public ExprLangContext getExprLangContext() {
        return exprInterpreter.getContext();
    }

    @Override
    public MqlExprValueFactory getMqlExprValueFactory() {
        ExprLangContext context = exprInterpreter.getContext();
        ExprValueFactory exprValueFactory = context.getExprValueFactory();
        // A factory that is not MQL-aware is wrapped on each call, so the returned instance may
        // differ between calls.
        return exprValueFactory instanceof MqlExprValueFactory ? (MqlExprValueFactory) exprValueFactory :
            new MqlExprValueFactoryImpl(this, exprValueFactory);
    }
    
    @Override
    public MqlSchema getMqlSchemaForValue(Object value) {
        MqlSchema mqlSchema = null;
        DatumAdapter datumAdapter = getDatumConfig().getDatumAdapter();
        if (datumAdapter.hasMqlSchema(value)) {
            return datumAdapter.getMqlSchema(value);
        }
        if (datumAdapter.hasSchema(value)) {
            S schema = datumAdapter.getSchema(value, getSchemaConfig().getSchemaClass());
            mqlSchema = getMqlSchema(schema);
            if (mqlSchema == null) {
                // The built schema is not put into the cache here; only register fills it.
                MqlSchemaBuilder<S> mqlSchemaBuilder = new MqlSchemaBuilder<>(this, 
                        getSchemaConfig().getSchemaContentProvider(), this);
                mqlSchema = mqlSchemaBuilder.buildMqlSchema(schema);
            }
        }
        return mqlSchema;
    }
    
    /**
     * The pushed context becomes current for both the store and the interpreter. Nested
     * evaluations stack, and the previous one is restored by popExprEvalContext.
     */
    protected void pushExprEvalContext(ExprEvalContext exprEvalContext) {
        exprEvalCtxStack.push(exprEvalContext);
        setExprEvalContext(exprEvalContext);
    }
    
    /**
     * The store and the interpreter must see the same context, since store lookups read the datum
     * from it.
     */
    protected void setExprEvalContext(ExprEvalContext exprEvalContext) {
        interpreterStore.setExprEvalContext(exprEvalContext);
        exprInterpreter.setExprEvalContext(exprEvalContext);
    }
    
    /**
     * Restores the enclosing context after a nested evaluation, or clears it at the outermost
     * level so that a stale datum is not used. Popping an empty stack throws EmptyStackException,
     * so calls must pair with pushExprEvalContext.
     */
    protected void popExprEvalContext() {
        exprEvalCtxStack.pop();
        if (!exprEvalCtxStack.isEmpty()) {
            ExprEvalContext exprEvalCtx = exprEvalCtxStack.peek();
            setExprEvalContext(exprEvalCtx);
        } else {
            setExprEvalContext(null);
        }
    }

    @Override
    public Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext) {
        return evalExpr(exprNode, exprEvalContext, SeverityLevel.ERROR);
    }
    
    protected DefaultELNodePrinter getELNodePrinter() {
        // Built lazily. Its two-space indentation only affects error messages that quote an
        // expression.
        if (elNodePrinter == null) {
            elNodePrinter = new DefaultELNodePrinter(new DefaultExternalNodePrinter("  "), "  ", false);
            elNodePrinter.setCustomOperators(new CustomOperatorsImpl(getExprLangContext()));
        }
        return elNodePrinter;
    }

    @Override
    public Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel) {
        Object result = null;
        pushExprEvalContext(exprEvalContext);
        try {
            exprInterpreter.setModel(exprNode);
            result = exprInterpreter.eval();
        } catch (MissingValueException e) {
            String expr = getELNodePrinter().prettyPrint(exprNode);
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            // Missing value marker
            return MissingDatum.VALUE;
        } catch (DSLException e) {
            MqlInterpreterException ex = new MqlInterpreterException(e.getMessage(), e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return null;
        } finally {
            popExprEvalContext();
        }
        return result;
    }

    @Override
    public boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext) {
        return evalExprAsBoolean(exprNode, exprEvalContext, SeverityLevel.ERROR);
    }
    
    @Override
    public boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel) {
        boolean result;
        pushExprEvalContext(exprEvalContext);
        try {
            exprInterpreter.setModel(exprNode);
            result = exprInterpreter.evalAsBoolean();
        } catch (MissingValueException e) {
            String expr = getELNodePrinter().prettyPrint(exprNode);
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return false;
        } catch (DSLException e) {
            MqlInterpreterException ex = new MqlInterpreterException(e.getMessage(), e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return false;
        } finally {
            popExprEvalContext();
        }
        return result;
    }

    /**
     * Returns the HPATH string an expression stands for when it is evaluated on the given datum,
     * or null when the node cannot be converted or evaluation fails with a DSL error.
     */
    @Override
    public String convertToPathIfPossible(ELNode exprNode, MqlDatum datum) {
        // This check is cheap and done first, which avoids creating or pushing a context for nodes
        // that can never be paths.
        if (!canBeConvertedToHPathNode(exprNode)) {
            return null;
        }
        
        // The converter is reused across calls. Only its eval context changes, so this method is
        // not reentrant.
        if (converter == null) {
            converter = new ELNodeToPathConverter(this, getExprLangContext());
        }
        ExprEvalContext exprEvalCtx = new ExprEvalContext(datum);
        converter.setExprEvalContext(exprEvalCtx);
        pushExprEvalContext(exprEvalCtx);
        ExprValue value = null;
        try {
            value = exprNode.accept(converter);
        } catch (DSLException e) {
            return null;
        } finally {
            popExprEvalContext();
        }
        return value instanceof HPathExprValue ? ((HPathExprValue) value).getPath() : null;
    }

    /**
     * Returns <code>true</code> if the given EL node is an HPATH-like node (predicates can be
     * evaluated on the specified MQL datum by external expression language evaluator).
     * 
     * @param node the model node
     * @return the decision
     */
    protected boolean canBeConvertedToHPathNode(ELNode node) {
        // A ROOT node counts only when it has a single convertible child. FUNCTION_CALL counts
        // only when the function declares HPathNode as its result.
        switch (node.getType()) {
        case HPATH: // contextual variables and XPATH-like expressions
            return true;
        case EXTERNAL:
            return node instanceof HPathNodeWithPredicates;
        case ROOT:
            if (node.hasSingleChild()) {
                return canBeConvertedToHPathNode(node.getFirstChild());
            }
            return false;
        case FUNCTION_CALL:
            ExprLangFunction function = getFunction(node.getImage());
            return function != null && HPathNode.class.equals(function.getResultClass());
        default:
            return false;
        }
    }

    /**
     * Per-variable schema state for user variables, keyed by name in userVariables. The schema is
     * computed lazily from the defining expression.
     */
    private abstract class VariableSchema {
        private String variable;
        private MqlSchema schema;
        
        public VariableSchema(String variable) {
            this.variable = variable;
        }
        
        public abstract boolean isMutable();

        public String getVariable() {
            return variable;
        }
        
        public boolean hasSchema() {
            return schema != null;
        }
        
        public MqlSchema getSchema() {
            return schema;
        }
        
        protected final MqlSchema getMqlSchema() {
            return schema;
        }
        
        protected final void setMqlSchema(MqlSchema mqlSchema) {
            this.schema = mqlSchema;
        }
        
        /**
         * Detects an expression that refers to the variable being defined. A fatal check throws a
         * fatal exception; a non-fatal one only reports true.
         */
        protected boolean checkRecursion(ELNode elNode, boolean fatal) {
            BaseBooleanExprModelVisitor checkVisitor = new BaseBooleanExprModelVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
                @Override
                public Boolean visitVariable(ELNode variableNode) {
                    return variableNode.getImage().equals(getVariable());
                }
            };
            if (elNode.accept(checkVisitor)) {
                if (fatal) {
                    MqlInterpreterException e = new MqlInterpreterException(Messages.getMessage(
                            "MqlInterpreterContext.recursivityInVariableDef", variable));
                    e.setFatal();
                    throw e;
                } else {
                    return true;
                }
            }
            return false;
        }
        
        protected MqlSchema evaluateSchema(ELNode elNode, InputSchemaContext inputSchemaContext) {
            MqlSchemaExpressionEvaluator evaluator = new MqlSchemaExpressionEvaluator(BaseMqlInterpreterContext.this, 
                    inputSchemaContext);
            evaluator.setDslContent(dslContent);
            return elNode.accept(evaluator);
        }
    }
    
    private class MutableVariableSchema extends VariableSchema {
        
        public MutableVariableSchema(String variable) {
            super(variable);
        }

        @Override
        public boolean isMutable() {
            return true;
        }
        
        private MqlSchema evaluateValueSchema(ELNode elNode, InputSchemaContext inputSchemaContext, MqlSchema oldSchema) {
            MqlSchema valueSchema = null;
            if (inputSchemaContext != null && elNode != null) {
                // Self-reference is fatal only on the first assignment, when there is no schema
                // yet. Later a recursive assignment such as "$x = $x + 1" just skips evaluation
                // and keeps the old schema.
                if (!checkRecursion(elNode, oldSchema == null)) {
                    valueSchema = evaluateSchema(elNode, inputSchemaContext);
                }
            }
            return valueSchema;
        }
        
        public MqlSchema getSchema(ELNode elNode, InputSchemaContext inputSchemaContext) {
            MqlSchema oldSchema = getMqlSchema();
            MqlSchema newSchema = evaluateValueSchema(elNode, inputSchemaContext, oldSchema);
            // The first known schema is taken as is. Two known schemas are merged, and the merge
            // result is kept only when it is known. An unknown old schema is replaced by the new
            // one. A known old schema is never replaced by an unknown new one.
            if (newSchema != null) {
                if (oldSchema == null) {
                    setMqlSchema(newSchema);
                } else if (!newSchema.isUnknown() && !oldSchema.isUnknown()) {
                    // TODO: check if merged schema should be kept
                    MqlSchemaMergeStrategy mergeStrategy = new MqlSchemaMergeStrategy(BaseMqlInterpreterContext.this);
                    MqlSchema mergedSchema = mergeStrategy.merge(oldSchema, newSchema, true);
                    if (mergedSchema != null && !mergedSchema.isUnknown()) {
                        setMqlSchema(mergedSchema);
                    }
                } else if (oldSchema.isUnknown()) {
                    setMqlSchema(newSchema);
                }
            }
            return getMqlSchema();
        }
        
        public MqlSchema getSchema(MqlSchema containerMqlSchema, ELNode elNode, InputSchemaContext inputSchemaContext) {
            if (containerMqlSchema == null) {
                return getSchema(elNode, inputSchemaContext);
            }
            MqlSchema variableSchema = getMqlSchema();
            MqlSchema valueSchema = evaluateValueSchema(elNode, inputSchemaContext, variableSchema);
            if (valueSchema != null) {
                // The first assignment into an array container makes the container the variable
                // schema, with the value's schema as the item schema.
                if (variableSchema == null && containerMqlSchema instanceof ArrayMqlSchema) {
                    // NOTE: (!) the case valueSchema.getSchemaType() == SchemaType.ARRAY should be avoided to prevent
                    // confusion with the case bellow !!
                    ((ArrayMqlSchema) containerMqlSchema).setItemSchema(valueSchema);
                    setMqlSchema(containerMqlSchema);
                } else if (variableSchema == null && containerMqlSchema instanceof RecordMqlSchema) {
                    // Initializing a pair as in "with $pairs as {} { v : 1, w : $_ * 2 }"
                    // NOTE: the only path (hole) here is "value"
                    ((RecordMqlSchema) containerMqlSchema).addField(new MqlSchemaField("value", "value", valueSchema));
                    ArrayMqlSchema mapSchema = new ArrayMqlSchema();
                    mapSchema.setItemSchema(containerMqlSchema);
                    mapSchema.setMapEntries(true);
                    setMqlSchema(mapSchema);
                } else if (variableSchema instanceof ArrayMqlSchema) {
                    ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) variableSchema;
                    // A later array assignment merges item schemas when both are known. Unlike the
                    // scalar case, the merge result is stored even when it is null or unknown.
                    if (containerMqlSchema instanceof ArrayMqlSchema && !arrayMqlSchema.isMapEntries()) { // array assignment...
                        MqlSchema itemSchema = variableSchema.getItemSchema();
                        if (!valueSchema.isUnknown() && !itemSchema.isUnknown()) {
                            // TODO: check if merged schema should be kept as the array schema
                            MqlSchemaMergeStrategy mergeStrategy = new MqlSchemaMergeStrategy(BaseMqlInterpreterContext.this);
                            MqlSchema mergedSchema = mergeStrategy.merge(itemSchema, valueSchema, true);
                            arrayMqlSchema.setItemSchema(mergedSchema);
                        }
                    } else if (containerMqlSchema instanceof RecordMqlSchema && arrayMqlSchema.isMapEntries()) { // map entry assignment...
                        RecordMqlSchema mapSchema = (RecordMqlSchema) variableSchema.getItemSchema();
                        MqlSchemaField field = mapSchema.getField("value");
                        MqlSchema fieldSchema = field.getSchema();
                        if (!valueSchema.isUnknown() && !fieldSchema.isUnknown()) {
                            // TODO: check if merged schema should be kept as the array schema
                            MqlSchemaMergeStrategy mergeStrategy = new MqlSchemaMergeStrategy(BaseMqlInterpreterContext.this);
                            MqlSchema mergedSchema = mergeStrategy.merge(fieldSchema, valueSchema, true);
                            field.setSchema(mergedSchema);
                        }
                    }
                }
            }
            return getMqlSchema();
        }
    }

    private class ImmutableVariableSchema extends VariableSchema {
        private ELNode elNode;
        
        public ImmutableVariableSchema(String variable, ELNode elNode) {
            super(variable);
            this.elNode = elNode;
        }
        
        @Override
        public boolean isMutable() {
            return false;
        }

        /**
         * The schema is evaluated at most once and then reused. Recursion is always fatal here.
         * Without an input context or an expression, null is returned and evaluation is retried on
         * the next call.
         */
        public MqlSchema getSchema(InputSchemaContext inputSchemaContext) {
            if (!hasSchema()) {
                if (inputSchemaContext != null && elNode != null) {
                    checkRecursion(elNode, true);
                    MqlSchema schema = evaluateSchema(elNode, inputSchemaContext);
                    setMqlSchema(schema);
                }
            }
            return getMqlSchema();
        }
    }
    
    /**
     * A variable defined by a "with" clause, whose schema comes from an MQL function rather than
     * an expression.
     */
    private class WithVariableSchema extends ImmutableVariableSchema {
        private AbstractMqlFunction mqlFunction;
        
        public WithVariableSchema(String variable, AbstractMqlFunction mqlFunction) {
            super(variable, null);
            this.mqlFunction = mqlFunction;
        }

        public MqlSchema getSchema(InputSchemaContext inputSchemaContext) {
            return getSchema(mqlFunction, inputSchemaContext);
        }
            
        /**
         * The function given here, not the one stored at construction, is used on the first
         * computation. Later calls return the cached schema whatever function is passed.
         */
        public MqlSchema getSchema(AbstractMqlFunction mqlFunction, InputSchemaContext inputSchemaContext) {
            MqlSchema mqlSchema = getMqlSchema();
            if (mqlSchema == null && inputSchemaContext != null && mqlFunction != null) {
                MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(BaseMqlInterpreterContext.this, 
                        inputSchemaContext);
                mqlSchema = mqlFunction.accept(builder);
                setMqlSchema(mqlSchema);
            }
            return mqlSchema;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearUserVariables() {
        userVariables.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoreVariableManager getCoreVariableManager() {
        if (coreVariableManager == null) {
            coreVariableManager = new CoreVariableManager(this);
        }
        return coreVariableManager;
    }

    public AggregationVariableManager getAggregationVariableManager() {
        if (aggregationVariableManager == null) {
            aggregationVariableManager = new AggregationVariableManager(this);
        }
        return aggregationVariableManager;
    }

    @Override
    public void storeGlobalVariable(String variable, Object value) {
        interpreterStore.put(variable, value); // route to the internal store
    }
    
    @Override
    public boolean isGlobalVariable(String variable) {
        // The name must be a "$name" reference, and the value must sit in the internal store.
        return isVariable(variable) && interpreterStore.getInternalStore().contains(variable); // test if in the internal store
    }
    
    @Override
    public Object getGlobalVariableValue(String variable) {
        if (isVariable(variable)) {
            return interpreterStore.getInternalStore().get(variable); // get from internal store
        } else {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.notGlobalVariable", variable));
        }
    }
    
    /**
     * Redefinition is an error: immutable and "with" variables share one namespace.
     */
    @Override
    public void registerImmutableVariable(String variable, ELNode elNode) {
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.variableAlreadyDefined", variable));
        } else {
            variableSchema = new ImmutableVariableSchema(variable, elNode);
            userVariables.put(variable, variableSchema);
        }
    }

    /**
     * Repeated set statements on the same variable reuse the existing entry. Its schema evolves
     * through the getVariableSchema overloads. An existing entry of another kind is kept as is.
     */
    @Override
    public void registerMutableVariable(String variable, SetNode setNode) {
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema == null) {
            variableSchema = new MutableVariableSchema(variable);
            userVariables.put(variable, variableSchema);
        }
    }
    
    /**
     * Adds a new user variable whose schema is set by a given MQL function. Throws an exception
     * if the variable was already defined by the user.
     * 
     * @param variable the variable to add
     * @param mqlFunction the MQL function schema which defines the variable schema
     */
    public void registerWithVariable(String variable, AbstractMqlFunction mqlFunction) {
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.variableAlreadyDefined", variable));
        } else {
            variableSchema = new WithVariableSchema(variable, mqlFunction);
            userVariables.put(variable, variableSchema);
        }
    }

    /**
     * Returns the user variables registered in this context.
     * 
     * @return the name of the registered user variables.
     */
    public Set<String> getUserVariables() {
        return Collections.unmodifiableSet(userVariables.keySet());
    }
    
    /**
     * Returns the MQL schema of a core or user variable.
     * 
     * @param variable the variable to check
     * @param inputSchemaContext the input schema context
     * @return the MQL schema of the variable
     * @throws MqlSchemaException if issue occurs
     */
    public MqlSchema getVariableSchema(String variable, InputSchemaContext inputSchemaContext) {
        // Index and depth core variables are always integers. Parent variables get their schema
        // from the core manager.
        if (getCoreVariableManager().isIndexVariable(variable) || getCoreVariableManager().isDepthVariable(variable)) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        } else if (getCoreVariableManager().isParentVariable(variable)) {
            return getCoreVariableManager().getParentVariableSchema(variable);
        } else {
            String varName = variable;
            // Strips an index suffix such as "$arr[0][1]" down to "$arr". Only a bracket after the
            // first character counts.
            int nextOpeningSqBracketIndex = variable.indexOf("[");
            if (nextOpeningSqBracketIndex > 0) {
                varName = variable.substring(0, nextOpeningSqBracketIndex);
            }
            MqlSchema varSchema = null;
            VariableSchema variableSchema = userVariables.get(varName);
            if (variableSchema != null) {
                // For a mutable variable, only the schema already inferred is read here, so its
                // set expressions are not evaluated.
                if (variableSchema.isMutable()) {
                    MutableVariableSchema mutableVariableSchema = (MutableVariableSchema) variableSchema;
                    if (mutableVariableSchema.hasSchema()) {
                        varSchema = mutableVariableSchema.getSchema();
                    }
                } else {
                    ImmutableVariableSchema immutableVariableSchema = (ImmutableVariableSchema) variableSchema;
                    varSchema = immutableVariableSchema.getSchema(inputSchemaContext);
                }
            }
            if (varSchema != null) {
                if (nextOpeningSqBracketIndex > 0 && !MqlSchemaUtils.isUnknown(varSchema)) {
                    if (varSchema instanceof ArrayMqlSchema) {
                        varSchema = getItemOrValueSchema(varSchema, variable);
                    } else {
                        throw new MqlSchemaException(Messages.getMessage(
                                "MqlSchema.incompatibleVarPathAndSchema", varName, MqlSchema.SchemaType.ARRAY));
                    }
                }
            }
            // An undefined or not yet inferred variable reads as unknown rather than null.
            return varSchema != null ? varSchema : MqlSchemaConstants.getUnknownSchema();
        }
    }
    
    /**
     * Returns the MQL schema of a user variable (constant field set using the `with` clause) from a given MQL schema context.
     * 
     * @param variable the variable to check
     * @param mqlFunction the MQL function schema context which defines the variable schema
     * @param inputSchemaContext the input schema context
     * @return the MQL schema of the variable
     * @throws MqlSchemaException if issue occurs
     */
    public MqlSchema getVariableSchema(String variable, AbstractMqlFunction mqlFunction, InputSchemaContext inputSchemaContext) {
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null && variableSchema instanceof WithVariableSchema) {
            return ((WithVariableSchema) variableSchema).getSchema(mqlFunction, inputSchemaContext);
        }
        return MqlSchemaConstants.getUnknownSchema();
    }

    /**
     * Returns the MQL schema of a user variable (mutable variable) from a given input schema context.
     * 
     * @param variable the variable to check
     * @param exprNode the expression node which should evaluate the variable schema
     * @param inputSchemaContext the input schema context
     * @return the MQL schema of the variable
     * @throws MqlSchemaException if issue occurs
     */
    public MqlSchema getVariableSchema(String variable, ELNode exprNode, InputSchemaContext inputSchemaContext) {
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null && variableSchema.isMutable()) {
            return ((MutableVariableSchema) variableSchema).getSchema(exprNode, inputSchemaContext);
        }
        return MqlSchemaConstants.getUnknownSchema();
    }

    /**
     * Returns the MQL schema of a user variable (mutable variable) from given container and input schema contexts.
     * 
     * @param variable the variable to check
     * @param containerMqlSchema the container MQL schema
     * @param exprNode the expression node which should evaluate the variable schema
     * @param inputSchemaContext the input schema context
     * @return the MQL schema of the variable
     * @throws MqlSchemaException if issue occurs
     */
    public MqlSchema getVariableSchema(String variable, MqlSchema containerMqlSchema, ELNode exprNode, 
            InputSchemaContext inputSchemaContext) {
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null && variableSchema.isMutable()) {
            return ((MutableVariableSchema) variableSchema).getSchema(containerMqlSchema, exprNode, inputSchemaContext);
        }
        return MqlSchemaConstants.getUnknownSchema();
    }
    
    /**
     * Steps one level into item or value schemas for each "[" in the path. For example, "$a[0][1]"
     * descends twice. It stops early with null if a level has no item schema.
     */
    protected MqlSchema getItemOrValueSchema(MqlSchema arraySchema, String arrayPath) {
        MqlSchema schema = arraySchema;
        String path = arrayPath;
        int nextOpeningSqBracketIndex = path.indexOf("[");
        while (nextOpeningSqBracketIndex > 0 && schema != null) {
            schema = MqlSchemaUtils.getItemOrValueSchema(schema);
            path = path.substring(nextOpeningSqBracketIndex + 1);
            nextOpeningSqBracketIndex = path.indexOf("[");
        }
        return schema;
    }

    /**
     * Returns the function associated with the specified name.
     * 
     * @param functionName the function name
     * @return the <code>ExprLangFunction</code> or <code>null</code>
     */
    public ExprLangFunction getFunction(String functionName) {
        // An undefined function yields null rather than an exception.
        if (functions.isDefinedFunction(functionName)) {
            return functions.getFunction(functionName);
        } else {
            return null;
        }
    }

    /**
     * Returns <code>true</code> if the specified function node is an aggregation function.
     * 
     * @param functionNode the function node
     * @return the decision 
     */
    @Override
    public boolean isAggregationFunction(ELNode functionNode) {
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                return ((QueryLangFunction) function).isAggregation(argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return false;
    }

    /**
     * Returns the function type.
     * 
     * @param functionNode the function node
     * @return the function type or <code>null</code>
     */
    public QueryLangFunction.FunctionType getFunctionType(ELNode functionNode) {
        // Null means the function is undefined. STANDARD covers defined functions that are not
        // query functions. Query functions decide their type from the argument nodes.
        QueryLangFunction.FunctionType funcType = null;
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            funcType = QueryLangFunction.FunctionType.STANDARD;
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                funcType = ((QueryLangFunction) function).getFunctionType(
                        argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return funcType;
    }
    
    /**
     * Returns the annotation definition associated to the specified annotation name (case sensitive).
     * 
     * @param annotationName the annotation name
     * @return the annotation definition or <code>null</code>
     */
    public DsqlAnnotationDef getAnnotationDef(String annotationName) {
        return getAnnotationRegistry().getAnnotation(annotationName);
    }

    /**
     * Returns <code>true</code> if a given path is written like the MQL reference notation (and thus
     * denotes a variable).
     * 
     * @param path the path to check
     * @return the decision
     */
    private boolean isVariable(String path) {
        // A reference is a "$" name with no dot. For example, "$x" qualifies but "$x.y" does not.
        return path.startsWith("$") && path.indexOf(".") < 0;
    }
    
    /**
     * Store given to the expression language. "$" variables go to an internal store, and other
     * paths are read from the datum of the current eval context.
     */
    public class InterpreterStore implements MqlPathStore {

        private HPathStore internalStore;

        private ExprEvalContext exprEvalContext;

        public InterpreterStore(HPathStore internalStore) {
            this.internalStore = initInternalStore(internalStore);
        }

        private HPathStore initInternalStore(HPathStore internalStore) {
            return internalStore == null ? new DselHPathStore() : internalStore;
        }

        public void setExprEvalContext(ExprEvalContext exprEvalContext) {
            this.exprEvalContext = exprEvalContext;
        }
        
        @Override
        public Object put(String path, Object value) {
            // Only "$name" paths without a dot may be written, so expressions cannot store into
            // datum paths through this store.
            if (!isVariable(path)) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.storeVariable"));
            }
            return internalStore.put(path, value); // route to the internal store
        }
        
        protected HPathStore getInternalStore() {
            return internalStore;
        }
        
        public Object internalGet(String path) {
            return internalStore.get(path);
        }

        @Override
        public boolean contains(String path) {
            return internalStore.contains(path);
        }

        @Override
        public Object get(String path) {
            return get(path, null);
        }

        @Override
        public Object get(String path, MqlSchema mqlSchema) throws HPathStoreException {
            try {
                // Variables held in the internal store win over datum lookup, so a global named
                // like a datum path shadows nothing but "$name" forms without dots.
                if (isVariable(path) && internalStore.contains(path)) {
                    // This comes from a global or global constant variable
                    return internalStore.get(path);
                }

                // Any non-variable path needs a datum. A null eval context here fails with a
                // NullPointerException, which the catch below rewraps as an HPathStoreException.
                if (!exprEvalContext.hasDatum()) {
                    throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.nullDatum", path));
                }
                Object value = null;
                try {
                    value = exprEvalContext.getDatum().get(path, exprEvalContext.getPathSearchPolicy(), 
                            exprEvalContext.getStreamInfo());
                } catch (MissingValueException e) {
                    // Missing value in model expression
                    return MissingDatum.VALUE;
                }
                return BaseMqlInterpreterContext.this.adaptToMql(value, mqlSchema);
            } catch (MqlUnknownPathException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new HPathStoreException(e.getMessage(), e);
            }
        }

        @Override
        public Object remove(String path) {
            return internalStore.remove(path);
        }

        @Override
        public void clear() {
            internalStore.clear();
        }

        @Override
        public void mark() {
            internalStore.mark();
        }

        @Override
        public void reset() {
            internalStore.reset();
        }
    }

    @Override
    public void setGlobalVariable(String varName, Object value) {
        // The variable is registered as immutable only once, with a literal node so schema
        // inference can see its type. Later calls only update the stored value.
        if (!userVariables.containsKey(varName)) {
            ELNode elNode = toGlobalVariableLiteral(value);
            // Only String and Integer values become literals. Other types are neither registered
            // nor stored, so the call silently does nothing.
            if (elNode == null) {
                // Unsupported type
                return;
            }
            registerImmutableVariable(varName, elNode);
        }
        storeGlobalVariable(varName, value);
    }

    private ELNode toGlobalVariableLiteral(Object value) {
        // Converts a Java value into an EL literal node so that its schema can be evaluated like
        // source code.
        if (value instanceof String) {
            String escaped = DslEscapeUtils.escape((String) value);
            // The value is escaped before quoting so that embedded quotes don't break the literal,
            // for example a value of it's gives a literal with the quote escaped.
            return new ELNode(ELNodeType.STRING_LITERAL, "'" +  escaped + "'");
        } else if (value instanceof Integer) {
            return new ELNode(ELNodeType.INTEGER_LITERAL, Integer.toString((int) value));
        } else {
            return null;
        }
    }
    
    protected boolean addStatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception) {
        return addStatusItem(severityLevel, message, range, elementPath, exception, false);
    }
    
    protected boolean addStatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception, boolean force) {
        boolean added = false;
        // A limit of zero or less means no limit. Forced items, such as fatal ones from
        // logException, are always recorded even past the limit.
        if (force || execStatusLimitSize <= 0 || executionStatus.getSize() < execStatusLimitSize) {
            executionStatus.addItem(severityLevel, message, range, elementPath, exception);
            added = true;
        }
        // Remembers that at least one item was dropped; this flag is reset only by
        // clearExecutionStatus.
        if (!added) {
            execStatusLimitSizeReached = true;
        }
        return added;
    }
    
    /**
     * Logs the DSQL exception caught by the MQL interpreter.
     * <p>Stops the export if the priority of the exception is higher than the export threshold. </p>
     * 
     * @param e the DSQL exception
     * @throws MqlInterpreterException if the severity level of the exception is equals or greater to the configured threshold.
     */
    @Override
    public void logException(DSLException e) {
        // Records the dotted output path of where the error happened, for example "out.a.b" when
        // the output name is "out" and the stack holds "a" and "b".
        String elementPath = elementStack.isEmpty() ? null : getCurrentOutputElementPath();
        e.setElementPath(elementPath);
        // The item is forced when the severity is fatal, so fatal errors are never lost to the
        // status limit.
        addStatusItem(e.getSeverityLevel(), e.getMessage(), e.getRange(), elementPath, e, e.getSeverityLevel().isFatal());
        // The item is recorded before the throw, so the status always holds the error that stopped
        // the run. With the default FATAL threshold, only fatal errors stop it.
        if (e.getSeverityLevel().isGreaterOrEqualsTo(getSeverityThreshold())) {
            throw new MqlInterpreterException(e.getMessage(), e, e.getDslContent(), e.getRange());
        }
    }

    @Override
    public String getCurrentOutputElementPath() {
        StringBuilder buf = new StringBuilder();
        Iterator<String> value = elementStack.iterator();
        boolean first = true;
        // Without an output name, the path starts directly with the first element and no leading
        // dot is written. With an empty stack and no name, the result is "".
        if (hasOutputName()) {
            buf.append(getOutputName());
            first = false;
        }
        while (value.hasNext()) {
            if (!first) {
                buf.append(".");
            }
            buf.append(value.next());
            first = false;
        }
        return buf.toString();
    }
    
    @Override
    public void enterOutputElement(String elementName) {
        elementStack.push(elementName);
    }
    
    @Override
    public void exitOutputElement() {
        // Unbalanced enter and exit calls are a fatal error, since they would corrupt every later
        // element path.
        if (elementStack.isEmpty()) {
            MqlInterpreterException e = new MqlInterpreterException(
                    Messages.getMessage("MqlInterpreterContext.outputElementStackEmpty"));
            e.setFatal();
            throw e;
        }
        elementStack.pop();
    }
    
    /**
     * Returns the MQL schema used to adapt a datum value to a native object.
     *
     * @param value the datum value
     * @param mqlSchema the optional MQL schema
     * @return the MQL schema to use or null if unknown
     */
    @Override
    public MqlSchema getMqlSchemaForAdapt(Object value, MqlSchema mqlSchema) {
        MqlSchema schema = mqlSchema;
        // Only an unknown schema is replaced by one derived from the runtime value. A null schema
        // stays null, and a known schema is kept.
        if (schema != null && schema.getSchemaType().isUnknown()) { // concrete MQL schema derived from the runtime type
            schema = getMqlSchemaForValue(value);
        }
        return schema;
    }
    
    /**
     * Converts a native object into a compatible object of the built-in MQL datum model.
     * 
     * @param value the native object
     * @param mqlSchema the optional MQL schema of the object
     * @return the compatible MQL datum
     * @throws DatumException if the native object cannot be converted in a MQL datum
     */
    public Object adaptToMql(Object value, MqlSchema mqlSchema) {
        return getDatumConfig().getDatumAdapter().adaptToMql(value, getMqlSchemaForAdapt(value, mqlSchema));
    }
    
    /**
     * Converts a native object into a compatible object of the built-in MQL datum model.
     * 
     * @param value the native object
     * @param mqlSchema the optional MQL schema of the object
     * @param strict <code>true</code> for a strict conversion
     * @return the compatible MQL datum
     * @throws DatumException if the native object cannot be converted in a MQL datum
     */
    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) {
        return getDatumConfig().getDatumAdapter().adaptToMql(value, getMqlSchemaForAdapt(value, mqlSchema), strict);
    }
   
    /**
     * Converts an MQL datum object into a compatible native object.
     * 
     * @param value the MQL datum object
     * @param mqlSchema the optional MQL schema of the object
     * @return the compatible native object
     * @throws DatumException if the MQL object cannot be converted in a native object
     */
    public Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        return getDatumConfig().getDatumAdapter().adaptFromMql(value, getMqlSchemaForAdapt(value, mqlSchema));
    }
   
    /**
     * Converts an MQL datum object into a compatible native object.
     * 
     * @param value the MQL datum object
     * @param mqlSchema the optional MQL schema of the object
     * @param strict <code>true</code> for a strict conversion
     * @return the compatible native object
     * @throws DatumException if the MQL object cannot be converted in a native object
     */
    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) {
        return getDatumConfig().getDatumAdapter().adaptFromMql(value, getMqlSchemaForAdapt(value, mqlSchema), strict);
    }
    
    // Monitoring utilities //
    
    /**
     * Adds an information message to the interpreter.
     * 
     * @param message the information message to add
     * @param force forces information added to the interpreter, overtaking the limit of the execution status
     */
    public void info(String message, boolean force) {
        addStatusItem(SeverityLevel.INFO, message, null, null, null, force);
    }

    /**
     * Adds a warning to the interpreter.
     * 
     * @param message the warning to add
     * @param range the source range the warning relates to (if appropriate)
     * @param force forces warning added to the interpreter, overtaking the limit of the execution status
     */
    public void warn(String message, Range range, boolean force) {
        addStatusItem(SeverityLevel.WARN, message, range, null, null, force);
    }

    /**
     * Adds a fatal exception to the interpreter.
     * 
     * @param exception the fatal exception to add
     */
    public void fatal(DSLException exception) {
        // The fatal level forces the item into the status past the limit, and it throws unless the
        // threshold is set above FATAL.
        exception.updateSeverityLevel(SeverityLevel.FATAL);
        logException(exception);
    }

    /**
     * Sets the progress monitor.
     * 
     * @param pm the monitor to set
     */
    public void setProgressMonitor(ProgressMonitor pm) {
        progressMonitor = pm;
    }

    /**
     * Returns the progress monitor.
     * 
     * @return the current monitor, if any
     */
    public ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * Sets the severity level threshold to stop the MQL process.
     * 
     * @param threshold the severity level threshold to set
     */
    public void setSeverityThreshold(SeverityLevel threshold) {
        severityThreshold = threshold;
    }

    /**
     * Returns the severity level threshold to stop the MQL process.
     * 
     * @return the severity level threshold 
     */
    public SeverityLevel getSeverityThreshold() {
        return severityThreshold;
    }
    
    public void setExecutionStatusLimitSize(int limit) {
        execStatusLimitSize = limit;
    }
    
    public int getExecutionStatusLimitSize() {
        return execStatusLimitSize;
    }
    
    public boolean executionStatusLimitSizeHasBeenReached() {
        return execStatusLimitSizeReached;
    }
    
    /**
     * Returns the execution status. The status contains all the items logged during
     * the MQL program execution.
     * 
     * @return the execution status
     */
    public MqlExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * Also resets the limit-reached flag, so a new run reports its own overflow.
     */
    public void clearExecutionStatus() {
        executionStatus.clear();
        execStatusLimitSizeReached = false;
    }

    public FastPathCache getFastPathCache() {
        if (fastPathCache == null) {
            fastPathCache = new FastPathCache();
        }
        return fastPathCache;
    }

    /**
     * Names are case-insensitive, since keys are lowercased on both store and lookup. A function
     * and a node registered under the same name share one entry.
     */
    protected ParameterizedWith getOrCreateParameterizedWith(String name) {
        if (parameterizedWithCache == null) {
            parameterizedWithCache = new HashMap<>();
        }
        // The lowercase key makes "Foo" and "foo" one entry.
        ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
        if (parameterizedWith == null) {
            parameterizedWith = new ParameterizedWith();
            parameterizedWithCache.put(name.toLowerCase(), parameterizedWith);
        }
        return parameterizedWith;
    }

    public void registerParameterizedWithFunction(String name, MainFunction function) {
        ParameterizedWith parameterizedWith = getOrCreateParameterizedWith(name);
        parameterizedWith.setFunction(function);
    }

    public void registerParameterizedWithNode(ParameterizedWithNode parameterizedWithNode) {
        String name = parameterizedWithNode.getMethodName();
        ParameterizedWith parameterizedWith = getOrCreateParameterizedWith(name);
        // A schema ID is reserved for each registration, so registering the same node again
        // reserves a new ID and replaces the old one.
        parameterizedWith.setup(parameterizedWithNode, getMqlSchemaRegistry().reserveId());
    }

    @Override
    public ConditionalAssignHolder getParameterizedWithContent(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getContent() : null;
        }
        return null;
    }
    
    public MainFunction getParameterizedWithFunction(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getFunction() : null;
        }
        return null;
    }
    
    public String [] getParameterizedWithParameters(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getParameters() : null;
        }
        return null;
    }

    public String getParameterizedWithMqlSchemaId(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            return parameterizedWith != null ? parameterizedWith.getMqlSchemaId() : null;
        }
        return null;
    }
    
    public MqlSchema getParameterizedWithMqlSchema(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name.toLowerCase());
            String mqlSchemaId = parameterizedWith != null ? parameterizedWith.getMqlSchemaId() : null;
            if (mqlSchemaId != null) {
                return getMqlSchemaRegistry().get(mqlSchemaId);
            }
        }
        return null;
    }

    /**
     * Holds what a parameterized "with" declaration defines: parameter names, content node, main
     * function and reserved schema ID. Fields stay null until the matching register call.
     */
    private static class ParameterizedWith {

        private String [] parameters;
        private ConditionalAssignHolder paramWithContent;
        private MainFunction paramWithFunction;
        private String mqlSchemaId;
        
        public ParameterizedWith() {
        }
        
        public void setup(ParameterizedWithNode paramWithNode, String mqlSchemaId) {
            this.paramWithContent = paramWithNode;
            this.parameters = initParameters(paramWithNode);
            this.mqlSchemaId = mqlSchemaId;
        }

        private String [] initParameters(ParameterizedWithNode paramWithNode) {
            // Parameter names are copied in declaration order, so index i matches argument i.
            String [] params = new String [paramWithNode.getNbrOfParameters()];
            for (int i = 0; i < params.length; i++) {
                params[i] = paramWithNode.getParameterNode(i).getImage();
            }
            return params;
        }
        
        public String [] getParameters() {
            return parameters;
        }
        
        public MainFunction getFunction() {
            return paramWithFunction;
        }
        
        public void setFunction(MainFunction paramWithFunction) {
            this.paramWithFunction = paramWithFunction;
        }
        
        public ConditionalAssignHolder getContent() {
            return this.paramWithContent;
        }

        public String getMqlSchemaId() {
            return this.mqlSchemaId;
        }
    }
}
