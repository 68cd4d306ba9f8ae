package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;

/**
 * Expression interpreter whose eval visitor is MQL-aware, carrying the MQL interpreter context
 * into every evaluation.
 */
public class MqlExprInterpreterImpl extends ExprInterpreterImpl {

    private MqlInterpreterContext interpreterContext;

    public MqlExprInterpreterImpl(MqlInterpreterContext interpreterContext, ExprLangContext context) {
        super(context);
        this.interpreterContext = interpreterContext;
    }

    @Override
    protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
        return new MqlExprEvalVisitorImpl(interpreterContext, context);
    }

    public void setExprEvalContext(ExprEvalContext exprEvalContext) {
        // The cast holds only while createExprEvalVisitor keeps returning MqlExprEvalVisitorImpl.
        MqlExprEvalVisitorImpl visitor = (MqlExprEvalVisitorImpl) getExprEvalVisitor();
        visitor.setExprEvalContext(exprEvalContext);
    }
}
