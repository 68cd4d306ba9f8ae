package org.talend.maplang.el.parser.model;

/**
 * Types of the expression tree nodes. The comment of each group tells what its nodes hold.
 */
public enum ELNodeType {
    /** top-level statements, the last value is the result; also wraps a path predicate */
    ROOT,
    /** statements, the last value is the result */
    BLOCK,
    /** literals: the image is the lexeme (a string keeps its quotes), no children */
    INTEGER_LITERAL,
    LONG_LITERAL,
    DECIMAL_LITERAL,
    FLOAT_LITERAL,
    DOUBLE_LITERAL,
    STRING_LITERAL,
    BOOLEAN_LITERAL,
    NULL_LITERAL,
    BYTES_LITERAL,
    /** array items */
    ARRAY,
    /** comparisons: two operands */
    EQUAL,
    NOT_EQUAL,
    LOWER,
    LOWER_OR_EQUAL,
    GREATER,
    GREATER_OR_EQUAL,
    /** additive and multiplicative operators: two operands */
    PLUS,
    MINUS,
    MULTIPLY,
    DIVIDE,
    MODULO,
    /** logical operators: one operand or more */
    AND,
    OR,
    /** one operand */
    NOT,
    /** the image is the path as written, no children */
    HPATH,
    /** the image is the variable name with its '$', no children */
    VARIABLE,
    /** the image is the function name, the children are the arguments */
    FUNCTION_CALL,
    /** target (HPATH or VARIABLE) and value */
    ASSIGN,
    /** CONDITION, THEN, (CONDITION, THEN)*, [ELSE] */
    IF_THEN_ELSE,
    /** CONDITION (the switch value), CASE*, [DEFAULT] */
    SWITCH,
    /** wrappers of one expression */
    CONDITION,
    THEN,
    ELSE,
    DEFAULT,
    /** case value and BLOCK */
    CASE,
    /** node of the language that embeds expressions */
    EXTERNAL;

    /**
     * @return true when the type is one of the given types
     */
    public static boolean isOneOfType(ELNodeType type, ELNodeType... types) {
        for (ELNodeType t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }
}
