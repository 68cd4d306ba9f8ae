package org.talend.maplang.mql.parser.internal;

import org.talend.maplang.el.parser.DefaultParserErrorMessageProvider;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.mql.parser.Messages;

/**
 * Tells what was found where in a script, and what was expected there (clause keywords, contents
 * and expression elements), e.g.
 * <code>Unexpected end of the script at line 1, column 14; expected a content.</code>
 */
public class MqlParserErrorMessageProvider extends DefaultParserErrorMessageProvider {

    public MqlParserErrorMessageProvider(ParsingContext parsingContext) {
        super(parsingContext);
    }

    @Override
    public String getErrorMessage(ParseExceptionDetails details, DslContent dslContent) {
        // A null found image means parsing hit the end of the script. Otherwise the image is shown
        // in double quotes.
        String found = details.getFoundImage() == null ? Messages.getMessage("MqlParser.endOfScript")
                : '"' + details.getFoundImage() + '"';
        // Line and column are taken from the start of the last range.
        Location location = details.getLastRange().getBeginLocation();
        // The arguments go in the order found, line, column, expected. The message text must use
        // them in that order.
        return Messages.getMessage("MqlParser.unexpectedToken", found, String.valueOf(location.getLine()),
                String.valueOf(location.getColumn()), joinExpected(details.getExpected()));
    }
}
