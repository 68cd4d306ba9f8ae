/*
 * Turns MQL script text into a model, a token list or a single path expression. Each entry point
 * escapes the text into a DslContent, then builds a generated parser over the escaped content,
 * with an MqlParsingContext and any configured factories, and runs one parse rule. A full parse
 * turns parse failures into MqlParserException, carrying the error message and the last source
 * range. It then walks the model so that every expression, including those inside nested queries,
 * is checked by validateExprModel. Blank input returns early: an empty script node, an empty token
 * list or null.
 */
package org.talend.maplang.mql.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.ParserErrorMessageProvider;
import org.talend.maplang.el.parser.ParserExceptionType;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.internal.MqlParserErrorMessageProvider;
import org.talend.maplang.mql.parser.internal.MqlParsingContext;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.ScriptNode;

/**
 * MqlParser class to parse an MQL script.
 * 
 */
public class MqlParser extends BaseQueryParser {

    private static final Logger LOG = LoggerFactory.getLogger(MqlParser.class);

    public MqlParser() {
        super();
    }

    public MqlParser(ParserErrorMessageProvider errorMessageProvider) {
        super(errorMessageProvider);
    }

    @Override
    protected ParserErrorMessageProvider createDefaultParserErrorMessageProvider(ParsingContext parsingContext) {
        return new MqlParserErrorMessageProvider(parsingContext);
    }

    public List<Token> tokenize(String script) throws MqlParserException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Tokenize MQL script:\n" + script);
        }

        List<Token> tokens = new ArrayList<>();

        if (script == null || script.trim().isEmpty()) {
            return tokens;
        }

        DslContent dslContent = new DslContent(script);
        // Escaping must come before createParser, which reads the escaped parsed content.
        dslContent.escape();

        MapLangParser parser = createParser(dslContent);
        parser.setDslContent(dslContent);
        // Only the tokens are wanted, so the parser runs without building a model.
        parser.setNoModel(true);

        try {
            // A syntax error is swallowed, so the tokens consumed up to the failure point are
            // still returned.
            parser.parseScript();
        } catch (ParseException err) {
            // Ignore;
        }

        // Tokens form a backward chain from the last one consumed; walking it and inserting each
        // at index 0 rebuilds source order. The end-of-file marker is dropped only when it is the
        // last token, and tokens without a type are skipped.
        Token token = parser.getLastConsumedToken();
        if (token != null) {
            if (token.getType() != null && token.getType() != MapLangConstants.TokenType.EOF) {
                tokens.add(token);
            }
            while (token.getPreviousToken() != null) {
                token = token.getPreviousToken();
                if (token.getType() != null) {
                    tokens.add(0, token);
                }
            }
        }

        return tokens;
    }

    public ScriptNode parse(String script) throws MqlParserException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Parse MQL script:\n" + script);
        }

        if (script == null || script.trim().isEmpty()) {
            // A blank script gives an empty model over an empty DslContent rather than an error.
            return new ScriptNode(new DslContent());
        }

        DslContent dslContent = new DslContent(script);
        dslContent.escape();

        MapLangParser parser = createParser(dslContent);
        parser.setDslContent(dslContent);

        return parse(parser, dslContent);
    }

    protected MapLangParser createParser(DslContent dslContent) {

        String content = dslContent.getParsedContent();

        MapLangParser parser = new MapLangParser(new StringReader(content));

        ParsingContext parsingContext = new MqlParsingContext(dslContent);
        // Initialising the context here lets BaseQueryParser and subclasses add settings, such as
        // annotations, before the parser uses it.
        initParsingContext(parsingContext);
        parser.setParsingContext(parsingContext);

        // Each factory is set on the parser only when one has been configured.
        if (hasNodeFactory()) {
            parser.setELNodeFactory(getNodeFactory());
        }

        if (hasModelFactory()) {
            parser.setMqlModelFactory(getModelFactory());
        }

        return parser;
    }

    protected ScriptNode parse(MapLangParser parser, DslContent dslContent) throws MqlParserException {

        ScriptNode model = null;

        try {
            model = parser.parseScript();
        } catch (ParseException err) {
            // The parser turns the exception into details, including the last source range used to
            // locate the error.
            ParseExceptionDetails exceptionDetails = parser.getExceptionDetails(err);
            throw getMqlParserException(parser, exceptionDetails, dslContent, err);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Generated MQL model: " + model.toString());
        }

        // Validation runs only on a model that was built without a parse error.
        validateModel(model, dslContent, parser);

        return model;
    }

    protected void validateModel(ScriptNode model, DslContent dslContent, MapLangParser parser) {

        // With true the visit goes down the EL nodes, so that the queries nested in expressions
        // are reached through accept and validated too; a query that is a whole expression is
        // reached here.
        MqlNodeVisitor mqlNodeVisitor = new MqlNodeVisitorImpl(true) {
            @Override
            public void visitElNode(ELNode node) {
                validateExprModel(node);
                if (node instanceof BaseQueryELNode) {
                    ((BaseQueryELNode) node).accept(this);
                }
            }
        };

        model.accept(mqlNodeVisitor);
    }

    protected MqlParserException getMqlParserException(MapLangParser parser, ParseExceptionDetails exceptionDetails,
            DslContent dslContent, ParseException parserException) {

        MqlParserException excpetion = new MqlParserException(
                getErrorMessage(exceptionDetails, parser.getParsingContext(), dslContent), parserException, dslContent,
                exceptionDetails.getLastRange());

        // Only unknown-function errors carry an argument count, which is copied onto the
        // exception.
        if (parserException.getType() != null
                && parserException.getType() == ParserExceptionType.UNKNOWN_FUNCTION) {
            excpetion.setUnknownFuncArgCount(parserException.getUnknownFuncArgCount());
        }

        return excpetion;
    }

    public ELNode parsePath(String path) throws MqlParserException {

        if (path == null || path.trim().isEmpty()) {
            // A blank path returns null instead of throwing.
            return null;
        }

        DslContent dslContent = new DslContent(path);
        dslContent.escape();

        MapLangParser parser = createParser(dslContent);
        parser.setDslContent(dslContent);

        ELNode node = null;

        try {
            node = parser.parsePath();
        } catch (ParseException err) {
            ParseExceptionDetails exceptionDetails = parser.getExceptionDetails(err);
            throw new MqlParserException(getErrorMessage(exceptionDetails, parser.getParsingContext(), dslContent), err,
                    dslContent, exceptionDetails.getLastRange());
        }

        // An expression that parses but is not a path is rejected with its own message.
        if (node != null && !isPath(node)) {
            throw new MqlParserException(Messages.getMessage("MqlParserError.notParsablePath", path));
        }

        return node;
    }

    protected boolean isPath(ELNode node) {
        // Because && binds tighter than ||, this accepts any HPATH node, and an EXTERNAL node only
        // when it is a path with predicates.
        return node.getType() == ELNodeType.HPATH
                || node.getType() == ELNodeType.EXTERNAL && node instanceof HPathNodeWithPredicates;
    }
}
