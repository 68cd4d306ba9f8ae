package org.talend.maplang.el.parser;

import java.util.List;

import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;

/**
 * Tells what was found where, and what was expected there, e.g.
 * <code>Unexpected end of the expression at line 1, column 4; expected an expression.</code>
 */
public class DefaultParserErrorMessageProvider implements ParserErrorMessageProvider {

    /**
     * The context is not used. It is taken so that every caller can build a provider for each
     * parse.
     */
    public DefaultParserErrorMessageProvider(ParsingContext parsingContext) {
    }

    @Override
    public String getErrorMessage(ParseExceptionDetails details, DslContent dslContent) {
        // A null found image is the end of the text (see ExprGrammar.getExceptionDetails).
        String found = details.getFoundImage() == null ? Messages.getMessage("ExprParser.endOfText")
                : '"' + details.getFoundImage() + '"';
        Location location = details.getLastRange().getBeginLocation();
        return Messages.getMessage("ExprParser.unexpectedToken", found, String.valueOf(location.getLine()),
                String.valueOf(location.getColumn()), joinExpected(details.getExpected()));
    }

    /**
     * @return "a, b or c"
     */
    protected String joinExpected(List<String> expected) {
        // The list must not be empty. For example, ["a", "b", "c"] gives "a, b" and "c" to the
        // expectedList message.
        if (expected.size() == 1) {
            return expected.get(0);
        }
        return Messages.getMessage("ExprParser.expectedList",
                String.join(", ", expected.subList(0, expected.size() - 1)), expected.get(expected.size() - 1));
    }
}
