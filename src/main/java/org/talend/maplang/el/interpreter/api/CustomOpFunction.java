package org.talend.maplang.el.interpreter.api;

/**
 * A function that may also be written as an operator, e.g. <code>a in [1, 2]</code> for
 * <code>isPresentIn(a, [1, 2])</code>.
 */
public interface CustomOpFunction extends ExprLangFunction {

    /**
     * Forms of the operator: <code>op a</code>, <code>a op b</code>, or <code>a op0 b [op1 c]</code>.
     */
    enum Kind {
        UNARY,
        BINARY,
        BINARY_TERNARY
    }

    /**
     * The kind decides how many operator words getOperator is asked for: one for UNARY and BINARY,
     * two for BINARY_TERNARY.
     */
    Kind getKind();

    /**
     * @return the operator word at this position (0, or 1 for the second word of BINARY_TERNARY)
     */
    String getOperator(int position);
}
