/*
 * Numbers the items of a stream. As each item passes to the child stream function, it gets the
 * next value of a counter kept by the core variable manager, stored in the item under the index
 * variable's name. An optional start value is evaluated once per apply, on the stream datum,
 * before streaming starts. The numbering is lazy: the counter moves only as the child pulls items
 * through the map.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.CoreVariableManager;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.parser.model.IndexVariableNode;

/**
 * INDEX $i [= start]: numbers the items of an iteration; the number is kept in each item. The
 * numbering of an inner iteration starts again for each item of the outer one.
 */
public class IndexFunction extends AbstractMqlFunction implements MqlStreamFunction {

    /**
     * Holds the variable name, the optional start expression and a range; doCopy rebuilds all
     * three.
     */
    private IndexVariableNode indexVariableNode;

    public IndexFunction(IndexVariableNode indexVariableNode) {
        this.indexVariableNode = indexVariableNode;
    }

    /**
     * @return the root node of the start value expression, without child when there is none
     */
    public ELNode getIndexVariableStartValue() {
        return indexVariableNode.getELNode();
    }

    @Override
    public MqlDatum apply(MqlStreamDatum input) {
        checkCanceled();
        String indexVariable = indexVariableNode.getIndexVariable();
        CoreVariableManager coreVariableManager = getContext().getCoreVariableManager();
        ELNode startValueNode = getIndexVariableStartValue();
        // A root node without children means no start value; the counter is then left as the core
        // variable manager has it.
        if (startValueNode != null && startValueNode.hasChildren()) {
            Object startValue = getContext().evalExpr(startValueNode, new ExprEvalContext(input));
            // A start value that MqlUtils.hasValue rejects is ignored; otherwise it is converted
            // to an int through newExprValue.
            if (MqlUtils.hasValue(startValue)) {
                coreVariableManager.initializeIndexVarStartValue(indexVariable, newExprValue(startValue).intValue());
            }
        }
        Stream<MqlDatum> items = input.stream().map(datum -> {
            // incrementIndex runs inside map, so it is called once per item actually consumed, in
            // stream order.
            int index = coreVariableManager.incrementIndex(indexVariable);
            // The number is stored in the same datum that is passed on, so the item itself carries
            // it downstream.
            asStoreDatum(datum).storeValue(indexVariable, index);
            return datum;
        });
        return getChildAsStreamFunction().apply(newMqlStreamDatum(items, input));
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitIndex(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        ELNode startValueNode = getIndexVariableStartValue();
        print("index", buf, indexVariableNode.getIndexVariable(),
                startValueNode != null && startValueNode.hasChildren() ? startValueNode : "");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // A new node is built instead of sharing the original, and the copy gets its own copies of
        // the start expression and range.
        IndexVariableNode copy = new IndexVariableNode(indexVariableNode.getIndexVariable());
        copy.setELNode(copy(indexVariableNode.getELNode()));
        copy.setRange(copy(indexVariableNode.getRange()));
        return new IndexFunction(copy);
    }
}
