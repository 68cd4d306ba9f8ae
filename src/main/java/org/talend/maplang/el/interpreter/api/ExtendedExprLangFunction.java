package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * A function that receives its argument nodes unevaluated, with the visitor to evaluate them.
 */
public interface ExtendedExprLangFunction extends ExprLangFunction {

    /**
     * argNodes arrive unevaluated; the function chooses which to evaluate through evalVisitor, and
     * in which order.
     */
    Object call(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes);

    /**
     * Checks the argument nodes when the expression is parsed.
     */
    void validateArguments(DslContent dslContent, ELNode... argNodes);
}
