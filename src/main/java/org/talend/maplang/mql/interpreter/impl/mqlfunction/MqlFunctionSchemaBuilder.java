/*
 * Walks a tree of MQL functions with a visitor and computes each function's output schema, stores
 * it on the function with setOutputMqlSchema, and returns it to the caller. Two pieces of mutable
 * state travel through the walk: the current InternalMqlSchemaBuilder, which receives record,
 * field and array events, and the current InputSchemaContext, which is the scope that input paths
 * resolve against. Methods that visit several children save both, give each child a fresh builder,
 * and restore the saved builder and context after each child, so siblings do not leak schema
 * events or scopes into each other. The children's schemas are then merged, through
 * MqlSchemaMergeStrategy or into a choice schema, and the result is replayed into the saved
 * builder. Parameterized-with calls reached inside EL expressions are built the same way, and
 * their output schema is registered by id in the interpreter's MqlSchemaRegistry.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.InputRootSchemaContext;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.AbstractMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.InternalMqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaCompatibility;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaMergeStrategy;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * MqlFunctionSchemaBuilder traverses a MQL function tree to build the schema of each functions.
 */
public class MqlFunctionSchemaBuilder extends AbstractMqlFunctionVisitor<MqlSchema> {

    /**
     * Builder that currently receives schema events. Several methods swap in a fresh builder while
     * a child is visited and then put the saved one back; any new code that swaps it must restore
     * it, or later siblings and the parent would write into the wrong builder.
     */
    private InternalMqlSchemaBuilder mqlSchemaBuilder;

    /**
     * Shared by visitChildren and merge(); registerParameterizedWithMqlSchema creates its own
     * strategy instead of using this one.
     */
    private MqlSchemaMergeStrategy mergeStrategy;

    /**
     * Current input scope. The enter*Context calls replace it with a nested scope, and it is never
     * popped automatically, so callers that loop over children save it beforehand and reassign it
     * after each child.
     */
    private InputSchemaContext inputSchemaContext;

    /**
     * Generated record names already handed out by getUniqueParamWithRecordName; created lazily
     * and kept for the life of this builder, so names stay unique across every record it visits.
     */
    private Set<String> paramWithRecordNames;

    /**
     * Create an MqlFunctionSchemaBuilder
     * 
     * @param interpreterContext
     *            the interpreter context
     * @param inputMqlSchema
     *            the input {@link MqlSchema}
     */
    public MqlFunctionSchemaBuilder(final MqlInterpreterContext interpreterContext, MqlSchema inputMqlSchema) {
        // Wraps the raw input schema in a root context, which becomes the starting scope of the
        // walk.
        super(interpreterContext);
        this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(interpreterContext);
        this.mergeStrategy = new MqlSchemaMergeStrategy(interpreterContext);
        this.inputSchemaContext = new InputRootSchemaContext(interpreterContext, inputMqlSchema);
    }

    /**
     * Create an MqlFunctionSchemaBuilder
     *
     * @param interpreterContext
     *            the interpreter context
     * @param inputSchemaContext
     *            the input schema context
     */
    public MqlFunctionSchemaBuilder(final MqlInterpreterContext interpreterContext, InputSchemaContext inputSchemaContext) {
        // The given context is used as is, so the walk starts from whatever scope the caller
        // supplies rather than from a new root context.
        super(interpreterContext);
        this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(interpreterContext);
        this.mergeStrategy = new MqlSchemaMergeStrategy(interpreterContext);
        this.inputSchemaContext = inputSchemaContext;
    }

    protected InternalMqlSchemaBuilder getMqlSchemaBuilder() {
        return mqlSchemaBuilder;
    }

    protected InputSchemaContext getInputSchemaContext() {
        return inputSchemaContext;
    }

    /**
     * Replaces the scope used by later visits; nothing here saves or restores the previous
     * context.
     */
    protected void setInputSchemaContext(InputSchemaContext inputSchemaContext) {
        this.inputSchemaContext = inputSchemaContext;
    }

    /**
     * Build the {@link MqlSchema} of the specified {@link MainFunction}
     *
     * @param mainFunction
     *            the {@link MainFunction}
     * @return the built {@link MqlSchema}
     */
    public MqlSchema buildSchema(MainFunction mainFunction) {
        // A NullProgressMonitor is passed, so no progress is reported.
        return buildSchema(mainFunction, new NullProgressMonitor());
    }

