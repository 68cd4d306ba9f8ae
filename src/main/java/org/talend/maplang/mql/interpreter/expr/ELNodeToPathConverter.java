package org.talend.maplang.mql.interpreter.expr;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.MqlExprEvalVisitorImpl;

/**
 * Turns a path expression into the path it stands for on the datum of the evaluation context,
 * without reading the value at the path: a path gives an {@link HPathExprValue} of itself, the
 * predicates of a path are evaluated and written as literals (<code>rows[$i]</code> gives
 * <code>rows['2']</code>), and a call of a function giving a path (<code>evalPath(...)</code>) gives
 * the path it builds. Only the expression itself is converted: the predicates and the arguments of
 * the calls are evaluated as usual.
 */
public class ELNodeToPathConverter extends MqlExprEvalVisitorImpl {

    private final MqlInterpreterContext interpreterContext;

    /** Greater than 0 while values are evaluated (predicates, arguments). */
    private int valueDepth;

    public ELNodeToPathConverter(MqlInterpreterContext interpreterContext, ExprLangContext elContext) {
        super(interpreterContext, elContext);
        this.interpreterContext = interpreterContext;
    }

    /**
     * Only the top expression is converted, and anything nested in predicates or arguments
     * evaluates to values.
     */
    private boolean isConverting() {
        return valueDepth == 0;
    }

    @Override
    public ExprValue visitHPath(ELNode hPathNode) {
        if (isConverting()) {
            return new HPathExprValue(hPathNode.getImage());
        }
        return super.visitHPath(hPathNode);
    }

    @Override
    protected ExprValue visitHPathNodeWithPredicates(MqlHPathNodeWithPredicates hPathNodeWithPredicates) {
        if (!isConverting()) {
            return super.visitHPathNodeWithPredicates(hPathNodeWithPredicates);
        }
        // The depth is raised before the predicates are visited, so paths inside them give their
        // values (e.g. the value of $i) rather than paths.
        valueDepth++;
        try {
            // Predicate values are always written as quoted strings, whatever their type.
            String path = hPathNodeWithPredicates.getPath(n -> ExprValueUtils.singleQuote(visitRoot(n).stringValue()));
            return new HPathExprValue(path);
        } finally {
            // The depth is restored in finally, so a failing predicate does not leave the
            // converter evaluating values.
            valueDepth--;
        }
    }

    @Override
    protected ExprValue callQueryLangFunction(QueryLangFunction qlFunction, ELNode functionNode) {
        if (!isConverting()) {
            return super.callQueryLangFunction(qlFunction, functionNode);
        }
        List<ELNode> argNodes = functionNode.getChildren();
        Object result;
        // The argument nodes go to the function unevaluated, and it evaluates them with this
        // visitor at a depth above 0.
        valueDepth++;
        try {
            result = qlFunction.extendedCall(interpreterContext, this, argNodes.toArray(new ELNode[argNodes.size()]));
        } catch (ExprLangFunctionException e) {
            // The failure is reported on the range the function gives, else on the whole call.
            throw new FunctionCallException(e.getMessage(), e, getDslContent(),
                    e.getRange() != null ? e.getRange() : functionNode.getFullRange());
        } finally {
            valueDepth--;
        }
        // the path built by the function is converted in turn
        return result instanceof ELNode ? visitGeneratedNode((ELNode) result) : newExprValue(result);
    }
}
