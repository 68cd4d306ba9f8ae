package org.talend.maplang.el.parser;

import java.io.StringReader;
import java.util.List;

import org.talend.maplang.el.parser.internal.ExprGrammar;
import org.talend.maplang.el.parser.internal.ExprParseException;
import org.talend.maplang.el.parser.internal.ExprToken;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * Parser of the expression language: the grammar is written at the top of {@link ExprGrammar}.
 * For example <code>$x = 2; if ($x &gt; 1) 'big' else 'small'</code>.
 */
public class ExprParser extends BaseDslParser {

    public ExprParser() {
        super();
    }

    /**
     * @return the ROOT node of the statements of the expression, checked by
     *         {@link #validateExprModel(ELNode)}
     * @throws ExprLangException
     *             for a syntax error or a failed check, with the range of the fault
     */
    public ELNode parse(String expression) throws ExprLangException {
        DslContent dslContent = new DslContent(expression);
        // Line breaks are normalized before the grammar reads the text, so ranges are positions in
        // the parsed content.
        dslContent.escape();
        ParsingContext parsingContext = new ParsingContext(dslContent);
        // Must come before parsing, because it gives the grammar its custom operators and gives
        // the validation the content of this parse.
        initParsingContext(parsingContext);

        ExprGrammar<ExprParseException> grammar = new ExprGrammar<ExprParseException>(
                new StringReader(dslContent.getParsedContent())) {
            @Override
            protected ExprParseException createParseException(String message, ExprToken token, List<String> expected) {
                return new ExprParseException(message, token, expected);
            }
        };
        grammar.setParsingContext(parsingContext);
        grammar.setDslContent(dslContent);
        // Without a factory, the grammar keeps its default one.
        if (hasNodeFactory()) {
            grammar.setELNodeFactory(getNodeFactory());
        }

        ELNode root;
        try {
            root = grammar.parseRoot();
        } catch (ExprParseException e) {
            ParseExceptionDetails details = grammar.getExceptionDetails(e);
            // The range is the token where parsing stopped, and that includes the end of the text.
            throw new ExprLangException(getErrorMessage(details, parsingContext, dslContent), e, dslContent,
                    details.getLastRange());
        }
        // Checks run only on a tree that parsed without a syntax error.
        validateExprModel(root);
        return root;
    }
}
