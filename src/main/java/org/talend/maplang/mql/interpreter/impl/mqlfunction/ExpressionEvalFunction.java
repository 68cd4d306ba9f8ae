/*
 * Evaluates one EL expression against each input datum and wraps the value in a single datum whose
 * schema comes from that value. When the input is a group and the expression aggregates, it
 * instead places itself under a new FullAggregationCollectFunction and runs that over the group's
 * stream. It also detects an expression that is just an empty array literal, prints itself as an
 * eval call and copies its node and range.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.datum.GroupDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

public class ExpressionEvalFunction extends AbstractMqlFunction implements MqlSingleFunction {
  private ELNode exprNode;
  private Range exprRange;
  
  public ExpressionEvalFunction(ELNode exprNode) {
    this.exprNode = exprNode;
  }
  
  public void setRange(Range range) {
    this.exprRange = range;
  }
  
  public Range getRange() {
    return this.exprRange;
  }
  
  public ELNode getExprNode() {
    return exprNode;
  }
  
  protected boolean isAggregationContext() {
    return MqlFunctionUtils.isAggregationContext(getContext(), exprNode);
  }

  @Override
  public MqlDatum apply(MqlDatum input) {
    checkCanceled();
    
    // Aggregation needs every row of the group, so the function is applied to the group's stream
    // under a full-aggregation collector that shares this function's context and datum builder.
    if (input instanceof GroupDatum && isAggregationContext()) {
      // Convert to full aggregation and continue
      GroupDatum groupDatum = (GroupDatum) input;
      MqlStreamDatum groupStream = groupDatum.groupStream();
      FullAggregationCollectFunction aggCollectFunc = new FullAggregationCollectFunction();
      aggCollectFunc.setContext(getContext());
      aggCollectFunc.setOutputDatumBuilder(getMqlDatumBuilder());
      aggCollectFunc.addChild(this);
      // Aggregation variables for this function are reset before the group stream is applied.
      getContext().getAggregationVariableManager().reset(this);
      return aggCollectFunc.apply(groupStream);
    }
    else {
      // Evaluate expression
      Object value = getContext().evalExpr(exprNode, new ExprEvalContext(input));
      return newSingleDatum(value, getOutputMqlSchema(value));
    }
  }
  
  @Override
  public <T> T accept(MqlFunctionsVisitor<T> visitor) {
    return visitor.visitExpression(this);
  }

  /**
   * True only for a bare `[]`, either at top level or as the single child of a ROOT node; a ROOT
   * with no children or with several children gives false.
   */
  public boolean isEmptyArrayExpr() {
    ELNode node = exprNode;
    if (ELNodeType.isOneOfType(node.getType(), ELNodeType.ROOT)) {
      if (node.getChildren().size() != 1) {
        return false;
      }
      node = node.getChild(0);
    }
    return ELNodeType.isOneOfType(node.getType(), ELNodeType.ARRAY) && !node.hasChildren();
  }

  @Override
  protected void print(StringBuilder buf) {
     func("eval", buf);
     args(buf, exprNode);
     close(buf);
  }
  
  /**
   * Returns null for a null or empty set; otherwise the names are sorted and joined, so {"b", "a"}
   * gives "[a,b]".
   */
  protected String toString(Set<String> aggVars) {
    if (aggVars == null || aggVars.isEmpty()) {
      return null;
    }
    List<String> aggVarList = new ArrayList<>(aggVars);
    Collections.sort(aggVarList);
    StringBuilder buf = new StringBuilder();
    buf.append("[");
    boolean first = true;
    for (String aggVar : aggVarList) {
      if (!first) {
        buf.append(",");
      }
      buf.append(aggVar);
      first = false;
    }
    buf.append("]");
    return buf.toString();
  }

  @Override
  protected AbstractMqlFunction doCopy() {
    ExpressionEvalFunction copy = new ExpressionEvalFunction(copy(exprNode));
    copy.setRange(copy(exprRange));
    return copy;
  }

}