    /**
     * Build the {@link MqlSchema} of the specified {@link MainFunction}
     *
     * @param mainFunction
     *            the {@link MainFunction}
     * @param monitor
     *            a progress monitor
     * @return the built {@link MqlSchema}
     */
    public MqlSchema buildSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        // Starts an indeterminate task (total work -1). done() sits in finally, so the monitor is
        // closed even when a schema exception escapes the walk.
        monitor.beginTask(Messages.getMessage("MqlFunction.buildOutputSchema"), -1); //$NON-NLS-1$
        try {
            // Dispatches to visitRoot, which returns the schema of the main function's single
            // child.
            return mainFunction.accept(this);
        } finally {
            monitor.done();
        }
    }

    /**
     * For a MQL function having a single child, visit pass this method call to its child class and set the schema of
     * this function using the schema returned by the call of its child
     *
     * @param mqlFunc
     *            the current function
     * @return the schema of the current function
     */
    protected MqlSchema visitSingleChildAndSet(AbstractMqlFunction mqlFunc) {
        // The child's schema object is stored on the parent as well, so parent and child hold the
        // same instance.
        MqlSchema mqlSchema = mqlFunc.getSingleChild().accept(this);
        mqlFunc.setOutputMqlSchema(mqlSchema);
        return mqlSchema;
    }

    @Override
    public MqlSchema visitRoot(MainFunction mainFunction) {
        return visitSingleChildAndSet(mainFunction);
    }

    /**
     * Returns paramWithName followed by "_record_" and the first free counter starting at 1, then
     * reserves it. For a prefix "p" the first call gives "p_record_1" and the second "p_record_2".
     * The counter restarts at 1 on every call, so the scan grows with the number of names already
     * issued for the same prefix.
     */
    private String getUniqueParamWithRecordName(final String paramWithName) {
        if (paramWithRecordNames == null) {
            paramWithRecordNames = new HashSet<>();
        }
        int index = 1;
        String name = paramWithName + "_record_" + index;
        while (paramWithRecordNames.contains(name)) {
            index += 1;
            name = paramWithName + "_record_" + index;
        }
        paramWithRecordNames.add(name);
        return name;
    }

    @Override
    public MqlSchema visitRecord(RecordFunction recordFunction) {

        // When the input context is linked to another context, assign-all copies fields from the
        // mixed schema instead of the current one.
        final MqlSchema currentInputMqlSchema = inputSchemaContext.getMqlSchema();
        final MqlSchema assignAllSchema = inputSchemaContext.hasLinkedSchemaContext() ? inputSchemaContext.getMixedMqlSchema()
                : currentInputMqlSchema;
        // Both checks run before enterRecord, so a rejected assign-all leaves the builder
        // untouched.
        if (recordFunction.isAssignAll()) {
            // check there is no group by scope
            if (inputSchemaContext.isGroupBy()) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupportedSelectAllInGroupBy"), //$NON-NLS-1$
                        getDslContent(), recordFunction.getRange());
            }
            // check the parent schema is a record schema

            if (assignAllSchema.getSchemaType() != MqlSchema.SchemaType.RECORD) {
                // Only a record schema has fields to copy; the cast to RecordMqlSchema below
                // depends on this check.
                throw new MqlSchemaException(
                        Messages.getMessage("MqlSchema.notRecordSchemaForSelectAll", assignAllSchema.getSchemaType()), //$NON-NLS-1$
                        getDslContent(), recordFunction.getRange());
            }
        }
        // The record stays unnamed unless the enclosing main function is parameterized-with; in
        // that case it gets a generated unique name.
        String recordName = null;
        MainFunction mainFunction = MqlFunctionUtils.getMainFunction(recordFunction);
        if (mainFunction.isParameterizedWith()) {
            recordName = getUniqueParamWithRecordName(mainFunction.getParameterizedWithName());
        }
        // Opens the record in the builder; it must be closed by the exitRecord call after the
        // loop, which produces the result.
        mqlSchemaBuilder.enterRecord(recordName);
        if (recordFunction.isAssignAll()) {
            // copy fields of assignAllSchema.
            RecordMqlSchema inputRecordSchema = (RecordMqlSchema) assignAllSchema;
            // Copied fields keep their name, original name and optional flag, and each field's
            // schema is replayed into the builder. They are entered before the explicit
            // assignments of the loop below.
            List<MqlSchemaField> fields = inputRecordSchema.getFields();
            for (MqlSchemaField field : fields) {
                mqlSchemaBuilder.enterField(field.getName(), field.getOriginalName(), field.isOptional());
                mqlSchemaBuilder.visitSchema(field.getSchema());
                mqlSchemaBuilder.exitField();
            }
        }
        // Let, set and assign visits may move inputSchemaContext into a nested scope; it is reset
        // at the end of every iteration, so each child resolves against the record's own scope.
        final InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
            final AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
            if (mqlFunc instanceof AssignFunction) {
                AssignFunction assignFunc = (AssignFunction) mqlFunc;
                String targetName = assignFunc.getTargetName();
                // An original name is kept only for escaped target names, as their unescaped form;
                // plain names get null.
                final String originalName = DslEscapeUtils.isEscaped(targetName) ? DslEscapeUtils.unescape(targetName) : null;
                // Each assigned field is entered as optional, whatever its expression yields.
                mqlSchemaBuilder.enterField(targetName, originalName, true); // TODO support optional field
                try {
                    // Output element tracking is done only for records directly under the main
                    // function; the exit is in finally so the element path stays balanced when the
                    // assignment throws.
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().enterOutputElement(targetName);
                    }
                    // The assignment's child writes its schema into the field that was just
                    // entered.
                    assignFunc.accept(this);
                } finally {
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().exitOutputElement();
                    }
                }
                mqlSchemaBuilder.exitField();
            } else if (mqlFunc instanceof AbstractLetFunction) {
                AbstractLetFunction letFunc = (AbstractLetFunction) mqlFunc;
                // A let with a child goes through visitLet, which also visits that child; a let
                // without one only has its expression checked against the current scope, with the
                // flag false for let and true for set below.
                if (mqlFunc.hasSingleChild()) {
                    visitLet(letFunc);
                } else {
                    visitVariableELNode(inputSchemaContext, letFunc.getExprNode(), letFunc.getVariable(), false,
                            SeverityLevel.ERROR);
                }
            } else if (mqlFunc instanceof AbstractSetFunction) {
                AbstractSetFunction setFunc = (AbstractSetFunction) mqlFunc;
                if (mqlFunc.hasSingleChild()) {
                    visitSet(setFunc);
                } else {
                    visitVariableELNode(inputSchemaContext, setFunc.getExprNode(), setFunc.getVariable(), true,
                            SeverityLevel.ERROR);
                }
            }
            inputSchemaContext = currentInputSchemaCtx;
        }
        // exitRecord yields the schema of all fields entered since enterRecord, both copied and
        // assigned. Children that are not assign, let or set functions add nothing to it.
        RecordMqlSchema recordMqlSchema = mqlSchemaBuilder.exitRecord();
        recordFunction.setOutputMqlSchema(recordMqlSchema);
        return recordMqlSchema;
    }

    @Override
    public MqlSchema visitAssign(AssignFunction assignFunc) {
        // An assignment has the schema of its single child, which also fills the field opened by
        // visitRecord.
        return visitSingleChildAndSet(assignFunc);
    }

    /**
     * Merge schemas of children of a function
     * <p>
     * Each child function has its own schema, when need to know these children's schemas to compute its own schema.
     * Each child function is visited with its own builder, and the resulting schemas are merged to build a common
     * schema.
     * </p>
     *
     * @param function
     *            the current MQL function to merge the children's schemas
     * @return the combined merged {@link MqlSchema} for all children
     */
    protected MqlSchema visitChildren(AbstractMqlFunction function) {
        // The parent builder is saved; each child is built in its own builder and only the merged
        // result is replayed into the parent builder.
        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema mqlSchema = null;
        int childrenSize = function.getChildrenSize();
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;

        // The first child's schema seeds the result. A later schema equal to it is skipped. A
        // differing schema is merged into the choice when the result is already a CHOICE, and
        // otherwise through mergeStrategy.merge. For example, branches typed string, string and
        // int give string, then merge(string, int).
        for (int i = 0; i < childrenSize; i++) {
            // each child creates its own builder to avoid interference with siblings
            mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
            AbstractMqlFunction childFunc = function.getChild(i);
            MqlSchema childMqlSchema = childFunc.accept(this);
            inputSchemaContext = currentInputSchemaCtx;

            // mqlSchemaBuilder contains the schema for the child function
            if (mqlSchema != null && !mqlSchema.equals(childMqlSchema)) {
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
                    // mergeInChoice writes the merged choice into this throwaway builder, and its
                    // root schema becomes the new accumulated result.
                    InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(getInterpreterContext());

                    // Merge the new child schema in the choice types of the ChoiceMqlSchema
                    ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                    mergeStrategy.mergeInChoice(choiceSchema, childMqlSchema, builder);
                    mqlSchema = builder.getRootMqlSchema();
                } else {
                    mqlSchema = mergeStrategy.merge(mqlSchema, childMqlSchema, true);
                }
            } else if (mqlSchema == null) {
                mqlSchema = childMqlSchema;
            }
        }
        // revert back to the former builder
        mqlSchemaBuilder = mainBuilder;

        // only schema of mqlSchema will be set
        mqlSchemaBuilder.visitSchema(mqlSchema);
        function.setOutputMqlSchema(mqlSchema);
        return mqlSchema;
    }

    @Override
    public MqlSchema visitConditional(ConditionalFunction conditionalFunction) {
        // Conditions are only checked, at ERROR severity; their schemas take no part in the
        // result, which comes from merging the branch children.
        List<ELNode> conditionNodes = conditionalFunction.getConditionNodes();
        for (ELNode conditionNode : conditionNodes) {
            visitELNode(inputSchemaContext, conditionNode, SeverityLevel.ERROR);
        }
        return visitChildren(conditionalFunction);
    }

    @Override
    public MqlSchema visitExpression(ExpressionEvalFunction exprEvalFunc) {
        // FATAL severity for the value expression. When it yields no schema, nothing is stored on
        // the function and null is returned.
        MqlSchema exprSchema = visitELNode(inputSchemaContext, exprEvalFunc.getExprNode(), SeverityLevel.FATAL);
        MqlSchema schema = null;
        if (exprSchema != null) {
            // fast approach, value is directed visit to the builder, which will change nothing to the exprSchema.
            schema = mqlSchemaBuilder.visitSchema(exprSchema.copy());

            // update custom type name here
            updateCustomSchemaIfNeeded(schema);

            exprEvalFunc.setOutputMqlSchema(schema);
        }
        return schema;
    }

    @Override
    public MqlSchema visitFrom(FromFunction fromFunc) {
        // From, from-recursive and multi-from share visitFrom; only the recursive variant passes
        // true.
        return visitFrom(fromFunc, false);
    }

    @Override
    public MqlSchema visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
        return visitFrom(fromRecursiveFunction, true);
    }

    @Override
    public MqlSchema visitMultiFrom(MultiFromFunction multiFromFunction) {
        return visitFrom(multiFromFunction, false);

    }

    /**
     * Computes the schema of an iteration. Outside a pure aggregation the child's schema is
     * wrapped in an array: [a for a from x] gives an array of a's schema. In a pure aggregation
     * such as count(from ...), the child's schema is returned as is. In a map-entry context the
     * array must be map-shaped and is flagged as map entries.
     */
    protected MqlSchema visitFrom(AbstractIterFunction fromFunc, boolean recursive) {
        MqlSchema outputMqlSchema = null;

        // if isMapEntryContext
        boolean mapEntryContext = isMapEntryContext(fromFunc);

        // for non aggregation context, array type needs to be registered, for example, [a for a from...],
        // however for aggregation context, array type is not registered, for example count(from ...).
        // This is the case of pure aggregation
        boolean enteredArray = false;
        boolean pureAggregationContext = isPureAggregationContext(fromFunc);
        // A map-entry context needs the array wrapper, which a pure aggregation never opens, so
        // the combination is rejected before the builder is touched.
        if (mapEntryContext && pureAggregationContext) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.aggregationNotSupportedInMapEntryContext"));
        }
        if (!pureAggregationContext) {
            mqlSchemaBuilder.enterArray();
            enteredArray = true;
        }

        // The iteration parameter is checked in the outer scope, before the from context replaces
        // it.
        visitELNode(inputSchemaContext, fromFunc.getIterParam(), SeverityLevel.FATAL);
        try {
            // The scope now becomes the iterated element. Schema errors are rethrown with the DSL
            // content so they point at the source text.
            inputSchemaContext = inputSchemaContext.enterFromContext(fromFunc.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
        }

        if (recursive) {
            // The cast relies on recursive being true only when called from visitFromRecursive.
            AbstractRecursiveIterFunction recursiveIterFunc = (AbstractRecursiveIterFunction) fromFunc;
            if (recursiveIterFunc.isRecursiveOn()) {
                computeIntermediatePaths(recursiveIterFunc, inputSchemaContext);
            }
            // The parent variable gets the schema of the scope just entered, so the child can
            // resolve it.
            if (recursiveIterFunc.hasParentVariable()) {
                getInterpreterContext().getCoreVariableManager()
                        .registerParentVariableSchema(recursiveIterFunc.getParentVariable(), inputSchemaContext.getMqlSchema());
            }
        }

        // The child is visited inside the array opened above when enteredArray is true.
        outputMqlSchema = fromFunc.getSingleChild().accept(this);

        if (enteredArray) {
            // exitArray closes the array opened at the start, and its schema replaces the child's
            // schema as the result.
            outputMqlSchema = mqlSchemaBuilder.exitArray();
            if (mapEntryContext) {
                // A map entry needs a map-shaped array; otherwise the schema error names the
                // offending schema.
                if (!MqlSchemaUtils.isMap(outputMqlSchema, false)) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", outputMqlSchema));
                }
                ArrayMqlSchema arraySchema = (ArrayMqlSchema) outputMqlSchema;
                // flag the array schema as the map entries, one have one entry in the array
                arraySchema.setMapEntries(true);
            }
        }
        fromFunc.setOutputMqlSchema(outputMqlSchema);
        return outputMqlSchema;
    }

    @Override
    public MqlSchema visitUnnest(UnnestFunction unnestFunc) {
        // visit the EL expression to build the schema even if the schema is never used, it will help the view to tell
        // the user that there is a problem in the expression
        if (unnestFunc.hasExpressionSourceNode()) {
            // The source expression's schema is discarded, and the unnest scope is derived from
            // the iteration parameter below.
            visitELNode(inputSchemaContext, unnestFunc.getSourceNode(), SeverityLevel.FATAL);
        }

        try {
            // Errors from entering the unnest scope are reported at the unnest source range.
            inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestFunc.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestFunc.getSourceRange());
        }
        return visitSingleChild(unnestFunc);
    }

    @Override
    public MqlSchema visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
        try {
            // The scope is entered first, so the parent variable and the intermediate paths both
            // use the unnested element's schema.
            inputSchemaContext = inputSchemaContext.enterUnnestContext(unnestRecursiveFunction.getIterParam());
        } catch (MqlSchemaException e) {
            // Errors from entering this scope are reported at the source path range.
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), unnestRecursiveFunction.getSourcePathRange());
        }
        if (unnestRecursiveFunction.hasParentVariable()) {
            getInterpreterContext().getCoreVariableManager().registerParentVariableSchema(
                    unnestRecursiveFunction.getParentVariable(), inputSchemaContext.getMqlSchema());
        }
        if (unnestRecursiveFunction.isRecursiveOn()) {
            computeIntermediatePaths(unnestRecursiveFunction, inputSchemaContext);
        }
        return visitSingleChild(unnestRecursiveFunction);
    }

    @Override
    public MqlSchema visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
        // The iteration parameter is checked in the outer scope, then the same parameter drives
        // the unnest scope.
        visitELNode(inputSchemaContext, multiUnnestFunction.getIterParam(), SeverityLevel.FATAL);
        try {
            inputSchemaContext = inputSchemaContext.enterUnnestContext(multiUnnestFunction.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
        }
        return visitSingleChild(multiUnnestFunction);
    }

    @Override
    public MqlSchema visitIndex(IndexFunction indexFunction) {
        ELNode indexVariableStartValue = indexFunction.getIndexVariableStartValue();
        // An empty or absent start value is not checked.
        if (indexVariableStartValue != null && indexVariableStartValue.hasChildren()) {
            // check the start value expression when it has content
            visitELNode(inputSchemaContext, indexVariableStartValue, SeverityLevel.ERROR);
        }
        return visitSingleChild(indexFunction);
    }

    /**
     * The expression is checked before the child so the child can rely on the variable's schema;
     * false marks a let, where visitSet passes true.
     */
    @Override
    public MqlSchema visitLet(AbstractLetFunction letFunction) {
        // let expression is evaluated in current context
        visitVariableELNode(inputSchemaContext, letFunction.getExprNode(), letFunction.getVariable(), false,
                SeverityLevel.ERROR);
        return visitSingleChild(letFunction);
    }

    @Override
    public MqlSchema visitSet(AbstractSetFunction setFunction) {
        // The variable's path schema is resolved first and then given to the expression check, so
        // the assigned value is typed against the target.
        MqlSchema mqlSchema = visitVariableHPathNodeWithPredicates(inputSchemaContext, setFunction.getVariable(),
                setFunction.getHpathNodeWithPredicates(), SeverityLevel.ERROR);

        // The type checking for set expression is done in the following call
        visitVariableELNode(inputSchemaContext, mqlSchema, setFunction.getExprNode(), setFunction.getVariable(), true,
                SeverityLevel.ERROR);
        return visitSingleChild(setFunction);
    }

    @Override
    protected void visitELNodeForExternalNodes(ELNode node) {
        // Nodes carrying the tags tested by hasTags skip this walk entirely, so their subqueries,
        // predicates and parameterized-with calls get no schema here.
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            return;
        }

        // The ALL policy visits every branch of conditional expressions, so external nodes in any
        // branch are built.
        final BaseBooleanExprModelVisitor externalNodeVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitExternal(ELNode externalNode) {
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    // A subquery is built with this outer visitor but in a fresh builder, so its
                    // schema events do not land in the enclosing field or array. Builder and scope
                    // are restored afterwards.
                    InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
                    InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
                    mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                    subQueryELNode.getFunction().accept(MqlFunctionSchemaBuilder.this);
                    mqlSchemaBuilder = mainBuilder;
                    inputSchemaContext = currentInputSchemaCtx;
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    // Predicates are walked with this same anonymous visitor, so subqueries and
                    // calls nested inside them are handled too.
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) { // param with
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    // Calls without a function body are skipped and only reach the default
                    // traversal.
                    if (paramWithCallNode.hasFunction()) {
                        String name = paramWithCallNode.getName();
                        // The registry id for this name is fetched before the call body is built
                        // and is used to register its output schema.
                        String paramSchemaId = getInterpreterContext().getParameterizedWithMqlSchemaId(name);
                        // get schema for parameters

                        ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
                        MqlSchema[] paramSchemas = new MqlSchema[paramNodes.length];
                        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
                        // Each argument is typed in the caller's scope, with the scope reset
                        // between arguments so one argument cannot shift the scope of the next.
                        for (int i = 0; i < paramNodes.length; i++) {
                            paramSchemas[i] = visitELNode(inputSchemaContext, paramNodes[i], SeverityLevel.FATAL);
                            inputSchemaContext = currentInputSchemaCtx;
                        }
                        InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
                        // The body is built in a fresh builder inside a scope made from the
                        // argument schemas. The cast takes that scope's schema as the record of
                        // parameters attached to the call node.
                        mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                        inputSchemaContext = inputSchemaContext.enterParameterizedWithCallContext(name, paramSchemas);
                        paramWithCallNode.setParametersSchema((RecordMqlSchema) (inputSchemaContext.getMqlSchema()));
                        paramWithCallNode.getFunction().accept(MqlFunctionSchemaBuilder.this);
                        // The cast assumes the body's output is an AbstractMqlSchema, since id and
                        // name are read and set on it.
                        AbstractMqlSchema functionMqlSchema = (AbstractMqlSchema) paramWithCallNode.getFunction()
                                .getOutputMqlSchema();
                        // a schema carrying the id registered for its name is copied without the id
                        if (functionMqlSchema.hasId() && functionMqlSchema.hasName()) {
                            String registeredId = getInterpreterContext()
                                    .getParameterizedWithMqlSchemaId(functionMqlSchema.getName());
                            // The copy without the id replaces the body's stored output, so the
                            // registered schema is not left carrying its own registry id.
                            if (functionMqlSchema.getId().equals(registeredId)) {
                                functionMqlSchema = (AbstractMqlSchema) functionMqlSchema.copy();
                                functionMqlSchema.setId(null);
                                paramWithCallNode.getFunction().setOutputMqlSchema(functionMqlSchema);
                            }
                        }
                        // get the output schema
                        // TODO update name
                        functionMqlSchema.setName(name.toLowerCase());
                        MqlSchema registeredMqlSchema = registerParameterizedWithMqlSchema(name, paramSchemaId,
                                functionMqlSchema);
                        // When the registry already holds a different schema for this id, the body
                        // is checked again against that registered schema.
                        if (!registeredMqlSchema.equals(functionMqlSchema)) {
                            // first function schema will impact others.
                            MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(getInterpreterContext(),
                                    inputSchemaContext, registeredMqlSchema);
                            checker.checkSchema(paramWithCallNode.getFunction());
                        }
                        // Builder and scope are restored only after registration and checking, so
                        // both run in the call's own scope.
                        mqlSchemaBuilder = mainBuilder;
                        inputSchemaContext = currentInputSchemaCtx;
                    }
                }
                // Continues the default traversal, so nested external nodes are visited as well.
                return super.visitExternal(externalNode);
            }
        };
        node.accept(externalNodeVisitor);
    }

    /**
     * Returns the schema kept in the registry for id. Nothing is registered when id is free, so
     * mqlSchema is stored. When both schemas are known and incompatible, they are merged, and the
     * merge is renamed and re-registered if not null. When only the registered one is unknown,
     * mqlSchema replaces it. When mqlSchema is unknown or compatible, the registered schema is
     * kept.
     */
    protected MqlSchema registerParameterizedWithMqlSchema(String name, String id, MqlSchema mqlSchema) {
        MqlSchemaRegistry mqlSchemaRegistry = getInterpreterContext().getMqlSchemaRegistry();
        MqlSchema registeredMqlSchema = mqlSchemaRegistry.get(id);
        if (registeredMqlSchema == null) {
            registeredMqlSchema = mqlSchema;
            mqlSchemaRegistry.register(id, registeredMqlSchema);
        } else if (!MqlSchemaUtils.isUnknown(registeredMqlSchema) && !MqlSchemaUtils.isUnknown(mqlSchema)) {
            // TODO check if self recursive...
            MqlSchemaCompatibility compatibility = new MqlSchemaCompatibility(true);
            // Values are not checked against choice alternatives during this comparison.
            compatibility.setCheckValueAgainstChoice(false);
            if (!compatibility.areCompatible(registeredMqlSchema, mqlSchema)) {
                MqlSchemaMergeStrategy merge = new MqlSchemaMergeStrategy(getInterpreterContext());
                // TODO set Name in the merge strategy
                registeredMqlSchema = merge.merge(registeredMqlSchema, mqlSchema, true);
                if (registeredMqlSchema != null) {
                    ((AbstractMqlSchema) registeredMqlSchema).setName(name.toLowerCase());
                    mqlSchemaRegistry.register(id, registeredMqlSchema);
                }
            }
        } else if (!MqlSchemaUtils.isUnknown(mqlSchema)) {
            mqlSchemaRegistry.register(id, mqlSchema);
            registeredMqlSchema = mqlSchema;
        }
        return registeredMqlSchema;
    }

    @Override
    public MqlSchema visitWhere(WhereFunction whereFunc) {
        // The filter is checked in the current scope at ERROR severity; the result is the child's
        // schema.
        visitELNode(inputSchemaContext, whereFunc.getWhereExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(whereFunc);
    }

    @Override
    public MqlSchema visitJoin(AbstractJoinFunction joinFunc) {
        // visit the EL node, takes side effect of building the query function
        if (joinFunc.hasExpressionSourceNode()) {
            // FATAL severity for the source expression.
            visitELNode(inputSchemaContext, joinFunc.getSourceNode(), SeverityLevel.FATAL);
        }
        try {
            // The join scope is built from the source node, path and alias; errors are reported at
            // the source path range.
            inputSchemaContext = inputSchemaContext.enterJoinContext(joinFunc.getSourceNode(),
                    joinFunc.getSourcePath(), joinFunc.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), joinFunc.getSourcePathRange());
        }
        // The join condition is checked after the scope changes, so it resolves against the scope
        // returned by enterJoinContext.
        visitELNode(inputSchemaContext, joinFunc.getJoinConditionExpr(), SeverityLevel.ERROR);
        return visitSingleChild(joinFunc);
    }

    @Override
    public MqlSchema visitOrderBy(OrderByFunction orderByFunc) {
        // Sort, limit and offset expressions are checked at ERROR severity and do not change the
        // schema, which comes from the child.
        visitELNode(inputSchemaContext, orderByFunc.getOrderByExpr(), SeverityLevel.ERROR);
        return visitSingleChild(orderByFunc);
    }

    @Override
    public MqlSchema visitLimit(LimitFunction limitFunc) {
        visitELNode(inputSchemaContext, limitFunc.getLimitExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(limitFunc);
    }

    @Override
    public MqlSchema visitOffset(OffsetFunction offsetFunc) {
        visitELNode(inputSchemaContext, offsetFunc.getOffsetExprNode(), SeverityLevel.ERROR);
        return visitSingleChild(offsetFunc);
    }

    @Override
    public MqlSchema visitMapAndCollect(MapAndCollectFunction mapAndCollectFunc) {
        // MapAndCollectFunction are functions generated by base function, required for run time, but have no impact
        // other than typing function for output
        return visitSingleChild(mapAndCollectFunc);
    }

    @Override
    public MqlSchema visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction) {
        // Aggregation collect functions pass their child's schema through unchanged.
        return visitSingleChild(partialAggFunction);
    }

    @Override
    public MqlSchema visitFullAggregation(FullAggregationCollectFunction fullAggFunc) {
        return visitSingleChild(fullAggFunc);
    }

    @Override
    public MqlSchema visitGroupBy(GroupByCollectFunction groupByFunc) {
        // Grouping expressions are checked in the outer scope before the group-by scope replaces
        // it; null means no group-as name. Errors are rethrown with only their message, which
        // drops the cause that the group-as variant keeps.
        groupByFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.FATAL));
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByFunc.getGroupByKeys(), null);
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage());
        }
        // The remaining expressions of the function are checked inside the new group-by scope.
        visitELNodesInGroupByContext(inputSchemaContext, groupByFunc);
        return visitSingleChild(groupByFunc);
    }

    @Override
    public MqlSchema visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
        // Same steps as plain group-by, except that the group-as name is passed to the new scope
        // and the original exception is kept as cause.
        groupByGroupAsFunc.getGroupByExprs().stream().forEach(e -> visitELNode(inputSchemaContext, e, SeverityLevel.FATAL));
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByGroupAsFunc.getGroupByKeys(),
                    groupByGroupAsFunc.getGroupAs());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e);
        }
        visitELNodesInGroupByContext(inputSchemaContext, groupByGroupAsFunc);
        return visitSingleChild(groupByGroupAsFunc);
    }

    @Override
    public MqlSchema visitArray(ArrayFunction arrayFunction) {
        MqlSchema arraySchema = null;
        ArrayNode.MergeType mergeType = arrayFunction.getMergeType();
        // NONE builds an array from its children's merged item schemas. Both union kinds share the
        // union builder as a root union, and only UNION_ALL_ENTRY flags the result as map entries.
        switch (mergeType) {
        case NONE: // []
            arraySchema = buildMqlSchemaForArray(arrayFunction);
            break;
        case UNION_ALL: // [...]
        case UNION_ALL_ENTRY: // [@...]
            arraySchema = buildMqlSchemaForUnionAll(arrayFunction, MqlConstants.UNION_ALL,
                    mergeType == ArrayNode.MergeType.UNION_ALL_ENTRY, true);
            break;
        default:
            // should not be reached, the known merge types are covered above
            throw new MqlSchemaException(
                    Messages.getMessage("ArrayFunction.unsupportedMergeType", arrayFunction.getMergeType())); //$NON-NLS-1$
        }

        arrayFunction.setOutputMqlSchema(arraySchema);
        return arraySchema;
    }

    /**
     * Builds each element in its own builder from the same scope and merges the element schemas
     * into one item schema; the array is then replayed into the saved builder. For example, [1,
     * "a"] gives an array whose item is merge(int schema, string schema).
     */
    protected MqlSchema buildMqlSchemaForArray(ArrayFunction arrayFunc) {
        final InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema itemMqlSchema = null;
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        final int childrenSize = arrayFunc.getChildrenSize();
        for (int i = 0; i < childrenSize; i++) {
            AbstractMqlFunction childFunc = arrayFunc.getChild(i);

            mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
            MqlSchema itemSchema = childFunc.accept(this);
            itemMqlSchema = merge(itemMqlSchema, itemSchema);

            inputSchemaContext = currentInputSchemaCtx;
        }

        // set the item schema first, then visit the array, in order to get updates for merged array
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        // An empty array literal gets NULL_SCHEMA as its item.
        if (itemMqlSchema == null) {
            itemMqlSchema = MqlSchemaConstants.NULL_SCHEMA;
        }
        arrayMqlSchema.setItemSchema(itemMqlSchema);
        mqlSchemaBuilder = mainBuilder;
        mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        return arrayMqlSchema;
    }

    @Override
    public MqlSchema visitUnionAll(UnionAllFunction unionAllFunc) {
        return visitAbstractUnionAllFunction(unionAllFunc, true);
    }

    /**
     * root is true only for the top-level union; nested unions pass false, so their items carry no
     * index and push no output element.
     */
    protected MqlSchema visitAbstractUnionAllFunction(AbstractUnionAllFunction unionAllFunc, boolean root) {
        MqlSchema arrayMqlSchema = buildMqlSchemaForUnionAll(unionAllFunc, unionAllFunc.getUnionName(),
                unionAllFunc.isMapEntries(), root);
        unionAllFunc.setOutputMqlSchema(arrayMqlSchema);
        return arrayMqlSchema;
    }

    /**
     * Sorts the function's children by kind into the list. Conditional, with and set-single
     * children are flattened by recursing into their own children, so the index recorded for those
     * is the position within that intermediate function, not within the union. Any other kind is
     * rejected.
     */
    protected void populateWithChildFunctions(AbstractMqlFunction func, String unionName,
            UnionAllItemFuncList unionAllItemFuncList) {
        for (int i = 0; i < func.getChildrenSize(); i++) {
            AbstractMqlFunction childFunc = func.getChild(i);
            if (childFunc instanceof RecordFunction) {
                unionAllItemFuncList.addRecordFunc(i, (RecordFunction) childFunc);
            } else if (childFunc instanceof ArrayFunction) {
                unionAllItemFuncList.addArrayFunc(i, (ArrayFunction) childFunc);
            } else if (childFunc instanceof FromFunction || childFunc instanceof FromRecursiveFunction
                    || childFunc instanceof MultiFromFunction) {
                unionAllItemFuncList.addIterFunc(i, (AbstractIterFunction) childFunc);
            } else if (childFunc instanceof ExpressionEvalFunction) {
                unionAllItemFuncList.addExprEvalFunc(i, (ExpressionEvalFunction) childFunc);
            } else if (childFunc instanceof AbstractUnionAllFunction) {
                unionAllItemFuncList.addSubUnionAllFunc(i, (AbstractUnionAllFunction) childFunc);
            } else if (childFunc instanceof ConditionalFunction || childFunc instanceof WithFunction
                    || childFunc instanceof SetSingleFunction) {
                // Conditional, filter or assignment comes in one single thread, so just recurse to populate child
                // functions
                populateWithChildFunctions(childFunc, unionName, unionAllItemFuncList);
            } else {
                throw new MqlFunctionException(
                        Messages.getMessage("MqlFunction.invalidFunctionInUnion", childFunc.getClass(), unionName)); //$NON-NLS-1$
            }
        }
    }

    /**
     * Builds the item schema of a union by merging every item's schema, visiting items grouped by
     * kind in a fixed order: sub-unions, iterations, records, arrays, then expressions. Source
     * order is used only within a kind. Each item is built in a fresh builder from the same scope.
     * For root unions its element path is "#" followed by its index, for example "#2" for the
     * third child.
     */
    protected MqlSchema buildMqlSchemaForUnionAll(AbstractMqlFunction unionAllFunc, String unionName, boolean mapEntries,
            boolean root) {
        final InternalMqlSchemaBuilder mainBuilder = mqlSchemaBuilder;
        MqlSchema itemMqlSchema = null;
        UnionAllItemFuncList unionAllItemFuncList = new UnionAllItemFuncList(root);

        populateWithChildFunctions(unionAllFunc, unionName, unionAllItemFuncList);

        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;

        if (unionAllItemFuncList.hasSubUnionAllFuncs()) {
            // A sub-union contributes the item schema of its own array, so nested unions flatten
            // into one item type.
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getSubUnionAllFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                // the build will set the schema of the child
                ArrayMqlSchema subUnionAllSchema = (ArrayMqlSchema) visitAbstractUnionAllFunction(
                        unionAllItemFunc.getSubUnionAllFunc(), false);
                itemMqlSchema = merge(itemMqlSchema, subUnionAllSchema.getItemSchema());
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
        if (unionAllItemFuncList.hasIterFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getIterFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = unionAllItemFunc.getIterFunc().accept(this);
                // if from function for examples returns an array, get the item type
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }

        if (unionAllItemFuncList.hasRecordFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getRecordFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                // A record child is merged as a single item.
                MqlSchema mqlSchema = unionAllItemFunc.getRecordFunc().accept(this);
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }

        if (unionAllItemFuncList.hasArrayFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getArrayFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = unionAllItemFunc.getArrayFunc().accept(this);
                // if from function for examples returns an array, get the item type
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }

        if (unionAllItemFuncList.hasExprEvalFuncs()) {
            for (UnionAllItemFunc unionAllItemFunc : unionAllItemFuncList.getExprEvalFuncs()) {
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().enterOutputElement("#" + unionAllItemFunc.getIndex());
                }
                mqlSchemaBuilder = new InternalMqlSchemaBuilder(getInterpreterContext());
                MqlSchema mqlSchema = unionAllItemFunc.getExrpEvalFunc().accept(this);
                // An expression yielding an array is unwrapped in the same way; any other value is
                // merged as one item.
                if (mqlSchema.getSchemaType() == MqlSchema.SchemaType.ARRAY) {
                    mqlSchema = mqlSchema.getItemSchema();
                }
                itemMqlSchema = merge(itemMqlSchema, mqlSchema);
                inputSchemaContext = currentInputSchemaCtx;
                if (unionAllItemFunc.hasIndex()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }

        // The union result is an array of the merged item; it is replayed into the saved builder
        // before the map-entries flag is set.
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        arrayMqlSchema.setItemSchema(itemMqlSchema);
        mqlSchemaBuilder = mainBuilder;
        mqlSchemaBuilder.visitSchema(arrayMqlSchema);
        arrayMqlSchema.setMapEntries(mapEntries);
        return arrayMqlSchema;
    }

    /**
     * Keeps union items in one list in insertion order. Each has/get pair filters by which
     * function field is set, so every get returns its kind in source order.
     */
    private static class UnionAllItemFuncList {

        private boolean root;

        private List<UnionAllItemFunc> unionAllItemFuncs;

        public UnionAllItemFuncList(boolean root) {
            this.root = root;
            this.unionAllItemFuncs = new ArrayList<>();
        }

        /**
         * Non-root unions store -1, which makes hasIndex false and suppresses the output element.
         */
        private int getIndex(int index) {
            return root ? index : -1;
        }

        public void addRecordFunc(int index, RecordFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), func, null, null, null, null);
            unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasRecordFuncs() {
            return unionAllItemFuncs.stream().anyMatch(f -> f.isRecordFunc());
        }

        public List<UnionAllItemFunc> getRecordFuncs() {
            return unionAllItemFuncs.stream().filter(f -> f.isRecordFunc()).collect(Collectors.toList());
        }

        public void addArrayFunc(int index, ArrayFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, func, null, null, null);
            unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasArrayFuncs() {
            return unionAllItemFuncs.stream().anyMatch(f -> f.isArrayFunc());
        }

        public List<UnionAllItemFunc> getArrayFuncs() {
            return unionAllItemFuncs.stream().filter(f -> f.isArrayFunc()).collect(Collectors.toList());
        }

        public void addIterFunc(int index, AbstractIterFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, null, func, null, null);
            unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasIterFuncs() {
            return unionAllItemFuncs.stream().anyMatch(f -> f.isIterFunc());
        }

        public List<UnionAllItemFunc> getIterFuncs() {
            return unionAllItemFuncs.stream().filter(f -> f.isIterFunc()).collect(Collectors.toList());
        }

        public void addExprEvalFunc(int index, ExpressionEvalFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, null, null, func, null);
            unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasExprEvalFuncs() {
            return unionAllItemFuncs.stream().anyMatch(f -> f.isExprEvalFunc());
        }

        public List<UnionAllItemFunc> getExprEvalFuncs() {
            return unionAllItemFuncs.stream().filter(f -> f.isExprEvalFunc()).collect(Collectors.toList());
        }

        public void addSubUnionAllFunc(int index, AbstractUnionAllFunction func) {
            UnionAllItemFunc unionAllItemFunc = new UnionAllItemFunc(getIndex(index), null, null, null, null, func);
            unionAllItemFuncs.add(unionAllItemFunc);
        }

        public boolean hasSubUnionAllFuncs() {
            return unionAllItemFuncs.stream().anyMatch(f -> f.isSubUnionAllFunc());
        }

        public List<UnionAllItemFunc> getSubUnionAllFuncs() {
            return unionAllItemFuncs.stream().filter(f -> f.isSubUnionAllFunc()).collect(Collectors.toList());
        }
    }

    /**
     * When visiting the children of a union all function, differentiate several types of function to visit
     * differently.
     */
    private static class UnionAllItemFunc {

        private int index;

        private RecordFunction recordFunc;

        private ArrayFunction arrayFunc;

        private AbstractIterFunction iterFunc;

        private ExpressionEvalFunction exrpEvalFunc;

        private AbstractUnionAllFunction subUnionAllFunc;

        public UnionAllItemFunc(int index, RecordFunction recordFunc, ArrayFunction arrayFunc, AbstractIterFunction iterFunc,
                ExpressionEvalFunction exrpEvalFunc, AbstractUnionAllFunction subUnionAllFunc) {
            this.index = index;
            this.recordFunc = recordFunc;
            this.arrayFunc = arrayFunc;
            this.iterFunc = iterFunc;
            this.exrpEvalFunc = exrpEvalFunc;
            this.subUnionAllFunc = subUnionAllFunc;
        }

        /**
         * A negative index means no output element is pushed for this item.
         */
        public boolean hasIndex() {
            return index >= 0;
        }

        public int getIndex() {
            return index;
        }

        public boolean isRecordFunc() {
            return recordFunc != null;
        }

        public RecordFunction getRecordFunc() {
            return recordFunc;
        }

        public boolean isArrayFunc() {
            return arrayFunc != null;
        }

        public ArrayFunction getArrayFunc() {
            return arrayFunc;
        }

        public boolean isIterFunc() {
            return iterFunc != null;
        }

        public AbstractIterFunction getIterFunc() {
            return iterFunc;
        }

        public boolean isExprEvalFunc() {
            return exrpEvalFunc != null;
        }

        public ExpressionEvalFunction getExrpEvalFunc() {
            return exrpEvalFunc;
        }

        public boolean isSubUnionAllFunc() {
            return subUnionAllFunc != null;
        }

        public AbstractUnionAllFunction getSubUnionAllFunc() {
            return subUnionAllFunc;
        }

    }

    /**
     * A null first schema returns the second unchanged, so the first item seeds the merge; for
     * example merge(null, s) is s, and merge(s, t) goes through the merge strategy.
     */
    protected MqlSchema merge(MqlSchema schema1, MqlSchema schema2) {
        if (schema1 == null) {
            return schema2;
        }

        return mergeStrategy.merge(schema1, schema2, true);
    }

    @Override
    public MqlSchema visitWith(WithFunction withFunction) {
        // The first child is passed together with the current scope to getVariableSchema and the
        // return value is not used. The with function's schema is that of its last child.
        getInterpreterContext().getVariableSchema(withFunction.getVariable(), withFunction.getFirstChild(),
                inputSchemaContext);
        return withFunction.getLastChild().accept(this);
    }

    @Override
    public MqlSchema visitIso(IsoFunction isoFunction) {
        // The copy of the current input scope's schema is returned without being stored on the
        // function or replayed into the builder.
        return inputSchemaContext.getMqlSchema().copy();
    }

}
