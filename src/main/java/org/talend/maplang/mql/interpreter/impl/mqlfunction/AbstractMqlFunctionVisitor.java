/*
 * Infers schemas for the EL expressions embedded in an MQL function tree and reports schema errors
 * through the interpreter context. It keeps three pieces of nested state, each entered and exited
 * in pairs around a sub-visit: a stack of compatibility-check contexts, a counter of conditional
 * visits, and a stack of syntactic positions such as VARIABLE, PREDICATE or HAVING. Every
 * expression goes first through the subclass hook visitELNodeForExternalNodes and then through
 * evaluateSchema. Helpers built on these handle variable schemas, group-by clauses and splitting a
 * recursive path at array boundaries.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.MqlSchemaExpressionEvaluator;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IterParam;

public abstract class AbstractMqlFunctionVisitor<T> implements MqlFunctionsVisitor<T> {
  protected static final String UNION_ITEM_PATH_PREFIX = "#";

  private MqlInterpreterContext interpreterContext;
  /**
   * Each entry stands for one nested compatibility check, and the top entry holds the
   * primitive-compatibility flag; peek on an empty stack throws EmptyStackException, so the flag
   * accessors need an entered context.
   */
  private Stack<CompatibilityCheckContext> compatibilityCheckContextStack = new Stack<>();
  
  protected enum FunctionVisitorContext {
    CONDITION,
    PARAMETER,
    EXPRESSION,
    VARIABLE,
    PREDICATE,
    FROM,
    UNNEST,
    WHERE,
    JOIN,
    JOIN_CONDITION,
    GROUP_BY_KEY,
    HAVING,
    LIMIT,
    OFFSET,
    ORDER_BY
  }
  
  private Stack<FunctionVisitorContext> functionVisitorContextStack = new Stack<>();
  
  /**
   * A depth counter rather than a flag, so that nested conditional visits keep the in-progress
   * state until the outermost one exits.
   */
  private int conditionalFunctionVisitCounter = 0;

  protected AbstractMqlFunctionVisitor(MqlInterpreterContext interpreterContext) {
    this.interpreterContext = interpreterContext;
  }
  
  protected boolean isCompatibilityCheckInProgress() {
    return !compatibilityCheckContextStack.isEmpty();
  }
  
  /**
   * Changes only the innermost check, so the setting is dropped when that context is exited.
   */
  protected void setForcePrimitiveCompatibility(boolean compatible) {
    compatibilityCheckContextStack.peek().setForcePrimitiveCompatibility(compatible);
  }
  
  protected boolean isForcePrimitiveCompatibility() {
    return compatibilityCheckContextStack.peek().isForcePrimitiveCompatibility();
  }
  
  protected void enterCompatibilityCheckContext() {
    CompatibilityCheckContext altCheckCtx = new CompatibilityCheckContext();
    compatibilityCheckContextStack.push(altCheckCtx);
  }
  
  protected void enterCompatibilityCheckContext(boolean forcePrimitiveCompatibility) {
    CompatibilityCheckContext altCheckCtx = new CompatibilityCheckContext(forcePrimitiveCompatibility);
    compatibilityCheckContextStack.push(altCheckCtx);
  }
  
  /**
   * Must pair with one of the enter methods; popping an empty stack throws EmptyStackException.
   */
  protected void exitCompatibilityCheckContext() {
    compatibilityCheckContextStack.pop();
  }
  
  protected void enterConditionalFunctionVisit() {
    conditionalFunctionVisitCounter++;
  }
  
  protected boolean isConditionalFunctionVisitInProgress() {
    return conditionalFunctionVisitCounter > 0;
  }
  
  protected void exitConditionalFunctionVisit() {
    conditionalFunctionVisitCounter--;
  }

  protected DslContent getDslContent() {
    return interpreterContext.getDslContent();
  }

  protected MqlInterpreterContext getInterpreterContext() {
    return interpreterContext;
  }
  
  /**
   * Runs a fresh MqlSchemaExpressionEvaluator over the node and returns its schema; on a
   * DSLException the result is null, so callers must accept a missing schema.
   */
  protected MqlSchema evaluateSchema(InputSchemaContext inputSchemaContext, ELNode exprNode, SeverityLevel severityLevel) {
    MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(getInterpreterContext(), inputSchemaContext);
    evalType.setDslContent(getDslContent());
    MqlSchema schema = null;
    try {
      schema = exprNode.accept(evalType);
    } catch (DSLException e) {
      // Inside a compatibility check or a conditional visit the failure is part of the outcome the
      // caller is probing, so it propagates instead of being logged with the given severity.
      if (isCompatibilityCheckInProgress() || isConditionalFunctionVisitInProgress()) {
        throw e;
      }
      e.updateSeverityLevel(severityLevel);
      interpreterContext.logException(e);
      schema = null;
    }
    return schema;
  }
  
  protected T visitSingleChild(AbstractMqlFunction mqlFunc) {
    return mqlFunc.getSingleChild().accept(this);
  }
  
  /**
   * Walks down the single-child chain until it reaches a collect function; if the chain ends at a
   * childless function that is not a collect function, the cast throws ClassCastException.
   */
  protected AbstractCollectFunction getFirstCollectFunction(AbstractIterFunction iterFunc) {
    AbstractMqlFunction func = iterFunc;
    while (func.hasChildren() && !(func instanceof AbstractCollectFunction)) {
      func = func.getSingleChild();
    }
    return (AbstractCollectFunction) func;
  }
  
  protected boolean isMapEntryContext(AbstractIterFunction iterFunc) {
    return getFirstCollectFunction(iterFunc).isMapEntries();
  }
  
  protected boolean isPureAggregationContext(AbstractIterFunction iterFunc) {
    return getFirstCollectFunction(iterFunc) instanceof FullAggregationCollectFunction;
  }

  protected void visitELNode(
      InputSchemaContext inputSchemaContext,
      IterParam iterParam,
      SeverityLevel severityLevel) {
    // Follows the IterParam list through next(), and only parameters with an expression source
    // node are visited.
    for (IterParam param = iterParam; param != null; param = param.next()) {
      if (param.hasExpressionSourceNode()) {
        visitELNode(inputSchemaContext, param.getSourceNode(), severityLevel);
        evaluateSchema(inputSchemaContext, param.getSourceNode(), severityLevel);
      }
    }
  }
  
  protected MqlSchema visitELNode(
      InputSchemaContext inputSchemaContext,
      ELNode node,
      SeverityLevel severityLevel) {
    visitELNodeForExternalNodes(node);
    return evaluateSchema(inputSchemaContext, node, severityLevel);
  }
  
  /**
   * Visits the node in VARIABLE context and then takes the schema from the interpreter context: a
   * mutable (set) variable is resolved together with its expression node, an immutable one by name
   * alone.
   */
  protected MqlSchema visitVariableELNode(
      InputSchemaContext inputSchemaContext,
      ELNode node,
      String variable,
      boolean mutable,
      SeverityLevel severityLevel) {
    enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
    visitELNodeForExternalNodes(node);
    exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
    if (mutable) {
      return getInterpreterContext().getVariableSchema(variable, node, inputSchemaContext);
    }
    else {
      return getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
    }
  }
  
  /**
   * Same as the overload above, except that a mutable variable is also resolved against the given
   * container schema.
   */
  protected MqlSchema visitVariableELNode(
      InputSchemaContext inputSchemaContext,
      MqlSchema containerMqlSchema,
      ELNode node,
      String variable,
      boolean mutable,
      SeverityLevel severityLevel) {
    enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
    visitELNodeForExternalNodes(node);
    exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
    if (mutable) {
      return getInterpreterContext().getVariableSchema(variable, containerMqlSchema, node, inputSchemaContext);
    }
    else {
      return getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
    }
  }
  
  /**
   * Derives the schema of a variable path. With predicates, only the first one is evaluated: an
   * INTEGER result such as `[0]` means indexed access, so the schema becomes an array if it is not
   * one already. Any other result, or a null schema from a failed evaluation, means keyed access:
   * the item schema of a map-entry array is used, or else a new "entry" record with a string "key"
   * field. Without predicates, an image such as `items[]` keeps a known schema or becomes an
   * array, and a plain name yields null.
   */
  protected MqlSchema visitVariableHPathNodeWithPredicates(InputSchemaContext inputSchemaContext, String variable, HPathNodeWithPredicates hpathNodeWithPredicates, SeverityLevel severityLevel) {
    MqlSchema mqlSchema = getInterpreterContext().getVariableSchema(variable, inputSchemaContext);
    if (hpathNodeWithPredicates.getPredicatesSize() > 0) {
      ELNode eLNode = hpathNodeWithPredicates.getPredicates().get(0);
      enterFunctionVisitorContext(FunctionVisitorContext.PREDICATE);
      MqlSchema schema = visitELNode(inputSchemaContext, eLNode, severityLevel);
      exitFunctionVisitorContext(FunctionVisitorContext.PREDICATE);
      // evaluateSchema can return null after logging an error; such a predicate is treated as a
      // non-integer one.
      if (schema != null && schema.getSchemaType().equals(MqlSchema.SchemaType.INTEGER)) {
        if (mqlSchema == null || !(mqlSchema instanceof ArrayMqlSchema)) {
          mqlSchema = new ArrayMqlSchema();
        }
      } else {
        ArrayMqlSchema arrayMqlSchema = mqlSchema instanceof ArrayMqlSchema ? (ArrayMqlSchema) mqlSchema : null;
        if (arrayMqlSchema != null && arrayMqlSchema.isMapEntries()) {
          mqlSchema = arrayMqlSchema.getItemSchema();
        } else {
          RecordMqlSchema mapMqlSchema = new RecordMqlSchema("entry");
          mapMqlSchema.addField(new MqlSchemaField("key", "key", MqlSchemaConstants.STRING_SCHEMA));
          mqlSchema = mapMqlSchema;
        }
      }
    } else {
      // No predicates: an image such as `name[]` denotes an array
      ELNode singleHPathNode = hpathNodeWithPredicates.getSingleHPathNode();
      String image = singleHPathNode.getImage();
      if (image.contains("[") && image.endsWith("]")) {
        if (mqlSchema == null || mqlSchema.isUnknown()) {
          mqlSchema = new ArrayMqlSchema();
        }
      } else {
        mqlSchema = null;
      }
    }
    return mqlSchema;
  }
  
  /**
   * Let variables are resolved as immutable and set variables as mutable, then the having clause
   * is visited, and all errors are logged at ERROR severity. The VARIABLE context pushed here
   * nests with the one visitVariableELNode pushes itself.
   */
  protected void visitELNodesInGroupByContext(InputSchemaContext inputSchemaContext, AbstractGroupByCollectFunction groupByFunc) {
    if (groupByFunc.hasLetExprNodes()) {
      for (AbstractGroupByCollectFunction.VarExpr varExpr : groupByFunc.getLetVarExprs()) {
        enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        visitVariableELNode(inputSchemaContext, varExpr.getExprNode(), varExpr.getVariable(), false, SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
      }
    }
    if (groupByFunc.hasSetExprNodes()) {
      for (AbstractGroupByCollectFunction.VarExpr varExpr : groupByFunc.getSetVarExprs()) {
        enterFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
        visitVariableELNode(inputSchemaContext, varExpr.getExprNode(), varExpr.getVariable(), true, SeverityLevel.ERROR);
        exitFunctionVisitorContext(FunctionVisitorContext.VARIABLE);
      }
    }
    if (groupByFunc.hasHavingExprNode()) {
      enterFunctionVisitorContext(FunctionVisitorContext.HAVING);
      visitELNode(inputSchemaContext, groupByFunc.getHavingExprNode(), SeverityLevel.ERROR);
      exitFunctionVisitorContext(FunctionVisitorContext.HAVING);
    }
  }

  /**
   * Called on every expression node before its schema is evaluated, in visitELNode and in both
   * visitVariableELNode overloads.
   */
  protected abstract void visitELNodeForExternalNodes(ELNode node);

  /**
   * A schema is built only when the schema is fully known and has none yet.
   * MqlUnknownSchemaException is ignored, which leaves the schema without one. The interpreter
   * context must also be a SchemaCache, or the cast throws ClassCastException.
   */
  protected void updateCustomSchemaIfNeeded(MqlSchema mqlSchema) {
    if (!MqlSchemaUtils.hasUnknown(mqlSchema) && !mqlSchema.hasSchema()) {
      CustomSchemaBuilder<?> customSchemaBuilder = new CustomSchemaBuilder<>(interpreterContext, interpreterContext.getSchemaConfig().getSchemaBuilder(), (SchemaCache) interpreterContext);
      try {
        customSchemaBuilder.buildSchema(mqlSchema);
      } catch (MqlUnknownSchemaException e) {
        // Ignore
      }
    }
  }

  /**
   * Splits a dotted recursive path wherever a segment resolves to an array that is not a map, then
   * resolves the following segments inside that array's unnest context. Example:
   * "orders.items.sku", with orders an array and items a record, gives ["orders", "items.sku"].
   * Single-segment paths, and paths that end up as a single piece, set nothing.
   */
  protected void computeIntermediatePaths(AbstractRecursiveIterFunction recursiveIterFunc, InputSchemaContext inputSchemaContext) {
    String recursivePath = recursiveIterFunc.getRecursivePath();
    String[] segments = recursivePath.split("\\.");
    int size = segments.length;
    if (size > 1) {
      InputSchemaContext intermediateInputCtx = inputSchemaContext;
      List<String> intermediatePaths = new ArrayList<>();
      StringBuilder buf = new StringBuilder();
      boolean needDot = false;
      for (int index = 0; index < size; index++) {
        String segment = segments[index];
        if (needDot) {
          buf.append(".");
        }
        buf.append(segment);
        String intermediatePath = buf.toString();
        MqlSchema intermediateSchema = intermediateInputCtx.getSchema(intermediatePath);
        // Every prefix must resolve to a schema in the current context, otherwise the rest of the
        // path cannot be split.
        if (intermediateSchema == null) {
          throw new MqlSchemaException("Cannot determine schema for recursive path " + recursivePath);
        }
        if (MqlSchemaUtils.isArrayNotMap(intermediateSchema)) {
          intermediatePaths.add(intermediatePath);
          buf = new StringBuilder();
          needDot = false;
          try {
            // The following segments are resolved relative to the item of this array, so the
            // buffer restarts empty and without a leading dot.
            intermediateInputCtx = intermediateInputCtx.enterUnnestContext(new IterParam(null, intermediatePath, null));
          } catch (MqlSchemaException e) {
            // The exception is thrown again with the DSL content and the function's source range
            // so the error points at the query text.
            throw new MqlSchemaException(e.getMessage(), e, getDslContent(), recursiveIterFunc.getSourceRange());
          }
        } else {
          needDot = true;
        }
      }
      // Collects trailing segments that follow the last array boundary, such as "items.sku" in the
      // example above.
      if (buf.length() > 0) {
        intermediatePaths.add(buf.toString());
      }
      if (intermediatePaths.size() > 1) {
        recursiveIterFunc.setIntermediatePaths(intermediatePaths.toArray(new String[intermediatePaths.size()]));
      }
    }
  }
  
  protected void enterFunctionVisitorContext(FunctionVisitorContext context) {
    functionVisitorContextStack.push(context);
  }
  
  protected FunctionVisitorContext getCurrentFunctionVisitorContext() {
    return functionVisitorContextStack.peek();
  }
  
  /**
   * Enforces LIFO pairing: the top entry is popped first, and IllegalArgumentException is thrown
   * if it is not the expected context.
   */
  protected FunctionVisitorContext exitFunctionVisitorContext(FunctionVisitorContext context) {
    FunctionVisitorContext ctx = functionVisitorContextStack.pop();
    if (ctx != context) {
      throw new IllegalArgumentException();
    }
    return ctx;
  }
  
  /**
   * Holds the state of one compatibility check; the flag defaults to false.
   */
  private static class CompatibilityCheckContext {
    private boolean forcePrimitiveCompatibility;
    
    public CompatibilityCheckContext() {
      this(false);
    }
    
    public CompatibilityCheckContext(boolean primitiveCompatibility) {
      this.forcePrimitiveCompatibility = primitiveCompatibility;
    }
    
    public boolean isForcePrimitiveCompatibility() {
      return forcePrimitiveCompatibility;
    }
    
    public void setForcePrimitiveCompatibility(boolean primitiveCompatibility) {
      this.forcePrimitiveCompatibility = primitiveCompatibility;
    }
  }

}
