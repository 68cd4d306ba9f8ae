package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.model.ExprModelVisitor;

/**
 * Visitor that evaluates an expression tree into an {@link ExprValue}.
 */
public interface ExprEvalVisitor extends ExprModelVisitor<ExprValue> {

    /**
     * Sets where the visitor gets the text of its error messages.
     */
    void setErrorMessageProvider(InterpreterErrorMessageProvider errorMessageProvider);
}
