/*
 * Checks a tree of MQL functions from the top down against the output schema it is expected to
 * produce, and stamps on each node the schema it must yield. Two pieces of mutable state pass
 * through the visit. currentMqlSchema is the schema the node being visited must produce; it is
 * saved on a stack by updateCurrent and brought back by restoreCurrent. inputSchemaContext is the
 * input-side scope; from, unnest, join and group-by steps replace it, and callers put it back
 * after each child. Choice schemas are matched by trying alternatives and catching
 * MqlSchemaException, with a second pass that treats primitives as compatible. Parameterized-with
 * calls inside expressions are checked through a stack of visited names that stops recursion.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;

import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.InputRootSchemaContext;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.AbstractMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.InternalMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaCompatibility;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelUtils;

/**
 * Failures surface as MqlSchemaException, either thrown or handed to the interpreter context. The
 * Boolean result carries no outcome on the paths shown here, which return true or pass on a
 * child's result.
 */
public class MqlFunctionSchemaChecker extends AbstractMqlFunctionVisitor<Boolean> {

    /**
     * Scope used to evaluate expression schemas. Methods that visit several children save it first
     * and reassign it after each child, so siblings all start from the same scope.
     */
    private InputSchemaContext inputSchemaContext;
    /**
     * Schema the node being visited must produce. It starts as the constructor's output schema and
     * moves down into fields, items and alternatives through updateCurrent.
     */
    private MqlSchema currentMqlSchema;
    /**
     * One frame per pending updateCurrent. Every push needs a matching restoreCurrent, usually in
     * a finally block. When the stack is empty, the visit is at the top-level output schema, which
     * is what isRootSchema tests.
     */
    private Stack<InternalMqlSchema> mqlSchemaStack = new Stack<>();
    /**
     * Parameterized-with names whose calls are being checked, innermost last. Nested checkers
     * receive this same stack, so recursion is detected across checkers too.
     */
    private Stack<String> visitedParamExprNames = new Stack<>();
    /**
     * When true, visitConditional reports nothing for failing conditions or branches and brackets
     * its work with the conditional-visit enter and exit calls.
     */
    private boolean paramExprCallContext;

    /**
     * Wraps the raw input schema in a root input context, for a check that starts at the top of a
     * mapping.
     */
    public MqlFunctionSchemaChecker(MqlInterpreterContext interpreterContext,
            MqlSchema inputMqlSchema, MqlSchema outputMqlSchema) {
        super(interpreterContext);
        this.currentMqlSchema = outputMqlSchema;
        this.inputSchemaContext = new InputRootSchemaContext(interpreterContext,
                inputMqlSchema);
    }

    /**
     * Reuses an input context that is already scoped, as the nested checker built for a registered
     * parameterized-with schema does.
     */
    public MqlFunctionSchemaChecker(MqlInterpreterContext interpreterContext,
            InputSchemaContext inputSchemaContext, MqlSchema outputMqlSchema) {
        super(interpreterContext);
        this.currentMqlSchema = outputMqlSchema;
        this.inputSchemaContext = inputSchemaContext;
    }

    protected boolean isParamExprCallContext() {
        return paramExprCallContext;
    }

    public void setParamExprCallContext(boolean paramExprCallContext) {
        this.paramExprCallContext = paramExprCallContext;
    }

    public void checkSchema(AbstractMqlFunction mqlFunction) {
        checkSchema(mqlFunction, new NullProgressMonitor());
    }

    /**
     * -1 is passed as the task's work amount. done() sits in finally, so the task is closed even
     * when the check throws.
     */
    public void checkSchema(AbstractMqlFunction mqlFunction, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.checkOutputSchema"), -1);
        try {
            mqlFunction.accept(this);
        } finally {
            monitor.done();
        }
    }

    @Override
    public Boolean visitRoot(MainFunction mainFunction) {
        // The root takes the whole expected schema, and its only child is checked against that
        // same schema.
        mainFunction.setOutputMqlSchema(this.currentMqlSchema);
        return mainFunction.getSingleChild().accept(this);
    }

    /**
     * A record schema has its field names checked first and its children checked after. A choice
     * schema is searched for a matching record alternative. Any other type is a production error
     * naming RECORD as expected and the actual type as found.
     */
    @Override
    public Boolean visitRecord(RecordFunction recordFunction) {
        SchemaType type = currentMqlSchema.getSchemaType();
        if (type == SchemaType.RECORD) {
            RecordMqlSchema recordSchema = (RecordMqlSchema) currentMqlSchema;
            checkRecordFields(recordFunction, recordSchema);
            return visitRecord(recordFunction, recordSchema, false);
        } else if (type == SchemaType.CHOICE) {
            return visitChoiceForRecord(recordFunction, (ChoiceMqlSchema) currentMqlSchema);
        }
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.productionError", SchemaType.RECORD, type));
    }

