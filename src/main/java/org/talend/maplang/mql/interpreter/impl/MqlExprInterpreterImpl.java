/*
 * Extends the expression-language interpreter so that evaluation goes through a query-aware
 * visitor. The constructor adds each QueryLangFunction found by ServiceLoader to the context's
 * function map under its lower-cased name. createExprEvalVisitor supplies the visitor, and
 * setExprEvalContext passes a per-evaluation context to it.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ServiceLoader;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;

public class MqlExprInterpreterImpl extends ExprInterpreterImpl {

    private MqlInterpreterContext interpreterContext;

    public MqlExprInterpreterImpl(MqlInterpreterContext interpreterContext, ExprLangContext context) {
        super(context);
        this.interpreterContext = interpreterContext;
        // The query language functions need a query to be called, so they replace the expression
        // language functions of the same name in this context only.
        for (QueryLangFunction function : ServiceLoader.load(QueryLangFunction.class,
                QueryLangFunction.class.getClassLoader())) {
            // Keys are lower-cased so lookups such as getFunction in the schema evaluator match
            // names regardless of case; a later service with the same lower-cased name overwrites
            // an earlier one.
            getContext().getFunctions().put(function.getName().toLowerCase(), function);
        }
    }

    @Override
    protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
        return new MqlExprEvalVisitorImpl(interpreterContext, context);
    }

    public void setExprEvalContext(ExprEvalContext exprEvalContext) {
        // The cast assumes the base class holds the visitor built by createExprEvalVisitor above;
        // any other visitor type throws ClassCastException here.
        MqlExprEvalVisitorImpl visitor = (MqlExprEvalVisitorImpl) getExprEvalVisitor();
        visitor.setExprEvalContext(exprEvalContext);
    }
}
