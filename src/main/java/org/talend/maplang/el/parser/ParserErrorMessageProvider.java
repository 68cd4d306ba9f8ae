package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.internal.ParseExceptionDetails;

/**
 * Makes the text of a parse error.
 */
public interface ParserErrorMessageProvider {

    /**
     * The result becomes the message of the ExprLangException thrown for a syntax error.
     */
    String getErrorMessage(ParseExceptionDetails details, DslContent dslContent);
}