    /**
     * Validation that runs before any child is visited, so a choice search can reject an
     * alternative cheaply. Select-all is refused under group-by. Its source schema, the mixed
     * schema when linked contexts exist and the plain input schema otherwise, must be a RECORD and
     * must pass MqlSchemaCompatibility against the target record. Errors carry the DSL text and
     * the function's range so they point into the source.
     */
    protected void checkRecordFields(RecordFunction recordFunction,
            RecordMqlSchema recordSchema) {
        if (recordFunction.isAssignAll()) {
            if (inputSchemaContext.isGroupBy()) {
                throw new MqlSchemaException(
                        Messages.getMessage("MqlSchema.unsupportedSelectAllInGroupBy"),
                        getDslContent(), recordFunction.getRange());
            }
            MqlSchema currentInputMqlSchema = inputSchemaContext.getMqlSchema();
            MqlSchema assignAllSchema = inputSchemaContext.hasLinkedSchemaContext()
                    ? inputSchemaContext.getMixedMqlSchema() : currentInputMqlSchema;
            if (assignAllSchema.getSchemaType() != SchemaType.RECORD) {
                throw new MqlSchemaException(Messages.getMessage(
                        "MqlSchema.notRecordSchemaForSelectAll", assignAllSchema.getSchemaType()),
                        getDslContent(), recordFunction.getRange());
            }
            MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility(true);
            if (!schemaCompat.areCompatible(assignAllSchema, recordSchema)) {
                throw new MqlSchemaException(
                        Messages.getMessage("MqlSchema.invalidSchemaForSelectAll",
                                assignAllSchema.getSchemaType()),
                        getDslContent(), recordFunction.getRange());
            }
        }
        // Only AssignFunction children name target fields. Let and set children are not checked
        // here.
        for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
            AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
            if (mqlFunc instanceof AssignFunction) {
                AssignFunction assignFunc = (AssignFunction) recordFunction.getChild(i);
                String fieldname = assignFunc.getTargetName();
                if (!recordSchema.hasField(fieldname)) {
                    throw new MqlSchemaException(
                            Messages.getMessage("MqlSchema.unknownRecordField", fieldname),
                            getDslContent(), assignFunc.getTargetFieldRange());
                }
            }
        }
    }

    /**
     * Visits the children of a record against recordSchema. recordAlt is true while a choice
     * alternative is being tested: errors then propagate, so visitChoiceForRecord can move on to
     * the next alternative. Otherwise each failing field is passed to the interpreter context's
     * fatal reporting, and the loop goes on with the next child.
     */
    protected boolean visitRecord(RecordFunction recordFunction, RecordMqlSchema recordSchema,
            boolean recordAlt) {
        recordFunction.setOutputMqlSchema(recordSchema);

        // Snapshot reassigned after every child, so a scope change made by one field does not leak
        // into the next one.
        InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
        for (int i = 0; i < recordFunction.getChildrenSize(); i++) {
            AbstractMqlFunction mqlFunc = recordFunction.getChild(i);
            if (mqlFunc instanceof AssignFunction) {
                AssignFunction assignFunc = (AssignFunction) recordFunction.getChild(i);
                String fieldname = assignFunc.getTargetName();
                // On both calling paths shown, checkRecordFields has already confirmed that this
                // field exists in recordSchema.
                MqlSchemaField field = recordSchema.getField(fieldname);

                // descend into the field's output schema
                updateCurrent(field);
                // updateCurrent sits outside the try: if it throws, no frame was pushed and the
                // finally block must not pop one. Here current is always a RECORD, so it does not
                // throw.
                try {
                    // prepare output context for logger
                    if (recordFunction.hasMainFunctionParent()) {
                        // Names the field as the current output element for logged messages. The
                        // exit in finally tests the same condition, so each enter has exactly one
                        // exit.
                        getInterpreterContext().enterOutputElement(fieldname);
                    }
                    assignFunc.accept(this);
                } catch (MqlSchemaException e) {
                    if (recordAlt) {
                        throw e;
                    }
                    // With no alternative left to fall back to, the error is reported and the
                    // remaining fields are still checked.
                    getInterpreterContext().fatal(e);
                } finally {
                    if (recordFunction.hasMainFunctionParent()) {
                        getInterpreterContext().exitOutputElement();
                    }
                    // Pops the frame pushed for this field, even when the field's check failed.
                    restoreCurrent();
                }
            } else if (mqlFunc instanceof AbstractLetFunction) {
                // Don't update current schema
                visitLet((AbstractLetFunction) mqlFunc);
            } else if (mqlFunc instanceof AbstractSetFunction) {
                // Don't update current schema
                visitSet((AbstractSetFunction) mqlFunc);
            }
            inputSchemaContext = currentInputSchemaCtx;
        }
        return true;
    }

    /**
     * Tries the non-null alternatives in their declared order, skipping those that are not records
     * or that fail checkRecordFields. The first whose full visit succeeds wins. Example: with
     * [string, record{a}, record{a,b}] and a function assigning b, string is skipped, record{a}
     * fails the field check, and record{a,b} is visited. If nothing succeeds, the error has no
     * source range.
     */
    protected boolean visitChoiceForRecord(RecordFunction recordFunction,
            ChoiceMqlSchema choiceSchema) {
        for (MqlSchemaAlternative alternative : choiceSchema.getNotNullAlternatives()) {
            MqlSchema altSchema = unref(alternative.getSchema());
            if (altSchema.getSchemaType() != SchemaType.RECORD) {
                continue;
            }
            RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
            try {
                checkRecordFields(recordFunction, recordAltSchema);
            } catch (MqlSchemaException e) {
                continue;
            }
            try {
                // The alternative becomes current for the nested visit, and finally pops it
                // whether that visit returns or throws.
                updateCurrent(recordAltSchema);
                return visitRecord(recordFunction, recordAltSchema, true);
            } catch (MqlSchemaException e) {
                // Try next alternative
            } finally {
                restoreCurrent();
            }
        }
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
    }

    @Override
    public Boolean visitAssign(AssignFunction assignFunction) {
        // currentMqlSchema here is the field schema that visitRecord pushed for this assignment.
        assignFunction.setOutputMqlSchema(currentMqlSchema);
        return assignFunction.getSingleChild().accept(this);
    }

    /**
     * Every condition is evaluated, then every branch is checked against the same current schema,
     * so each branch must be able to produce it.
     */
    @Override
    public Boolean visitConditional(ConditionalFunction conditionalFunction) {
        if (isParamExprCallContext()) {
            enterConditionalFunctionVisit();
        }
        try {
            for (ELNode conditionNode : conditionalFunction.getConditionNodes()) {
                // CONDITION is the context cannotCheckAgainstSchema reads if a parameterized-with
                // call appears inside the condition.
                enterFunctionVisitorContext(FunctionVisitorContext.CONDITION);
                try {
                    visitELNode(inputSchemaContext, conditionNode, SeverityLevel.ERROR);
                } catch (MqlSchemaException e) {
                    if (!isParamExprCallContext()) {
                        throw e;
                    }
                } finally {
                    exitFunctionVisitorContext(FunctionVisitorContext.CONDITION);
                }
            }

            for (int i = 0; i < conditionalFunction.getChildrenSize(); i++) {
                AbstractMqlFunction childFunc = conditionalFunction.getChild(i);
                // Each branch starts from the scope the conditional was entered with.
                InputSchemaContext currentInputSchemaContext = inputSchemaContext;
                try {
                    childFunc.accept(this);
                } catch (MqlSchemaException e) {
                    if (!isParamExprCallContext()) {
                        throw e;
                    }
                }
                inputSchemaContext = currentInputSchemaContext;
            }
        } finally {
            if (isParamExprCallContext()) {
                exitConditionalFunctionVisit();
            }
        }
        return true;
    }

    /**
     * Signals that a strict check failed during a choice search and may pass once primitives are
     * treated as compatible. It is not a MqlSchemaException, so only visitInternalSchemaList
     * catches it; the catch blocks for MqlSchemaException elsewhere let it pass.
     */
    private static class PrimitiveCompatibilityException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        protected PrimitiveCompatibilityException(Throwable cause) {
            super(cause);
        }
    }

    private void visitFunctionWithChoice(AbstractMqlFunction func, ChoiceMqlSchema choiceSchema) {
        // Each choice type becomes one candidate schema for the function.
        visitFunctionWithSchemaList(func, choiceSchema.getChoiceTypes());
    }

    /**
     * Two-pass search over candidate schemas. Pass one is strict, and candidates whose expressions
     * throw PrimitiveCompatibilityException are deferred. If nothing matched, pass two retries
     * only the deferred ones with forced primitive compatibility, passing null so nothing is
     * deferred again. Example: for candidates A, B, C, if A fails a record field check, B and C
     * fail in visitExpression, and none succeeds, pass two retries B and C.
     */
    private void visitFunctionWithSchemaList(AbstractMqlFunction func,
            List<MqlSchema> schemaList) {
        boolean found = false;

        // In this mode visitExpression throws on a mismatch instead of logging it, which is what
        // makes trying an alternative possible.
        enterCompatibilityCheckContext();
        try {
            List<MqlSchema> schemaToCheckAgain = new ArrayList<>();
            found = visitInternalSchemaList(func, schemaList, schemaToCheckAgain);
            if (!found && !schemaToCheckAgain.isEmpty()) {
                // Retry the deferred schemas with primitives considered compatible
                setForcePrimitiveCompatibility(true);
                found = visitInternalSchemaList(func, schemaToCheckAgain, null);
            }
        } finally {
            exitCompatibilityCheckContext();
        }
        if (!found) {
            throw new MqlSchemaException(
                    Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
        }
    }

    /**
     * For each schema, the input scope is saved, the schema is pushed, and the function is
     * visited; the first success stops the loop. finally pops the schema and puts the scope back
     * after every attempt, the successful one included. An empty list returns false.
     */
    private boolean visitInternalSchemaList(AbstractMqlFunction func,
            List<MqlSchema> schemaList, List<MqlSchema> schemaToCheckAgain) {
        boolean found = false;
        for (MqlSchema schema : schemaList) {
            InputSchemaContext currentInputSchemaContext = inputSchemaContext;
            updateCurrent(schema);
            try {
                func.accept(this);
                found = true;
                break;
            } catch (PrimitiveCompatibilityException e1) {
                // Those exception maybe raise if needed, we restart checking if there is
                // no way to have compatible schema
                if (schemaToCheckAgain != null) {
                    // Deferred only while collecting for a retry. In the retry pass the list is
                    // null, and the failure just moves on.
                    schemaToCheckAgain.add(schema);
                }
            } catch (MqlSchemaException e2) {
                // Try next alternative
            } finally {
                restoreCurrent();
                inputSchemaContext = currentInputSchemaContext;
            }
        }
        return found;
    }

    /**
     * Evaluates the expression's schema and checks it against current. On a mismatch: inside a
     * strict compatibility search it throws PrimitiveCompatibilityException, even for a
     * non-primitive mismatch, so the candidate is deferred; inside a forced search it rethrows;
     * outside any search it logs and carries on. A null schema means nothing is compared. The
     * output schema is set to current in every case.
     */
    @Override
    public Boolean visitExpression(ExpressionEvalFunction exprEvalFunction) {
        enterFunctionVisitorContext(FunctionVisitorContext.EXPRESSION);
        MqlSchema exprSchema = visitELNode(inputSchemaContext, exprEvalFunction.getExprNode(),
                SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.EXPRESSION);

        if (exprSchema != null) {
            // Outside a search: compatible primitives, nothing to defer. Strict search: strict
            // primitives, defer. Forced search: compatible primitives, rethrow.
            boolean primitiveAreCompatible = !isCompatibilityCheckInProgress()
                    || isForcePrimitiveCompatibility();
            boolean needToCheckAgain = isCompatibilityCheckInProgress()
                    && !isForcePrimitiveCompatibility();
            MqlSchemaCompatibility schemaCompatibility = new MqlSchemaCompatibility();
            schemaCompatibility.setPrimitiveAreCompatible(primitiveAreCompatible);
            try {
                schemaCompatibility.check(exprSchema, currentMqlSchema);
            } catch (MqlUnknownSchemaException e) {
                // Unknown schema: nothing to check
            } catch (MqlSchemaException e) {
                if (isCompatibilityCheckInProgress()) {
                    if (needToCheckAgain) {
                        throw new PrimitiveCompatibilityException(e);
                    }
                    throw e;
                }
                // An empty-array expression written into an array slot is accepted without
                // logging, whatever the item type.
                if (exprEvalFunction.isEmptyArrayExpr()
                        && currentMqlSchema.getSchemaType().isArray()) {
                    // no ex to log
                } else {
                    // Log this error: there is incompatible schemas between the expression
                    // schema,
                    // and the output schema (does not stop schema checker)
                    MqlSchemaException ex = new MqlSchemaException(
                            Messages.getMessage("MqlSchema.incompatibleSchema", exprSchema,
                                    currentMqlSchema),
                            e, getDslContent(), exprEvalFunction.getRange());
                    // Logged only, so checking goes on for the rest of the tree.
                    getInterpreterContext().logException(ex);
                }
            }
        }
        exprEvalFunction.setOutputMqlSchema(currentMqlSchema);
        return true;
    }

    /**
     * True when no updateCurrent frame is pending, meaning the node fills the top-level output
     * schema itself.
     */
    protected boolean isRootSchema() {
        return mqlSchemaStack.isEmpty();
    }

    @Override
    public Boolean visitFrom(FromFunction fromFunction) {
        return visitFrom(fromFunction, false);
    }

    @Override
    public Boolean visitFromRecursive(FromRecursiveFunction fromRecursiveFunction) {
        return visitFrom(fromRecursiveFunction, true);
    }

    @Override
    public Boolean visitMultiFrom(MultiFromFunction multiFromFunction) {
        return visitFrom(multiFromFunction, false);
    }

    /**
     * A from step yields a sequence. When current is a choice, its alternatives are tried.
     * Otherwise, unless isPureAggregationContext holds, current must be an ARRAY. At the root, a
     * non-array schema R is wrapped into array<R>, so each iteration produces R. The replacement
     * is not pushed on the stack, so it stays current for the rest of the visit. Deeper down, a
     * non-array is an error.
     */
    protected Boolean visitFrom(AbstractIterFunction fromFunction, boolean recursive) {
        if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
            // false: not reached from a union, so the alternatives are used as they are, without
            // array wrapping.
            visitFromFunctionWithChoice(fromFunction, choiceMqlSchema, false);
            return true;
        }
        if (!isPureAggregationContext(fromFunction)) {
            SchemaType type = currentMqlSchema.getSchemaType();
            if (type != SchemaType.ARRAY) {
                if (!isRootSchema()) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.productionError",
                            SchemaType.ARRAY, type));
                }
                ArrayMqlSchema rootArraySchema = new ArrayMqlSchema();
                rootArraySchema.setItemSchema(currentMqlSchema);
                currentMqlSchema = rootArraySchema;
            }
        }
        enterFunctionVisitorContext(FunctionVisitorContext.FROM);
        // FATAL severity for the iteration source.
        visitELNode(inputSchemaContext, fromFunction.getIterParam(), SeverityLevel.FATAL);
        exitFunctionVisitorContext(FunctionVisitorContext.FROM);

        try {
            // From here on, expressions see the scope of one iterated item.
            inputSchemaContext = inputSchemaContext.enterFromContext(fromFunction.getIterParam());
        } catch (MqlSchemaException e) {
            // Rewrapped to attach the DSL text while keeping the original range.
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
        }
        if (recursive) {
            // Only visitFromRecursive passes recursive as true here, and it passes a
            // FromRecursiveFunction.
            AbstractRecursiveIterFunction recursiveIterFunc = (AbstractRecursiveIterFunction) fromFunction;
            if (recursiveIterFunc.isRecursiveOn()) {
                computeIntermediatePaths(recursiveIterFunc, inputSchemaContext);
            }
            if (recursiveIterFunc.hasParentVariable()) {
                // The parent variable takes the schema of the item scope that was just entered.
                getInterpreterContext().getCoreVariableManager().registerParentVariableSchema(
                        recursiveIterFunc.getParentVariable(), inputSchemaContext.getMqlSchema());
            }
        }
        fromFunction.setOutputMqlSchema(currentMqlSchema);
        return visitSingleChild(fromFunction);
    }

    @Override
    public Boolean visitUnnest(UnnestFunction unnestFunction) {
        enterFunctionVisitorContext(FunctionVisitorContext.UNNEST);
        visitELNode(inputSchemaContext, unnestFunction.getIterParam(), SeverityLevel.FATAL);
        exitFunctionVisitorContext(FunctionVisitorContext.UNNEST);

        try {
            inputSchemaContext = inputSchemaContext
                    .enterUnnestContext(unnestFunction.getIterParam());
        } catch (MqlSchemaException e) {
            // The error is placed on the unnest's source range.
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(),
                    unnestFunction.getSourceRange());
        }
        return visitStandardStreamFunction(unnestFunction);
    }

    @Override
    public Boolean visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction) {
        try {
            inputSchemaContext = inputSchemaContext
                    .enterUnnestContext(unnestRecursiveFunction.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(),
                    unnestRecursiveFunction.getSourcePathRange());
        }
        if (unnestRecursiveFunction.hasParentVariable()) {
            getInterpreterContext().getCoreVariableManager().registerParentVariableSchema(
                    unnestRecursiveFunction.getParentVariable(), inputSchemaContext.getMqlSchema());
        }
        if (unnestRecursiveFunction.isRecursiveOn()) {
            computeIntermediatePaths(unnestRecursiveFunction, inputSchemaContext);
        }
        return visitStandardStreamFunction(unnestRecursiveFunction);
    }

    @Override
    public Boolean visitMultiUnnest(MultiUnnestFunction multiUnnestFunction) {
        enterFunctionVisitorContext(FunctionVisitorContext.UNNEST);
        visitELNode(inputSchemaContext, multiUnnestFunction.getIterParam(), SeverityLevel.FATAL);
        exitFunctionVisitorContext(FunctionVisitorContext.UNNEST);

        try {
            inputSchemaContext = inputSchemaContext
                    .enterUnnestContext(multiUnnestFunction.getIterParam());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), e.getRange());
        }
        return visitStandardStreamFunction(multiUnnestFunction);
    }

    @Override
    public Boolean visitIndex(IndexFunction indexFunction) {
        return visitStandardStreamFunction(indexFunction);
    }

    @Override
    public Boolean visitLet(AbstractLetFunction letFunction) {
        visitVariableELNode(inputSchemaContext, letFunction.getExprNode(),
                letFunction.getVariable(), false, SeverityLevel.ERROR);
        if (letFunction.hasSingleChild()) {
            return visitStandardStreamFunction(letFunction);
        }
        letFunction.setOutputMqlSchema(currentMqlSchema);
        return true;
    }

    @Override
    public Boolean visitSet(AbstractSetFunction setFunction) {
        // The schema of the variable at its predicated path is resolved first, and the expression
        // is then checked against that schema.
        MqlSchema mqlSchema = visitVariableHPathNodeWithPredicates(inputSchemaContext,
                setFunction.getVariable(), setFunction.getHpathNodeWithPredicates(),
                SeverityLevel.ERROR);
        visitVariableELNode(inputSchemaContext, mqlSchema, setFunction.getExprNode(),
                setFunction.getVariable(), true, SeverityLevel.ERROR);
        if (setFunction.hasSingleChild()) {
            return visitStandardStreamFunction(setFunction);
        }
        setFunction.setOutputMqlSchema(currentMqlSchema);
        return true;
    }

    @Override
    protected void visitELNodeForExternalNodes(ELNode node) {
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            return;
        }
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
            @SuppressWarnings("synthetic-access")
            @Override
            public Boolean visitExternal(ELNode externalNode) {
                // A sub-query has its output schema built by a schema builder under the current
                // scope. The snapshot keeps this checker's scope the same after the build.
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
                    MqlFunctionSchemaBuilder subQuerySchemaBuilder = //
                            new MqlFunctionSchemaBuilder(getInterpreterContext(),
                                    inputSchemaContext);
                    subQueryELNode.getFunction().accept(subQuerySchemaBuilder);
                    inputSchemaContext = currentInputSchemaCtx;
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Each predicate is visited with this same visitor, so sub-queries and calls
                    // nested inside predicates are handled as well.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
                    String name = paramWithCallNode.getName();
                    // Comparison ignores case. Example: if A calls B and B calls A, the inner A is
                    // found on the stack and skipped, which ends the recursion.
                    if (!isRecursiveCall(name)) {
                        enterParamExprCall(name);
                        try {
                            // The function definition is fetched from the interpreter context only
                            // once per node. When none is found (null), the node stays without a
                            // function and the call is not checked.
                            if (!paramWithCallNode.hasFunction()) {
                                MainFunction paramExprFunc = getInterpreterContext()
                                        .getParameterizedWithFunction(name);
                                if (paramExprFunc != null) {
                                    paramWithCallNode.setFunction(paramExprFunc.copy());
                                }
                            }
                            if (paramWithCallNode.hasFunction()) {
                                ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
                                MqlSchema[] paramSchemas = //
                                        new MqlSchema[paramNodes.length];
                                InputSchemaContext currentInputSchemaCtx = inputSchemaContext;
                                // Each argument is evaluated in PARAMETER context from the same
                                // starting scope, and the scope is reset after each one.
                                for (int i = 0; i < paramNodes.length; i++) {
                                    enterFunctionVisitorContext(FunctionVisitorContext.PARAMETER);
                                    paramSchemas[i] = visitELNode(inputSchemaContext,
                                            paramNodes[i], SeverityLevel.ERROR);
                                    exitFunctionVisitorContext(FunctionVisitorContext.PARAMETER);
                                    inputSchemaContext = currentInputSchemaCtx;
                                }
                                // The scope becomes the call's parameters. The cast just below
                                // relies on this scope's schema being a RecordMqlSchema.
                                inputSchemaContext = inputSchemaContext
                                        .enterParameterizedWithCallContext(name, paramSchemas);
                                paramWithCallNode.setParametersSchema(
                                        (RecordMqlSchema) inputSchemaContext.getMqlSchema());
                                String paramSchemaId = getInterpreterContext()
                                        .getParameterizedWithMqlSchemaId(name);
                                MqlSchema registeredMqlSchema = getInterpreterContext()
                                        .getMqlSchemaRegistry().get(paramSchemaId);
                                // Four cases, decided by whether the call's output schema is
                                // already registered and by cannotCheckAgainstSchema. Unregistered
                                // and not checkable: build the schema from the body and register
                                // it. Unregistered and checkable: register a copy of current and
                                // check the body against it. Registered and not checkable: check
                                // with a nested checker against the registered schema. Registered
                                // and checkable: check the body against current here.
                                if (registeredMqlSchema == null) {
                                    if (cannotCheckAgainstSchema(paramWithCallNode)) {
                                        // Register output schema corresponding to paramSchemas
                                        InputSchemaContext localInputSchemaCtx = inputSchemaContext;
                                        MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(
                                                getInterpreterContext(), inputSchemaContext);
                                        paramWithCallNode.getFunction().accept(builder);
                                        inputSchemaContext = localInputSchemaCtx;
                                        // The body's output schema, as set by the builder just
                                        // above.
                                        AbstractMqlSchema functionMqlSchema =
                                                (AbstractMqlSchema) paramWithCallNode.getFunction()
                                                        .getOutputMqlSchema();
                                        if (functionMqlSchema.hasId()
                                                && functionMqlSchema.hasName()) {
                                            String registeredId = getInterpreterContext()
                                                    .getParameterizedWithMqlSchemaId(
                                                            functionMqlSchema.getName());
                                            // When the built schema carries the id registered for
                                            // its own name, a copy with a cleared id is used, and
                                            // set back on the function, in place of the schema
                                            // registered under that other name.
                                            if (functionMqlSchema.getId().equals(registeredId)) {
                                                functionMqlSchema = (AbstractMqlSchema) //
                                                functionMqlSchema.copy();
                                                functionMqlSchema.setId(null);
                                                paramWithCallNode.getFunction()
                                                        .setOutputMqlSchema(functionMqlSchema);
                                            }
                                        }
                                        // Registered under the lowercase call name.
                                        functionMqlSchema.setName(name.toLowerCase());
                                        getInterpreterContext().getMqlSchemaRegistry()
                                                .register(paramSchemaId, functionMqlSchema);
                                    } else {
                                        AbstractMqlSchema functionMqlSchema =
                                                (AbstractMqlSchema) currentMqlSchema;
                                        functionMqlSchema = (AbstractMqlSchema) //
                                        functionMqlSchema.copy();
                                        functionMqlSchema.setId(null);
                                        functionMqlSchema.setName(name.toLowerCase());
                                        getInterpreterContext().getMqlSchemaRegistry()
                                                .register(paramSchemaId, functionMqlSchema);
                                        // Inside the anonymous visitor, plain this would be that
                                        // visitor, so the outer checker is named explicitly.
                                        paramWithCallNode.getFunction()
                                                .accept(MqlFunctionSchemaChecker.this);
                                    }
                                } else {
                                    if (cannotCheckAgainstSchema(paramWithCallNode)) {
                                        MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(
                                                getInterpreterContext(), inputSchemaContext,
                                                registeredMqlSchema);
                                        // Sharing the stack lets the nested checker see the names
                                        // already pushed, so recursion through it is still
                                        // detected.
                                        checker.setVisitedParamExprNames(visitedParamExprNames);
                                        checker.checkSchema(paramWithCallNode.getFunction());
                                    } else {
                                        paramWithCallNode.getFunction()
                                                .accept(MqlFunctionSchemaChecker.this);
                                    }
                                }
                                // The scope is put back for the rest of the expression.
                                inputSchemaContext = currentInputSchemaCtx;
                            }
                        } finally {
                            // pop ignores the name passed in; it relies on strict
                            // last-in-first-out pairing with enterParamExprCall.
                            exitParamExprCall(name);
                        }
                    }
                }
                // Hands back to the default traversal, so children of the external node are still
                // walked.
                return super.visitExternal(externalNode);
            }
        };
        node.accept(subQueryVisitor);
    }

    /**
     * With a visitor context set and outside FROM, UNNEST, JOIN and EXPRESSION (for example
     * WHERE), this returns true. In those four, or with no context, the answer is whether the call
     * sits inside a condition.
     */
    protected boolean cannotCheckAgainstSchema(MqlParameterizedWithCallNode paramWithCallNode) {
        FunctionVisitorContext context = getCurrentFunctionVisitorContext();
        if (context != null) {
            switch (context) {
            case FROM:
            case UNNEST:
            case JOIN:
            case EXPRESSION:
                break;
            default:
                return true;
            }
        }
        return MqlModelUtils.isInsideCondition(paramWithCallNode);
    }

    @Override
    public Boolean visitWhere(WhereFunction whereFunction) {
        // The filter expression is evaluated in WHERE context. The stream's output schema is
        // unchanged.
        enterFunctionVisitorContext(FunctionVisitorContext.WHERE);
        visitELNode(inputSchemaContext, whereFunction.getWhereExprNode(), SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.WHERE);
        return visitStandardStreamFunction(whereFunction);
    }

    @Override
    public Boolean visitJoin(AbstractJoinFunction joinFunction) {
        // Only an expression source is evaluated; a path source is resolved by enterJoinContext
        // alone.
        if (joinFunction.hasExpressionSourceNode()) {
            enterFunctionVisitorContext(FunctionVisitorContext.JOIN);
            visitELNode(inputSchemaContext, joinFunction.getSourceNode(), SeverityLevel.FATAL);
            exitFunctionVisitorContext(FunctionVisitorContext.JOIN);
        }
        try {
            // The scope is extended with the joined source under its alias, so the join condition
            // below is evaluated in the joined scope.
            inputSchemaContext = inputSchemaContext.enterJoinContext(joinFunction.getSourceNode(),
                    joinFunction.getSourcePath(), joinFunction.getAlias());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(),
                    joinFunction.getSourcePathRange());
        }
        enterFunctionVisitorContext(FunctionVisitorContext.JOIN_CONDITION);
        visitELNode(inputSchemaContext, joinFunction.getJoinConditionExpr(), SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.JOIN_CONDITION);
        return visitStandardStreamFunction(joinFunction);
    }

    @Override
    public Boolean visitOrderBy(OrderByFunction orderByFunction) {
        // Order-by, limit and offset follow the same steps: evaluate their expression in their own
        // context, then pass the stream through.
        enterFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
        visitELNode(inputSchemaContext, orderByFunction.getOrderByExpr(), SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.ORDER_BY);
        return visitStandardStreamFunction(orderByFunction);
    }

    @Override
    public Boolean visitLimit(LimitFunction limitFunction) {
        enterFunctionVisitorContext(FunctionVisitorContext.LIMIT);
        visitELNode(inputSchemaContext, limitFunction.getLimitExprNode(), SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.LIMIT);
        return visitStandardStreamFunction(limitFunction);
    }

    @Override
    public Boolean visitOffset(OffsetFunction offsetFunction) {
        enterFunctionVisitorContext(FunctionVisitorContext.OFFSET);
        visitELNode(inputSchemaContext, offsetFunction.getOffsetExprNode(), SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.OFFSET);
        return visitStandardStreamFunction(offsetFunction);
    }

    /**
     * When current is array<T>, the collect's output is the array, and the child is checked
     * against T, since each collected value becomes one item. Example: with array<R>, the child
     * must produce R. With any other schema, the child is checked against current as it is.
     */
    protected Boolean visitCollect(AbstractCollectFunction collectFunction) {
        SchemaType type = currentMqlSchema.getSchemaType();
        if (type == SchemaType.ARRAY) {
            ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
            collectFunction.setOutputMqlSchema(currentMqlSchema);
            MqlSchema arrayItemType = arrayMqlSchema.getItemSchema();
            updateCurrent(arrayItemType);
            try {
                visitSingleChild(collectFunction);
            } finally {
                restoreCurrent();
            }
            return true;
        }
        collectFunction.setOutputMqlSchema(currentMqlSchema);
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
        // Under a group-by, visitCollect has already descended to the item schema, so passing
        // through keeps the aggregation from descending one level further.
        if (fullAggFunction.getParent() instanceof GroupByCollectFunction) {
            return visitStandardStreamFunction(fullAggFunction);
        }
        return visitCollect(fullAggFunction);
    }

    @Override
    public Boolean visitGroupBy(GroupByCollectFunction groupByFunc) {
        groupByFunc.getGroupByExprs().stream().forEach(new Consumer<ELNode>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void accept(ELNode node) {
                enterFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
                visitELNode(inputSchemaContext, node, SeverityLevel.FATAL);
                exitFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
            }
        });
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(groupByFunc.getGroupByKeys(),
                    null);
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage());
        }
        visitELNodesInGroupByContext(inputSchemaContext, groupByFunc);
        return visitCollect(groupByFunc);
    }

    @Override
    public Boolean visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunc) {
        groupByGroupAsFunc.getGroupByExprs().stream().forEach(new Consumer<ELNode>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void accept(ELNode node) {
                enterFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
                visitELNode(inputSchemaContext, node, SeverityLevel.FATAL);
                exitFunctionVisitorContext(FunctionVisitorContext.GROUP_BY_KEY);
            }
        });
        try {
            inputSchemaContext = inputSchemaContext.enterGroupByContext(
                    groupByGroupAsFunc.getGroupByKeys(), groupByGroupAsFunc.getGroupAs());
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(e.getMessage());
        }
        visitELNodesInGroupByContext(inputSchemaContext, groupByGroupAsFunc);
        return visitCollect(groupByGroupAsFunc);
    }

    @Override
    public Boolean visitArray(ArrayFunction arrayFunction) {
        // NONE is a plain array literal. Both union-all merge types go through the union logic,
        // and any other merge type is an error.
        switch (arrayFunction.getMergeType()) {
        case NONE:
            return visitStandardArrayFunction(arrayFunction);
        case UNION_ALL:
        case UNION_ALL_ENTRY:
            return visitAbstractUnionAll(arrayFunction);
        default:
            throw new MqlSchemaException(Messages.getMessage(
                    "ArrayFunction.unsupportedMergeType", arrayFunction.getMergeType()));
        }
    }

    /**
     * With an array schema, each child item is checked against the item schema; when that item
     * schema is a choice, each item picks its own alternative. With a choice schema, the whole
     * array function is tried against each alternative. Any other type is an error.
     */
    protected Boolean visitStandardArrayFunction(ArrayFunction arrayFunction) {
        SchemaType type = currentMqlSchema.getSchemaType();
        if (type == SchemaType.ARRAY) {
            ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
            arrayFunction.setOutputMqlSchema(arrayMqlSchema);
            MqlSchema arrayItemSchema = arrayMqlSchema.getItemSchema();
            if (arrayItemSchema.getSchemaType() == SchemaType.CHOICE) {
                visitStandardArrayItemsWithChoice(arrayFunction, (ChoiceMqlSchema) arrayItemSchema);
            } else {
                visitStandardArrayItems(arrayFunction, arrayItemSchema);
            }
            return true;
        }
        if (type == SchemaType.CHOICE) {
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
            visitFunctionWithChoice(arrayFunction, choiceMqlSchema);
            return true;
        }
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.productionError", SchemaType.ARRAY, type));
    }

    protected void visitStandardArrayItems(ArrayFunction arrayFunction, MqlSchema itemSchema) {
        for (int i = 0; i < arrayFunction.getChildrenSize(); i++) {
            AbstractMqlFunction itemFunc = arrayFunction.getChild(i);
            // A fresh frame for each item, popped in finally, so each child starts from the item
            // schema.
            updateCurrent(itemSchema);
            try {
                itemFunc.accept(this);
            } finally {
                restoreCurrent();
            }
        }
    }

    /**
     * Items are matched one by one, so two items may satisfy different alternatives of the same
     * choice.
     */
    protected void visitStandardArrayItemsWithChoice(ArrayFunction arrayFunction,
            ChoiceMqlSchema choiceItemSchema) {
        for (int i = 0; i < arrayFunction.getChildrenSize(); i++) {
            AbstractMqlFunction itemFunc = arrayFunction.getChild(i);
            visitFunctionWithChoice(itemFunc, choiceItemSchema);
        }
    }

    @Override
    public Boolean visitUnionAll(UnionAllFunction unionAllFunction) {
        return visitAbstractUnionAll(unionAllFunction);
    }

    /**
     * Each child of a union contributes to one array. With an array schema, the children are
     * checked through the item-type helpers. With a choice schema, the whole union is tried
     * against each alternative.
     */
    protected Boolean visitAbstractUnionAll(AbstractMqlFunction unionAllFunction) {
        SchemaType type = currentMqlSchema.getSchemaType();
        if (type == SchemaType.ARRAY) {
            ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) currentMqlSchema;
            unionAllFunction.setOutputMqlSchema(arrayMqlSchema);
            MqlSchema arrayItemType = arrayMqlSchema.getItemSchema();
            if (arrayItemType.getSchemaType() == SchemaType.CHOICE) {
                visitUnionAllWithChoice(unionAllFunction, (ChoiceMqlSchema) arrayItemType, true);
            } else {
                visitAbstractUnionAll(unionAllFunction, arrayItemType, true);
            }
            return true;
        }
        if (type == SchemaType.CHOICE) {
            ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) currentMqlSchema;
            visitFunctionWithChoice(unionAllFunction, choiceMqlSchema);
            return true;
        }
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.productionError", SchemaType.ARRAY, type));
    }

    /**
     * At root level, child i is logged as output element "#i". Conditional children are opened up
     * recursively with root set to false, so their branches add no element names. Records are
     * checked against the item type. Expressions, and from steps when the item type is itself an
     * array, are first tried against current and fall back to the item type. Any other child is
     * checked against current.
     */
    protected void visitAbstractUnionAll(AbstractMqlFunction func, MqlSchema arrayItemType,
            boolean root) {
        for (int i = 0; i < func.getChildrenSize(); i++) {
            if (root && func.hasMainFunctionParent()) {
                getInterpreterContext().enterOutputElement("#" + i);
            }
            try {
                AbstractMqlFunction childFunc = func.getChild(i);
                if (childFunc instanceof ConditionalFunction) {
                    visitAbstractUnionAll(childFunc, arrayItemType, false);
                } else {
                    InputSchemaContext currentInputSchemaContext = inputSchemaContext;
                    boolean currentUpdated = false;
                    // Example: with array<string> as current, an expression matching array<string>
                    // passes on the first try. One matching only string fails that try and is
                    // rechecked against string.
                    if (childFunc instanceof ExpressionEvalFunction
                            || ((childFunc instanceof FromFunction
                                    || childFunc instanceof FromRecursiveFunction
                                    || childFunc instanceof MultiFromFunction)
                                    && arrayItemType
                                            .getSchemaType() == SchemaType.ARRAY)) {
                        // Try the child against the current schema first, fall back to the
                        // item schema when it does not match
                        enterCompatibilityCheckContext(true);
                        try {
                            childFunc.accept(this);
                            // continue still runs both finally blocks, so the search context, the
                            // input scope and the output element are all closed.
                            continue;
                        } catch (MqlSchemaException e) {
                            // The fallback frame is pushed here and popped after the second visit,
                            // which the currentUpdated flag tracks.
                            updateCurrent(arrayItemType);
                            currentUpdated = true;
                        } finally {
                            exitCompatibilityCheckContext();
                            inputSchemaContext = currentInputSchemaContext;
                        }
                    }
                    // A record child is always one item, so it is checked against the item type
                    // directly.
                    if (childFunc instanceof RecordFunction) {
                        updateCurrent(arrayItemType);
                        currentUpdated = true;
                    }
                    try {
                        childFunc.accept(this);
                    } finally {
                        if (currentUpdated) {
                            restoreCurrent();
                        }
                        inputSchemaContext = currentInputSchemaContext;
                    }
                }
            } finally {
                if (root && func.hasMainFunctionParent()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
    }

    protected void visitUnionAllWithChoice(AbstractMqlFunction unionAllFunction,
            ChoiceMqlSchema choiceItemType, boolean root) {
        // Delegates as root, which enables the "#i" output element names.
        visitAbstractUnionAllWithChoice(unionAllFunction, choiceItemType, true);
    }

    /**
     * Dispatches each child against a choice item type. Conditional, with and set-single wrappers
     * are opened up recursively. Nested unions get an array-of-choice output. Records try each
     * alternative, and from steps try alternatives wrapped as arrays. Array literals are checked
     * against current, which this dispatch never changes. Any other child is treated as an
     * expression evaluation.
     */
    protected void visitAbstractUnionAllWithChoice(AbstractMqlFunction func,
            ChoiceMqlSchema choiceItemType, boolean root) {
        for (int i = 0; i < func.getChildrenSize(); i++) {
            if (root && func.hasMainFunctionParent()) {
                getInterpreterContext().enterOutputElement("#" + i);
            }
            try {
                AbstractMqlFunction childFunc = func.getChild(i);
                if (childFunc instanceof ConditionalFunction
                        || childFunc instanceof WithFunction
                        || childFunc instanceof SetSingleFunction) {
                    visitAbstractUnionAllWithChoice(childFunc, choiceItemType, false);
                } else if (childFunc instanceof AbstractUnionAllFunction) {
                    visitSubUnionAllWithChoice((AbstractUnionAllFunction) childFunc,
                            choiceItemType);
                } else if (childFunc instanceof RecordFunction) {
                    visitFunctionWithChoice(childFunc, choiceItemType);
                } else if (childFunc instanceof FromFunction
                        || childFunc instanceof FromRecursiveFunction
                        || childFunc instanceof MultiFromFunction) {
                    visitFromFunctionWithChoice((AbstractIterFunction) childFunc, choiceItemType,
                            true);
                } else if (childFunc instanceof ArrayFunction) {
                    visitStandardArrayFunction((ArrayFunction) childFunc);
                } else {
                    visitExprFunctionWithChoice((ExpressionEvalFunction) childFunc, choiceItemType);
                }
            } finally {
                if (root && func.hasMainFunctionParent()) {
                    getInterpreterContext().exitOutputElement();
                }
            }
        }
    }

    protected void visitSubUnionAllWithChoice(
            AbstractUnionAllFunction subUnionAllFunc, ChoiceMqlSchema choiceItemType) {
        // The nested union produces an array of the same choice, and its children are matched with
        // root set to false.
        MqlSchema subUnionAllSchema = wrapAsArray(choiceItemType);
        subUnionAllFunc.setOutputMqlSchema(subUnionAllSchema);
        visitAbstractUnionAllWithChoice(subUnionAllFunc, choiceItemType, false);
    }

    protected void visitFromFunctionWithChoice(AbstractIterFunction fromFunc,
            ChoiceMqlSchema choiceMqlSchema, boolean fromUnion) {
        // Inside a union, a from step yields a whole sequence, so every alternative is wrapped as
        // an array unless isPureAggregationContext holds. Example: [R, S] is tried as array<R>,
        // then array<S>.
        boolean wrap = fromUnion && !isPureAggregationContext(fromFunc);
        List<MqlSchema> choiceTypes = choiceMqlSchema.getChoiceTypes();
        if (wrap) {
            List<MqlSchema> wrappedChoiceTypes = new ArrayList<>();
            for (MqlSchema choiceType : choiceTypes) {
                wrappedChoiceTypes.add(wrapAsArray(choiceType));
            }
            choiceTypes = wrappedChoiceTypes;
        }
        visitFunctionWithSchemaList(fromFunc, choiceTypes);
    }

    /**
     * For an array expression schema, its item schema is compared. The first alternative, in
     * declared order, that areCompatible accepts is chosen and wrapped back as an array when
     * needed. The expression is then visited against it. No match is logged, not thrown. A null
     * schema does nothing.
     */
    protected void visitExprFunctionWithChoice(ExpressionEvalFunction exprFunc,
            ChoiceMqlSchema choiceItemType) {
        MqlSchema exprSchema = evaluateSchema(inputSchemaContext, exprFunc.getExprNode(),
                SeverityLevel.ERROR);
        if (exprSchema != null) {
            boolean array = (exprSchema.getSchemaType() == SchemaType.ARRAY);
            if (array) {
                exprSchema = exprSchema.getItemSchema();
            }
            MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility();
            MqlSchema theSchema = null;
            for (MqlSchema altSchema : choiceItemType.getChoiceTypes()) {
                if (schemaCompat.areCompatible(altSchema, exprSchema)) {
                    theSchema = altSchema;
                    break;
                }
            }
            if (theSchema != null) {
                if (array) {
                    theSchema = wrapAsArray(theSchema);
                }
                updateCurrent(theSchema);
                try {
                    exprFunc.accept(this);
                } finally {
                    restoreCurrent();
                }
                return;
            }
            MqlSchemaException e = new MqlSchemaException(
                    Messages.getMessage("MqlSchema.invalidAlternativeInChoice"));
            getInterpreterContext().logException(e);
        }
    }

    @Override
    public Boolean visitWith(WithFunction withFunction) {
        // Resolve the variable's schema from its definition, then check the body
        getInterpreterContext().getVariableSchema(withFunction.getVariable(),
                withFunction.getFirstChild(), inputSchemaContext);
        return withFunction.getLastChild().accept(this);
    }

    @Override
    public Boolean visitIso(IsoFunction isoFunction) {
        return true;
    }

    /**
     * A new array schema on every call.
     */
    protected MqlSchema wrapAsArray(MqlSchema schema) {
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        arraySchema.setItemSchema(schema);
        return arraySchema;
    }

    /**
     * Pass-through: the single child must produce the same schema as this function.
     */
    protected Boolean visitStandardStreamFunction(AbstractMqlFunction function) {
        function.setOutputMqlSchema(currentMqlSchema);
        return function.getSingleChild().accept(this);
    }

    /**
     * Pushes the current schema in a frame, then makes the unref result of the given schema
     * current.
     */
    protected void updateCurrent(MqlSchema schema) {
        mqlSchemaStack.push(new InternalMqlSchema(currentMqlSchema));
        currentMqlSchema = unref(schema);
    }

    /**
     * Only a record can be descended into by field, so current must be a RECORD. The frame also
     * records the field.
     */
    protected void updateCurrent(MqlSchemaField field) {
        if (currentMqlSchema.getSchemaType() != SchemaType.RECORD) {
            throw new MqlSchemaException(
                    Messages.getMessage("MqlSchema.notOfType", SchemaType.RECORD));
        }
        mqlSchemaStack.push(new InternalMqlSchema(currentMqlSchema, field));
        currentMqlSchema = unref(field.getSchema());
    }

    protected void restoreCurrent() {
        // An empty stack means restoreCurrent was called more times than updateCurrent.
        if (mqlSchemaStack.isEmpty()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidSchema"));
        }
        InternalMqlSchema internalMqlSchema = mqlSchemaStack.pop();
        currentMqlSchema = unref(internalMqlSchema.getSchema());
    }

    protected MqlSchema unref(MqlSchema mqlSchema) {
        return MqlSchemaUtils.unref(mqlSchema);
    }

    protected void setVisitedParamExprNames(Stack<String> visited) {
        this.visitedParamExprNames = visited;
    }

    /**
     * Each stacked name and the candidate are both lowercased before comparing.
     */
    protected boolean isRecursiveCall(String paramExprName) {
        return (visitedParamExprNames.stream()
                .anyMatch(n -> n.toLowerCase().equals(paramExprName.toLowerCase())));
    }

    protected void enterParamExprCall(String paramExprName) {
        visitedParamExprNames.push(paramExprName);
    }

    protected void exitParamExprCall(String paramExprName) {
        visitedParamExprNames.pop();
    }

}
