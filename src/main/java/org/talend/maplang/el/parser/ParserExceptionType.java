package org.talend.maplang.el.parser;

/**
 * Kinds of parse errors that carry extra information. A plain syntax error has no type.
 */
public enum ParserExceptionType {
    UNKNOWN_FUNCTION
}
