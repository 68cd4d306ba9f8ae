/*
 * Base class for one node in a chain or tree of MQL functions. Each node holds its parent and
 * child links, the interpreter context, a datum builder, an optional output schema and its
 * annotation nodes. Subclasses print themselves through print, which chains into the child nodes,
 * and copy themselves through doCopy, which finalizeCopy then completes recursively for the whole
 * subtree. The nested AnnotationEvaluator keeps, for each registered annotation node, a handler
 * and a cache of evaluated parameter values. Constant values persist across datums while the rest
 * are dropped on each setup, so the order is register, then setup per datum, then
 * evaluateParameters.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.expr.ConstantExprVisitor;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterCanceledException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlStreamDatumImpl;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;
import org.talend.maplang.mql.parser.model.DefaultExternalNodePrinter;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

public abstract class AbstractMqlFunction {
    /**
     * Null for a root node. hasMainFunctionParent walks these links upward.
     */
    private AbstractMqlFunction parentFunction;

    /**
     * Stays null until the first addChild, and every reader treats null as having no children.
     */
    private List<AbstractMqlFunction> childrenFunctions;

    /**
     * Used for datum creation, expression evaluation and cancel checks, so setContext must run
     * before any of those.
     */
    private MqlInterpreterContext context;

    private MqlDatumBuilder mqlDatumBuilder;

    /**
     * May be null. The value-based getters below fall back to a schema inferred from the value
     * when it is null or unknown.
     */
    private MqlSchema outputMqlSchema;

    /**
     * Created lazily by addAnnotationNode, so it stays null until an annotation is added.
     */
    private List<MqlAnnotationNode> annotationNodes;

    protected AbstractMqlFunction() {
    }

    void setContext(MqlInterpreterContext context) {
        this.context = context;
    }

    void setOutputDatumBuilder(MqlDatumBuilder outputDatumBuilder) {
        this.mqlDatumBuilder = outputDatumBuilder;
    }

    protected MqlInterpreterContext getContext() {
        return context;
    }

    protected MqlDatumBuilder getMqlDatumBuilder() {
        return mqlDatumBuilder;
    }

    void setOutputMqlSchema(MqlSchema mqlSchema) {
        this.outputMqlSchema = mqlSchema;
    }

    public boolean hasOutputMqlSchema() {
        return outputMqlSchema != null;
    }

    public MqlSchema getOutputMqlSchema() {
        return outputMqlSchema;
    }

    /**
     * When unref is true, references are resolved through MqlSchemaUtils.unref, and expand is
     * passed through unchanged.
     */
    public MqlSchema getOutputMqlSchema(boolean unref, boolean expand) {
        return unref ? unref(this.outputMqlSchema, expand) : this.outputMqlSchema;
    }

    /**
     * The declared schema wins unless it is null or unknown. Otherwise the schema comes from the
     * value itself, and a missing value yields the unknown schema. For example, with no declared
     * schema and a string value, the context infers a schema for that string.
     */
    public MqlSchema getOutputMqlSchema(Object value) {
        if (outputMqlSchema != null && !MqlSchemaUtils.isUnknown(outputMqlSchema)) {
            return outputMqlSchema;
        }
        return MissingDatum.isMissingValue(value) ? MqlSchemaConstants.getUnknownSchema()
                : context.getMqlSchemaForValue(value);
    }

    /**
     * Same fallback as above, but unref runs first, so a reference that resolves to an unknown
     * schema also falls back to the value.
     */
    public MqlSchema getOutputMqlSchema(Object value, boolean unref, boolean expand) {
        MqlSchema outputSchema = unref ? unref(this.outputMqlSchema, expand) : this.outputMqlSchema;
        if (outputSchema != null && !MqlSchemaUtils.isUnknown(outputSchema)) {
            return outputSchema;
        }
        return MissingDatum.isMissingValue(value) ? MqlSchemaConstants.getUnknownSchema()
                : context.getMqlSchemaForValue(value);
    }

    /**
     * Returns null for an unknown schema and throws MqlDatumException for any non-record kind. The
     * check runs on the unref'd schema, so a reference to a record is accepted.
     */
    protected RecordMqlSchema getOutputRecordMqlSchema() {
        MqlSchema outputSchema = unref(outputMqlSchema);
        if (MqlSchemaUtils.isRecord(outputSchema)) {
            return (RecordMqlSchema) outputSchema;
        } else if (MqlSchemaUtils.isUnknown(outputSchema)) {
            return null;
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));
        }
    }

    /**
     * Mirrors getOutputRecordMqlSchema, but tests the kind with instanceof ArrayMqlSchema.
     */
    protected ArrayMqlSchema getOutputArrayMqlSchema() {
        MqlSchema outputSchema = unref(outputMqlSchema);
        if (outputSchema instanceof ArrayMqlSchema) {
            return (ArrayMqlSchema) outputSchema;
        } else if (MqlSchemaUtils.isUnknown(outputSchema)) {
            return null;
        } else {
            throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ARRAY));
        }
    }

    boolean hasParent() {
        return parentFunction != null;
    }

    void setParent(AbstractMqlFunction parent) {
        parentFunction = parent;
    }

    AbstractMqlFunction getParent() {
        return parentFunction;
    }

    public boolean hasChildren() {
        return childrenFunctions != null && !childrenFunctions.isEmpty();
    }

    boolean hasSingleChild() {
        return getChildrenSize() == 1;
    }

    public int getChildrenSize() {
        return childrenFunctions != null ? childrenFunctions.size() : 0;
    }

    /**
     * Creates the list on the first add. The same child can be added twice.
     */
    void addChild(AbstractMqlFunction child) {
        if (childrenFunctions == null) {
            childrenFunctions = new ArrayList<>();
        }
        childrenFunctions.add(child);
    }

    /**
     * Requires that addChild has run at least once, since the list is not null-checked.
     * ArrayList.remove drops only the first equal element.
     */
    void removeChild(AbstractMqlFunction child) {
        childrenFunctions.remove(child);
    }

    /**
     * Returns null only when no child was ever added. An out-of-range index on an existing list
     * throws IndexOutOfBoundsException from ArrayList.
     */
    public AbstractMqlFunction getChild(int index) {
        return childrenFunctions != null ? childrenFunctions.get(index) : null;
    }

    /**
     * Succeeds only with exactly one child. Zero or two or more children raise
     * MqlFunctionException.
     */
    AbstractMqlFunction getSingleChild() {
        if (childrenFunctions != null && childrenFunctions.size() == 1) {
            return childrenFunctions.get(0);
        }
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidChildrenSize"));
    }

    /**
     * Throws MqlFunctionException when there are no children, instead of returning null as
     * getChild does.
     */
    AbstractMqlFunction getFirstChild() {
        if (childrenFunctions != null && !childrenFunctions.isEmpty()) {
            return childrenFunctions.get(0);
        }
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingChildFunction"));
    }

    /**
     * The last element is at size - 1; for example, three children give index 2.
     */
    AbstractMqlFunction getLastChild() {
        if (childrenFunctions != null && !childrenFunctions.isEmpty()) {
            return childrenFunctions.get(childrenFunctions.size() - 1);
        }
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingChildFunction"));
    }

    protected MqlSingleFunction getChildAsSingleFunction(int index) {
        return asSingleFunction(getChild(index));
    }

    protected MqlSingleFunction getChildAsSingleFunction() {
        return asSingleFunction(getSingleChild());
    }

    /**
     * The error message names both the actual child class and the expected MqlSingleFunction type.
     */
    protected MqlSingleFunction asSingleFunction(AbstractMqlFunction child) {
        if (child instanceof MqlSingleFunction) {
            return (MqlSingleFunction) child;
        }
        throw new MqlFunctionException(
                Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlSingleFunction.class));
    }

    protected MqlStreamFunction getChildAsStreamFunction(int index) {
        return asStreamFunction(getChild(index));
    }

    protected MqlStreamFunction getChildAsStreamFunction() {
        return asStreamFunction(getSingleChild());
    }

    /**
     * Same check as asSingleFunction, against MqlStreamFunction.
     */
    protected MqlStreamFunction asStreamFunction(AbstractMqlFunction child) {
        if (child instanceof MqlStreamFunction) {
            return (MqlStreamFunction) child;
        }
        throw new MqlFunctionException(
                Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlStreamFunction.class));
    }

    public abstract <T> T accept(MqlFunctionsVisitor<T> visitor);

    /**
     * Wraps the stream together with the datum it came from in an MqlStreamDatumImpl.
     */
    protected MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> inputStream, MqlDatum input) {
        return new MqlStreamDatumImpl(input, inputStream);
    }

    /**
     * The three as* helpers cast a datum or throw MqlDatumException naming the required type.
     */
    protected JoinDatum asJoinDatum(MqlDatum datum) {
        if (datum instanceof JoinDatum) {
            return (JoinDatum) datum;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", JoinDatum.class));
    }

    protected StoreDatum asStoreDatum(MqlDatum datum) {
        if (datum instanceof StoreDatum) {
            return (StoreDatum) datum;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", StoreDatum.class));
    }

    protected ArrayOfDatumProvider asArrayProvider(MqlDatum datum) {
        if (datum instanceof ArrayOfDatumProvider) {
            return (ArrayOfDatumProvider) datum;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", ArrayOfDatumProvider.class));
    }

    /**
     * Missing values become a MissingDatum without going through a builder. Every other value goes
     * through the builder from the context's datum config, not through the mqlDatumBuilder field.
     */
    protected MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema) {
        if (MissingDatum.isMissingValue(value)) {
            return new MissingDatum();
        }
        return context.getDatumConfig().getMqlDatumBuilder().newSingleDatum(value, mqlSchema, context);
    }

    /**
     * Builds an explicit null value with NULL_SCHEMA, unlike missingDatum, which marks an absent
     * value.
     */
    protected MqlDatum nullDatum() {
        return context.getDatumConfig().getMqlDatumBuilder().newSingleDatum(null, MqlSchemaConstants.NULL_SCHEMA,
                context);
    }

    protected MqlDatum missingDatum() {
        return new MissingDatum();
    }

    protected boolean isMissingDatum(MqlDatum datum) {
        return (datum instanceof MissingDatum);
    }

    /**
     * Wraps a raw value with the context's factory and datum adapter, so compareTo in compare
     * follows expression-language ordering.
     */
    protected ExprValue newExprValue(Object value) {
        return getContext()
                .getMqlExprValueFactory()
                .create(value, getContext().getDatumConfig().getDatumAdapter());
    }

    protected boolean isCanceled() {
        return context.getProgressMonitor() != null && context.getProgressMonitor().isCanceled();
    }

    /**
     * Evaluates the same expression on both datums and compares the results. When reversed, the
     * sign of compareTo is flipped: for values 3 and 5, compareTo is negative, and reversed makes
     * it positive, so 5 sorts first.
     */
    protected int compare(ELNode exprNode, MqlDatum datum1, MqlDatum datum2, boolean reversed) {
        Object value1 = evalExpr(exprNode, datum1);
        Object value2 = evalExpr(exprNode, datum2);
        if (value1 == null || value2 == null) {
            // A null on either side is treated as equal
            return 0;
        }

        ExprValue exprValue1 = newExprValue(value1);
        ExprValue exprValue2 = newExprValue(value2);
        int result = exprValue1.compareTo(exprValue2);
        return reversed ? -1 * result : result;
    }

    /**
     * A null result is only logged as a MqlFunctionException carrying the expression's range. It
     * is still returned, and compare then treats it as equal.
     */
    protected Object evalExpr(ELNode exprNode, MqlDatum datum) {
        Object value = getContext().evalExpr(exprNode, new ExprEvalContext(datum));
        if (value == null) {
            String msg = Messages.getMessage("MqlFunction.nullValueNotComparable");
            MqlFunctionException ex = new MqlFunctionException(msg, getContext().getDslContent(), exprNode.getRange());
            getContext().logException(ex);
        }
        return value;
    }

    /**
     * isCanceled is false when the context has no progress monitor, so in that case this never
     * throws.
     */
    protected void checkCanceled() {
        if (isCanceled()) {
            throw new MqlInterpreterCanceledException();
        }
    }

    protected boolean hasMainFunctionParent() {
        return hasMainFunctionParent(this);
    }

    /**
     * Recurses upward and stops at the nearest MainFunction ancestor, whose subquery flag decides
     * the answer. For example, in the chain this, then a filter, then a subquery MainFunction,
     * then a top MainFunction, the result is false because the top one is never reached.
     */
    private boolean hasMainFunctionParent(AbstractMqlFunction function) {
        AbstractMqlFunction parent = function.getParent();
        if (parent == null)
            return false;

        if (parent instanceof MainFunction) {
            return !((MainFunction) parent).isSubQuery();
        }

        return hasMainFunctionParent(parent);
    }

    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }

    /**
     * Appends in call order, and the list is created on the first call.
     */
    void addAnnotationNode(MqlAnnotationNode annotationNode) {
        if (annotationNodes == null) {
            annotationNodes = new ArrayList<>();
        }
        annotationNodes.add(annotationNode);
    }

    public boolean hasAnnotationNodes() {
        return annotationNodes != null && !annotationNodes.isEmpty();
    }

    /**
     * Returns the live list, or null when no annotation was ever added.
     */
    public List<MqlAnnotationNode> getAnnotationNodes() {
        return annotationNodes;
    }

    /**
     * Output is built by the subclass's print, which usually recurses into the children, so the
     * whole chain below this node is included.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        print(buf);
        return buf.toString();
    }

    protected abstract void print(StringBuilder buf);

    protected void comma(StringBuilder buf) {
        buf.append(",");
    }

    /**
     * Writes name(args) and then lets next close the parenthesis and append the child. For
     * example, name limit with argument 10 and one child gives limit(10). followed by the child's
     * own print.
     */
    protected void print(String name, StringBuilder buf, Object... args) {
        func(name, buf);
        args(buf, args);
        next(buf);
    }

    protected void func(String name, StringBuilder buf) {
        buf.append(name);
        buf.append("(");
    }

    protected void close(StringBuilder buf) {
        buf.append(")");
    }

    protected void closeAnd(StringBuilder buf) {
        buf.append(").");
    }

    /**
     * Chains into the child only through getSingleChild, so a node with two or more children
     * throws here. Such nodes must use next(buf, index).
     */
    protected void next(StringBuilder buf) {
        buf.append(")");
        if (getChildrenSize() > 0) {
            buf.append(".");
            getSingleChild().print(buf);
        }
    }

    /**
     * Always writes the dot and prints the chosen child, so the index must exist.
     */
    protected void next(StringBuilder buf, int index) {
        buf.append(").");
        getChild(index).print(buf);
    }

    protected void keyword(String keyword, StringBuilder buf) {
        buf.append(".");
        buf.append(keyword);
        buf.append("(");
    }

    /**
     * Arguments are separated by commas with no spaces, for example a,b,c.
     */
    protected void args(StringBuilder buf, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                comma(buf);
            }
            arg(buf, args[i]);
        }
    }

    /**
     * Expression nodes are printed with a DefaultExternalNodePrinter. Anything else goes through
     * StringBuilder.append, which writes null as the text null.
     */
    protected void arg(StringBuilder buf, Object arg) {
        if (arg instanceof ELNode) {
            buf.append(((ELNode) arg).toString(new DefaultExternalNodePrinter(null)));
        } else {
            buf.append(arg);
        }
    }

    /**
     * Turns null into an empty string, so absent optional parts print nothing.
     */
    protected String optional(Object arg) {
        return arg == null ? "" : arg.toString();
    }

    /**
     * Uses the first non-null argument. For example, optional(null, 5) gives 5, and two nulls give
     * an empty string.
     */
    protected String optional(Object arg1, Object arg2) {
        return arg1 != null ? arg1.toString() : (arg2 != null ? arg2.toString() : "");
    }

    /**
     * Called on the original node with its fresh copy. It shares the context and builder, then
     * deep-copies each child through doCopy and that child's own finalizeCopy, so the entire
     * subtree is rebuilt. Parent links point to the new nodes. The output schema, the copy's own
     * parent and annotations are not set here.
     */
    protected void finalizeCopy(AbstractMqlFunction copy) {
        copy.setContext(context);
        copy.setOutputDatumBuilder(mqlDatumBuilder);

        if (childrenFunctions != null) {
            for (AbstractMqlFunction childFunc : childrenFunctions) {
                AbstractMqlFunction childCopy = childFunc.doCopy();
                childFunc.finalizeCopy(childCopy);
                copy.addChild(childCopy);
                childCopy.setParent(copy);
            }
        }
    }

    /**
     * Subclasses return a new instance of their own type with their own fields copied. Tree links
     * are left to finalizeCopy.
     */
    protected abstract AbstractMqlFunction doCopy();

    /**
     * Null-tolerant helpers, used for example when copying annotation parameter expressions.
     */
    protected ELNode copy(ELNode node) {
        return node != null ? node.copy() : null;
    }

    protected Range copy(Range range) {
        return range != null ? range.copy() : null;
    }

    /**
     * Iterates annotationNodes directly, so it is only valid after hasAnnotationNodes is true.
     * Each node is rebuilt with its name, type and parameters, and each parameter expression is
     * copied through copy(ELNode).
     */
    protected void copyAnnotations(AbstractMqlFunction copy) {
        for (MqlAnnotationNode annotationNode : annotationNodes) {
            MqlAnnotationNode copyAnnotationNode = new MqlAnnotationNode();
            copyAnnotationNode.setName(annotationNode.getName());
            copyAnnotationNode.setType(annotationNode.getType());
            if (annotationNode.hasParameters()) {
                for (MqlAnnotationParamNode paramNode : annotationNode.getParameters()) {
                    MqlAnnotationParamNode copyParamNode = new MqlAnnotationParamNode();
                    copyParamNode.setName(paramNode.getName());
                    copyParamNode.setELNode(copy(paramNode.getELNode()));
                    copyAnnotationNode.addParameter(copyParamNode);
                }
            }
            copy.addAnnotationNode(copyAnnotationNode);
        }
    }

    /**
     * Evaluates annotation parameters per datum for handlers of one class, caching the results per
     * annotation node.
     */
    protected static class AnnotationEvaluator<T extends AnnotationHandler> {

        private MqlInterpreterContext context;

        private MqlDatum datum;

        private Class<T> handlerClass;

        /**
         * Keyed by annotation node through HashMap, so lookups depend on MqlAnnotationNode's
         * equals and hashCode.
         */
        private Map<MqlAnnotationNode, HandlerAndValues> handlerAndValuesMap;

        /**
         * Built on first use in isConstant and then reused for every expression.
         */
        private ConstantExprVisitor constantExprVisitor;

        public AnnotationEvaluator(MqlInterpreterContext context, Class<T> handlerClass) {
            this.context = context;
            this.handlerClass = handlerClass;
            handlerAndValuesMap = new HashMap<>();
        }

        /**
         * Call before evaluating each datum. It switches the datum used by evalExpr and drops
         * non-constant cached values so they are recomputed, while constant values stay.
         */
        public void setup(MqlDatum datum) {
            this.datum = datum;
            for (Map.Entry<MqlAnnotationNode, HandlerAndValues> entry : handlerAndValuesMap.entrySet()) {
                entry.getValue().clear();
            }
        }

        /**
         * Idempotent: a node that is already registered keeps its handler and values. The handler
         * is looked up by annotation name and the requested class, and it may be null, which
         * needValidation tolerates.
         */
        public void register(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            if (handlerAndValues == null) {
                DsqlAnnotationDef dsqlAnnotationDef = context.getAnnotationDef(annotationNode.getName());
                T handler = dsqlAnnotationDef.getAnnotationHandler(handlerClass);
                handlerAndValues = new HandlerAndValues(handler);
                handlerAndValuesMap.put(annotationNode, handlerAndValues);
            }
        }

        /**
         * Returns null for a node that was never registered.
         */
        public T getAnnotationHandler(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            return handlerAndValues != null ? handlerAndValues.getHandler() : null;
        }

        /**
         * Under the ALL policy, every branch of a conditional expression is visited when deciding
         * constness.
         */
        protected boolean isConstant(ELNode exprNode) {
            if (constantExprVisitor == null) {
                constantExprVisitor = new ConstantExprVisitor(BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL);
            }
            return exprNode.accept(constantExprVisitor);
        }

        /**
         * Returns false for an unregistered node. The enabled parameter is evaluated first, and
         * only when it is absent or true are the other parameters filled in. Each parameter is
         * evaluated only if it has no cached value, so after setup only non-constant ones are
         * recomputed. For example, a constant enabled and a datum-dependent second parameter are
         * both evaluated on the first datum, and only the second is evaluated after the next
         * setup.
         */
        public boolean evaluateParameters(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            if (handlerAndValues != null) {
                boolean enabled = true;

                if (annotationNode.hasEnabledParameter()) {
                    if (!handlerAndValues.hasValue("enabled")) {
                        MqlAnnotationParamNode enabledParameter = annotationNode.getEnabledParameter();
                        ELNode enabledExpr = enabledParameter.getELNode();
                        boolean constant = isConstant(enabledExpr);
                        Object enabledValue = context.evalExpr(enabledExpr, new ExprEvalContext(datum));
                        handlerAndValues.registerParameterValue("enabled", enabledValue, constant);
                    }
                    // Reads the cached value, so a constant enabled is evaluated once for the
                    // evaluator's lifetime.
                    enabled = handlerAndValues.isEnabled();
                }

                if (enabled) {
                    List<MqlAnnotationParamNode> parameterNodes = annotationNode.getParameters();
                    // The enabled parameter was already handled above, so it is filtered out here.
                    parameterNodes.stream()
                            .filter(param -> !DsqlAnnotations.isEnabledParameter(param))
                            .forEach(new Consumer<MqlAnnotationParamNode>() {
                                @Override
                                public void accept(MqlAnnotationParamNode paramNode) {
                                    String paramName = paramNode.getName();
                                    if (!handlerAndValues.hasValue(paramName)) {
                                        ELNode paramExpr = paramNode.getELNode();
                                        boolean constant = isConstant(paramExpr);
                                        Object paramValue = context.evalExpr(paramExpr,
                                                new ExprEvalContext(datum));
                                        handlerAndValues.registerParameterValue(paramName, paramValue, constant);
                                    }
                                }
                            });
                }

                return enabled;
            }
            return false;
        }

        /**
         * Returns the live map keyed by lower-cased parameter name, or null when the node is not
         * registered.
         */
        public Map<String, AnnotationParamValue> getParameterValues(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            return handlerAndValues != null ? handlerAndValues.getValues() : null;
        }

        /**
         * Delegates the decision and the validation to the handler. Nothing happens for
         * unregistered nodes.
         */
        public void validateIfNeeded(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            if (handlerAndValues != null) {
                if (handlerAndValues.needValidation()) {
                    handlerAndValues.validate();
                }
            }
        }

        /**
         * False for unregistered nodes. For registered nodes, it is true unless a cached enabled
         * value says otherwise.
         */
        public boolean isEnabled(MqlAnnotationNode annotationNode) {
            HandlerAndValues handlerAndValues = handlerAndValuesMap.get(annotationNode);
            return handlerAndValues != null ? handlerAndValues.isEnabled() : false;
        }


        /**
         * An inner, non-static class, so needValidation, validate and isEnabled use the enclosing
         * evaluator's context.
         */
        private class HandlerAndValues {
            private T handler;

            private Map<String, AnnotationParamValue> values;

            public HandlerAndValues(T handler) {
                this.handler = handler;
                this.values = new HashMap<>();
            }

            public T getHandler() {
                return handler;
            }

            public Map<String, AnnotationParamValue> getValues() {
                return values;
            }

            /**
             * Keys are lower-cased, as registerParameterValue stores them.
             */
            public boolean hasValue(String name) {
                return values.get(name.toLowerCase()) != null;
            }

            /**
             * Removes through the iterator so entries can be dropped while walking the map.
             * Constant values survive, which is what lets evaluateParameters skip them.
             */
            public void clear() {
                Iterator<Map.Entry<String, AnnotationParamValue>> iter = values.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, AnnotationParamValue> entry = iter.next();
                    if (!entry.getValue().isConstant()) {
                        iter.remove();
                    }
                }
            }

            /**
             * A null handler never needs validation, so validate is only reached with a non-null
             * handler.
             */
            public boolean needValidation() {
                return handler != null ? handler.needToValidateParameters(context, values) : false;
            }

            public void validate() {
                handler.validateParameters(context, values);
            }

            /**
             * The key is lower-cased while AnnotationParamValue keeps the name as given.
             * Registering the same name again in any letter case replaces the earlier value.
             */
            public void registerParameterValue(String name, Object value, boolean constant) {
                AnnotationParamValue paramValue = new AnnotationParamValue(name, value, constant);
                values.put(name.toLowerCase(), paramValue);
            }

            /**
             * With no enabled value cached, the annotation counts as enabled. Otherwise the value
             * is converted through getValueAsBoolean with the context.
             */
            public boolean isEnabled() {
                AnnotationParamValue enabledValue = values.get("enabled");
                return enabledValue != null ? enabledValue.getValueAsBoolean(context) : true;
            }
        }
    }
}
