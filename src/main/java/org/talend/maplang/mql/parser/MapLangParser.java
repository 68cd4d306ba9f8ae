package org.talend.maplang.mql.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.ParserExceptionType;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.internal.ExprGrammar;
import org.talend.maplang.el.parser.internal.ExprLexer;
import org.talend.maplang.el.parser.internal.ExprToken;
import org.talend.maplang.el.parser.internal.ExprToken.Kind;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;
import org.talend.maplang.mql.parser.internal.MqlParserErrorMessageProvider;
import org.talend.maplang.mql.parser.internal.MqlParsingContext;
import org.talend.maplang.mql.parser.model.AbstractConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.MqlModelException;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MqlScriptExporter;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithCallNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.RecursionNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WithNode;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * Parser of the query language (MQL, also called DSQL). The expressions are those of the
 * expression language, parsed by the same grammar ({@link ExprGrammar}) over the same tokens, whose
 * primaries are extended with sub-queries, predicated paths and calls of parameterized WITH clauses.
 * The query nodes are made by the model factory, the expression nodes by the node factory; every
 * node gets its range.
 *
 * <pre>
 * script      := 'SELECT' '*' EOF                                 ScriptNode, select all
 *              | query EOF                                         ScriptNode, QueryNode(root)
 *              | EOF                                               empty ScriptNode
 * query       := ( with | set )* select ( 'UNION' 'ALL' select )*  QueryNode, one SelectNode per select
 * with        := 'WITH' VARIABLE '=' content                      WithNode
 *              | 'WITH' NAME '(' [ NAME ( ',' NAME )* ] ')' '=' content
 *                                                                  ParameterizedWithNode, root query only
 * let         := 'LET' VARIABLE '=' expression                     LetNode
 * set         := 'SET' target '=' expression                       SetNode; the target is a variable,
 *                                                                  with predicates after it or not
 * select      := [ from [ orderBy ] [ 'OFFSET' expression ] [ 'LIMIT' expression ] ]
 *                'SELECT' [ 'ENTRY' ] content                      SelectNode; ENTRY for map entries
 * from        := 'FROM' iteration let* set* [ where ] unnest* [ join ] [ groupBy ]     FromNode
 * unnest      := 'UNNEST' iteration let* set* [ where ]            UnnestNode, each one in the previous
 * iteration   := source ( ',' source )* [ index ] [ recursion ]    IterParam chain
 * source      := expression [ 'AS' NAME ]                          the path of a plain path or variable
 * index       := 'INDEX' VARIABLE [ '=' expression ]               IndexVariableNode, ROOT [start value]
 * recursion   := 'RECURSIVE' [ 'ON' path ] [ 'DEPTH' VARIABLE ] [ 'PARENT' VARIABLE ]     RecursionNode
 * where       := 'WHERE' expression                                WhereNode
 * join        := [ 'LEFT' [ 'OUTER' ] | 'INNER' ] 'JOIN' source [ index ]
 *                'ON' expression let* set* [ where ]               JoinNode, JoinConditionNode
 * groupBy     := 'GROUP' 'BY' groupKey ( ',' groupKey )* [ 'GROUP' 'AS' NAME ]
 *                let* set* [ 'HAVING' expression ]                 GroupByNode, HavingNode
 * groupKey    := expression [ 'AS' NAME ]                          GroupByKeyNode
 * orderBy     := 'ORDER' 'BY' expression [ 'ASC' | 'DESC' ] ( ',' expression [ 'ASC' | 'DESC' ] )*
 *                                                                  OrderByNode, reversed for DESC
 * content     := 'if' '(' expression ')' content ( 'else' 'if' '(' expression ')' content )*
 *                [ 'else' content ]                                MultiConditionAssignContentNode: one
 *                                                                  ConditionalAssignContentNode per if
 *              | '{' [ item ( ',' item )* [ ',' ] ] '}'            BlockNode
 *              | '[' [ '...' | '@' '...' ] [ content ( ',' content )* ] ']'
 *                                                                  ArrayNode (NONE, UNION_ALL,
 *                                                                  UNION_ALL_ENTRY), ArrayItemNode
 *              | query                                             sub-query, QueryNode
 *              | expression                                        ExpressionNode
 * item        := annotation* ( NAME | ESCAPED_NAME ) '=' content   AssignNode, the name as written
 *              | let | set | '*'                                   AssignAllNode for '*'
 * annotation  := '@' NAME [ '(' [ NAME '=' expression ( ',' NAME '=' expression )* ] ')' ]
 *                                                                  MqlAnnotationNode, BLOCK_ASSIGN
 * primary     := ... of the expressions, and:
 *              | '(' query ')'                                     BaseQueryELNode (EXTERNAL)
 *              | PWITH_NAME '(' [ statement ( ',' statement )* ] ')'
 *                                                                  ParameterizedWithCallNode (EXTERNAL)
 *              | path with a predicate '[' expression ']' that is not an index or a quoted key
 *                                                                  HPathNodeWithPredicates (EXTERNAL)
 * </pre>
 *
 * The query keywords (in quotes above, the expression keywords excepted) are names whatever their
 * case, read as keywords only where a keyword may stand, so that fields keep these names. A content
 * is a query when it starts with WITH, SET, FROM or SELECT followed by what these clauses take; it
 * then ends with its select, or its last UNION ALL select. A content starting with '{' or '[' is a
 * block or an array, whereas inside an expression these are expression blocks and arrays. In each
 * clause the LETs come before the SETs. A parameterized WITH is known from its declaration on, and
 * its calls are parameterized WITH calls; other calls name functions, and when the functions are
 * known an unknown one is a syntax error of type UNKNOWN_FUNCTION.
 * <p>
 * The rules of the model (select and select entry not mixed in a query, unique group key aliases,
 * parameterized WITH in the root query only), the annotations and the SET targets are checked while
 * parsing; a failed check raises a {@link MqlModelException} or a {@link MqlParserException} with
 * the range of the fault. With no model ({@link #setNoModel(boolean)}) the script is only read, and
 * these checks are not made.
 */
public class MapLangParser {

    /**
     * These keywords are compared ignoring case through isWord, so the spelling here does not
     * matter.
     */
    private static final String KEYWORD_WITH = "WITH";

    private static final String KEYWORD_SET = "SET";

    private static final String KEYWORD_FROM = "FROM";

    private static final String KEYWORD_SELECT = "SELECT";

    private final Grammar grammar;

    /**
     * The default factory; to take effect, a replacement must be set before parsing.
     */
    private MqlModelFactory modelFactory = new DefaultMqlModelFactory();

    private boolean noModel;

    public MapLangParser(Reader reader) {
        grammar = new Grammar(reader);
    }

    /**
     * The content given to the script node and to the errors; also its text is the one read.
     */
    public void setDslContent(DslContent dslContent) {
        grammar.setDslContent(dslContent);
    }

    /**
     * @param noModel
     *            true to only read the tokens of the script, as for highlighting
     */
    public void setNoModel(boolean noModel) {
        this.noModel = noModel;
    }

    public ParsingContext getParsingContext() {
        return grammar.getParsingContext();
    }

    public void setParsingContext(ParsingContext parsingContext) {
        grammar.setParsingContext(parsingContext);
    }

    public void setELNodeFactory(ELNodeFactory nodeFactory) {
        grammar.setELNodeFactory(nodeFactory);
    }

    public void setMqlModelFactory(MqlModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    /**
     * @return the last token read, whose previous tokens are the ones read before it
     */
    public Token getLastConsumedToken() {
        // The cast holds because the lexer creates every token as a Token.
        return (Token) grammar.getLastConsumedToken();
    }

    public ParseExceptionDetails getExceptionDetails(ParseException exception) {
        return grammar.getExceptionDetails(exception);
    }

    /**
     * @return the script, or null with no model
     */
    public ScriptNode parseScript() throws ParseException {
        // With no model the whole script is still read and checked for syntax, but null is
        // returned.
        return grammar.parseScript();
    }

    /**
     * Reads the whole text as one expression, which is a path when the text is a path.
     */
    public ELNode parsePath() throws ParseException {
        return grammar.parseWholeExpression();
    }

    /**
     * Lexer of the expressions, with the symbol "..." and the tokens of this parser.
     */
    private static class Lexer extends ExprLexer {

        private String[] symbols;

        Lexer(String text) {
            super(text);
        }

        @Override
        protected String[] getSymbols() {
            // The array is built once per lexer: the expression symbols with "..." appended after
            // them.
            if (symbols == null) {
                String[] exprSymbols = super.getSymbols();
                symbols = new String[exprSymbols.length + 1];
                System.arraycopy(exprSymbols, 0, symbols, 0, exprSymbols.length);
                symbols[exprSymbols.length] = "...";
            }
            return symbols;
        }

        @Override
        protected ExprToken createToken(Kind kind, String image, int beginOffset, int endOffset, int beginLine,
                int beginColumn, int endLine, int endColumn) {
            // Every token is a parser Token, which the casts to Token elsewhere rely on.
            return new Token(kind, image, beginOffset, endOffset, beginLine, beginColumn, endLine, endColumn);
        }
    }

    private class Grammar extends ExprGrammar<ParseException> {

        Grammar(Reader reader) {
            super(reader);
        }

        @Override
        protected ExprLexer createLexer(String text) {
            return new Lexer(text);
        }

        @Override
        protected ParseException createParseException(String message, ExprToken token, List<String> expected) {
            return new ParseException(message, (Token) token, expected);
        }

        // ------------------------------------------------------------------------------ helpers

        private DslContent getDslContent() {
            // With no parsing context there is no content, so errors and the script carry none.
            return getParsingContext() != null ? getParsingContext().getDslContent() : null;
        }

        private MqlParsingContext getMqlParsingContext() {
            // Only an MQL parsing context holds parameterized WITH names and annotation
            // definitions. With any other context, parameterized WITH calls are not recognized and
            // annotations are not checked.
            return getParsingContext() instanceof MqlParsingContext ? (MqlParsingContext) getParsingContext()
                    : null;
        }

        private String mqlExpected(String element) {
            return Messages.getMessage("MqlParser.expected." + element);
        }

        /**
         * @return true when the token is the query keyword, whatever its case
         */
        private boolean isWord(ExprToken token, String word) {
            // Only IDENTIFIER tokens can be keywords, so an escaped name or a variable spelled
            // like a keyword stays a name.
            return token.getKind() == Kind.IDENTIFIER && token.getImage().equalsIgnoreCase(word);
        }

        private boolean isWord(String word) {
            return isWord(current(), word);
        }

        private ExprToken consumeKeyword() {
            Token token = (Token) consume();
            // The mark makes the consumed word read as QUERY_KEYWORD instead of a name.
            token.setQueryKeyword();
            return token;
        }

        /**
         * Consumes the keyword, or fails telling what was expected.
         */
        private ExprToken expectKeyword(String word, String... expected) throws ParseException {
            if (!isWord(word)) {
                // With no expected elements given, the quoted keyword itself is reported as
                // expected.
                throw error(expected.length == 0 ? new String[] { quote(word) } : expected);
            }
            return consumeKeyword();
        }

        private ExprToken expectVariable() throws ParseException {
            if (current().getKind() != Kind.VARIABLE) {
                throw error(mqlExpected("variable"));
            }
            return consume();
        }

        private ExprToken expectName() throws ParseException {
            if (current().getKind() != Kind.IDENTIFIER && current().getKind() != Kind.ESCAPED_NAME) {
                throw error(expected("name"));
            }
            return consume();
        }

        private Range rangeFrom(ExprToken begin) {
            // The range ends at the last consumed token, so call this only after the node's last
            // token is consumed.
            ExprToken end = getLastConsumedToken();
            return new Range(new Location(begin.getBeginLine(), begin.getBeginColumn()),
                    new Location(end.getEndLine(), end.getEndColumn()));
        }

        private <T extends MqlNode> T withRange(T node, ExprToken begin) {
            node.setRange(rangeFrom(begin));
            return node;
        }

        /**
         * Applies a rule of the model; a violation gets the range (when it has none) and the
         * content.
         */
        private void applyModelRule(Runnable rule, Range range) {
            try {
                rule.run();
            } catch (MqlModelException e) {
                // With no model, rule violations are dropped and reading goes on. Otherwise the
                // exception keeps its own range when it has one, since that range is narrower than
                // the node's.
                if (!noModel) {
                    e.setRangeAndDslContent(e.getRange() != null ? e.getRange() : range, getDslContent());
                    throw e;
                }
            }
        }

        private void checkFailed(String message, Range range) {
            if (!noModel) {
                // With no model, a failed check is silently skipped and parsing continues.
                throw new MqlParserException(message, null, getDslContent(), range);
            }
        }

        /**
         * @return true when the token may start an expression (and so a content)
         */
        private boolean canStartExpression(ExprToken token) {
            switch (token.getKind()) {
            case IDENTIFIER:
            case ESCAPED_NAME:
            case VARIABLE:
            case NUMBER:
            case STRING:
            case BYTES:
                return true;
            case KEYWORD:
                // Only these expression keywords can begin a content; any other keyword, such as
                // else, cannot.
                return token.isKeyword("true") || token.isKeyword("false") || token.isKeyword("null")
                        || token.isKeyword("if") || token.isKeyword("switch") || token.isKeyword("not");
            case SYMBOL:
                // "-" starts a negated expression, for example "-1".
                return token.isSymbol("(") || token.isSymbol("[") || token.isSymbol("{") || token.isSymbol("-");
            default:
                return false;
            }
        }

        /**
         * @return true when a query starts at the k-th token: WITH, SET, FROM or SELECT followed by
         *         what the clause takes, and not by what makes the word a path or a call
         */
        private boolean isQueryStart(int k) {
            ExprToken word = token(k);
            ExprToken next = token(k + 1);
            if (word.getKind() != Kind.IDENTIFIER) {
                return false;
            }
            // A word glued to '.', '[', '(' or ':' is a name. For example, "select.total" and
            // "from[0]" are paths, while "FROM (x)" with a space may be a query.
            if (isAdjacent(word, next)
                    && (next.isSymbol(".") || next.isSymbol("[") || next.isSymbol("(") || next.isSymbol(":"))) {
                return false;
            }
            if (isWord(word, KEYWORD_WITH)) {
                // Examples: "WITH $v = ..." or "WITH f( ..." for a parameterized WITH.
                return next.getKind() == Kind.VARIABLE
                        || next.getKind() == Kind.IDENTIFIER && token(k + 2).isSymbol("(");
            }
            if (isWord(word, KEYWORD_SET)) {
                return next.getKind() == Kind.VARIABLE;
            }
            // The next token must be able to begin a content. In "{ a = select }", "select" is
            // followed by '}' and is read as a field path.
            return (isWord(word, KEYWORD_FROM) || isWord(word, KEYWORD_SELECT)) && canStartExpression(next);
        }

        // ------------------------------------------------------------------------------- script

        ScriptNode parseScript() throws ParseException {
            ExprToken begin = current();
            ScriptNode script = modelFactory.createScriptNode(getDslContent());
            // Only the whole script "SELECT *" selects all; anything after the '*' makes it a
            // normal query.
            if (isWord(KEYWORD_SELECT) && token(1).isSymbol("*") && token(2).getKind() == Kind.EOF) {
                consumeKeyword();
                consume();
                script.setSelectAll(true);
            } else if (current().getKind() != Kind.EOF) {
                script.setQueryNode(parseQuery(true));
                if (current().getKind() != Kind.EOF) {
                    // After the root query only UNION ALL or the end may follow.
                    throw error(expected("operator"), quote("UNION ALL"), mqlExpected("end"));
                }
            }
            // EOF is consumed so the script range runs up to it.
            consume();
            withRange(script, begin);
            // The script is built and ranged even with no model, but it is not returned then.
            return noModel ? null : script;
        }

        ELNode parseWholeExpression() throws ParseException {
            ELNode node = parseExpression();
            if (current().getKind() != Kind.EOF) {
                throw error(expected("operator"), mqlExpected("end"));
            }
            consume();
            return node;
        }

        // -------------------------------------------------------------------------------- query

        /**
         * query := ( with | set )* select ( 'UNION' 'ALL' select )*
         */
        private QueryNode parseQuery(boolean root) throws ParseException {
            ExprToken begin = current();
            QueryNode query = modelFactory.createQueryNode(root);
            while (true) {
                if (isWord(KEYWORD_WITH)) {
                    parseWith(query);
                } else if (isWord(KEYWORD_SET) && token(1).getKind() == Kind.VARIABLE) {
                    query.addSetNode(parseSet());
                } else {
                    break;
                }
            }
            while (true) {
                SelectNode select = parseSelect();
                // The model rule keeps plain selects and select entries from mixing in one query;
                // a violation gets this select's range.
                applyModelRule(() -> query.addSelectNode(select), select.getRange());
                // A UNION not followed by ALL ends the query.
                if (!isWord("UNION") || !isWord(token(1), "ALL")) {
                    break;
                }
                consumeKeyword();
                consumeKeyword();
            }
            return withRange(query, begin);
        }

        /**
         * with := 'WITH' VARIABLE '=' content | 'WITH' NAME '(' [ NAME ( ',' NAME )* ] ')' '='
         * content
         */
        private void parseWith(QueryNode query) throws ParseException {
            ExprToken begin = consumeKeyword();
            if (current().getKind() == Kind.VARIABLE) {
                WithNode with = modelFactory.createWithNode();
                with.setVariable(consume().getImage());
                expectSymbol("=", false);
                parseContent(with);
                query.addWithNode(withRange(with, begin));
                return;
            }
            if (current().getKind() != Kind.IDENTIFIER || !token(1).isSymbol("(")) {
                throw error(mqlExpected("variable"), expected("name"));
            }
            ExprToken name = consume();
            ParameterizedWithNode with = modelFactory.createParameterizedWithNode();
            with.setMethodName(name.getImage());
            // The node is added before its parameters and content are read, so a parameterized
            // WITH outside the root query fails at its name.
            applyModelRule(() -> query.addParameterizedWithNode(with), rangeFrom(begin));
            // known from here on, so that the content may call it
            if (getMqlParsingContext() != null) {
                getMqlParsingContext().addParameterizedWithName(name.getImage());
            }
            // This consumes the '(' checked above.
            consume();
            // An empty parameter list is allowed, as in "WITH f() = ...".
            if (!consumeSymbol(")")) {
                do {
                    ExprToken parameter = current();
                    // Parameters are plain identifiers; escaped names and variables are refused.
                    if (parameter.getKind() != Kind.IDENTIFIER) {
                        throw error(expected("name"));
                    }
                    consume();
                    with.addParameterNode(setRange(createNode(ELNodeType.HPATH, parameter.getImage()), parameter));
                } while (consumeSymbol(","));
                expectSymbol(")", false);
            }
            expectSymbol("=", false);
            parseContent(with);
            withRange(with, begin);
        }

        /**
         * let := 'LET' VARIABLE '=' expression
         */
        private LetNode parseLet() throws ParseException {
            ExprToken begin = consumeKeyword();
            LetNode let = modelFactory.createLetNode();
            let.setVariable(expectVariable().getImage());
            expectSymbol("=", false);
            let.setELNode(parseExpression());
            return withRange(let, begin);
        }

        /**
         * set := 'SET' target '=' expression, where the target is a variable, with predicates after
         * it or not: $v, $v[1], $v[$key].
         */
        private SetNode parseSet() throws ParseException {
            ExprToken begin = consumeKeyword();
            ExprToken targetBegin = current();
            // Grammar.parsePath reads only the target path, leaving the '=' for expectSymbol.
            // Callers have already checked that a variable starts the target.
            ELNode target = parsePath();
            HPathNodeWithPredicates hpath;
            if (target instanceof HPathNodeWithPredicates) {
                hpath = (HPathNodeWithPredicates) target;
            } else {
                hpath = getELNodeFactory().create(ELNodeType.EXTERNAL, target.getImage(),
                        HPathNodeWithPredicates.class);
                hpath.addPathNode(target);
            }
            SetNode set = modelFactory.createSetNode();
            if (isVariableTarget(hpath.getSingleHPathNode())) {
                set.setHpathNodeWithPredicates(hpath);
            } else {
                // With no model an invalid target is skipped: the set has no target, but its
                // expression is still read.
                checkFailed(Messages.getMessage("MqlParserError.invalidSetTarget", target.toString()),
                        rangeFrom(targetBegin));
            }
            expectSymbol("=", false);
            set.setELNode(parseExpression());
            return withRange(set, begin);
        }

        /**
         * @return true for a variable, or a path made of a variable and predicates
         */
        private boolean isVariableTarget(ELNode pathNode) {
            if (pathNode.getType() == ELNodeType.VARIABLE) {
                return true;
            }
            // A single node with predicates is a variable target when the '[' comes before any
            // '.'. So "$v[0]" qualifies, while "$v.a[0]" and "$v.a" do not.
            String image = pathNode.getImage();
            int predicate = image.indexOf('[');
            return image.startsWith("$") && predicate > 0 && image.lastIndexOf('.', predicate) < 0;
        }

        // ------------------------------------------------------------------------------- select

        /**
         * select := [ from [ orderBy ] [ 'OFFSET' expression ] [ 'LIMIT' expression ] ] 'SELECT' [
         * 'ENTRY' ] content
         */
        private SelectNode parseSelect() throws ParseException {
            ExprToken begin = current();
            SelectNode select = modelFactory.createSelectNode();
            if (isWord(KEYWORD_FROM)) {
                select.setFromNode(parseFrom());
                // ORDER BY, OFFSET and LIMIT come only after a FROM, and only in this order.
                if (isWord("ORDER") && isWord(token(1), "BY")) {
                    parseOrderBy(select);
                }
                if (isWord("OFFSET")) {
                    ExprToken offsetBegin = consumeKeyword();
                    select.setOffsetNode(withRange(modelFactory.createOffsetNode(parseExpression()), offsetBegin));
                }
                if (isWord("LIMIT")) {
                    ExprToken limitBegin = consumeKeyword();
                    select.setLimitNode(withRange(modelFactory.createLimitNode(parseExpression()), limitBegin));
                }
                expectKeyword(KEYWORD_SELECT, expected("operator"), mqlExpected("clause"), quote(KEYWORD_SELECT));
            } else {
                expectKeyword(KEYWORD_SELECT, quote(KEYWORD_WITH), quote(KEYWORD_SET), quote(KEYWORD_FROM),
                        quote(KEYWORD_SELECT));
            }
            ExprToken next = token(1);
            // ENTRY means map entries only when a content follows and ENTRY is not glued to '.',
            // '[' or '('. In "SELECT entry.key" and "SELECT entry", entry is a name.
            boolean entryPath = isAdjacent(current(), next)
                    && (next.isSymbol(".") || next.isSymbol("[") || next.isSymbol("("));
            if (isWord("ENTRY") && canStartExpression(next) && !entryPath) {
                consumeKeyword();
                select.setMapEntry(true);
            }
            parseContent(select);
            return withRange(select, begin);
        }

        /**
         * orderBy := 'ORDER' 'BY' expression [ 'ASC' | 'DESC' ] ( ',' expression [ 'ASC' | 'DESC'
         * ] )*
         */
        private void parseOrderBy(SelectNode select) throws ParseException {
            // ORDER and BY were checked by the caller.
            consumeKeyword();
            consumeKeyword();
            do {
                ExprToken begin = current();
                ELNode key = parseExpression();
                boolean reversed = false;
                // Without DESC the order is ascending; ASC is only consumed.
                if (isWord("DESC")) {
                    consumeKeyword();
                    reversed = true;
                } else if (isWord("ASC")) {
                    consumeKeyword();
                }
                select.addOrderByNode(withRange(modelFactory.createOrderByNode(key, reversed), begin));
            } while (consumeSymbol(","));
        }

        /**
         * from := 'FROM' iteration let* set* [ where ] unnest* [ join ] [ groupBy ]
         */
        private FromNode parseFrom() throws ParseException {
            ExprToken begin = consumeKeyword();
            FromNode from = modelFactory.createFromNode();
            parseIteration(from);
            parseLetSetWhere(from);
            // Each UNNEST is nested in the previous one, forming the chain FROM, UNNEST, UNNEST.
            NestedIterationNode parent = from;
            while (isWord("UNNEST")) {
                UnnestNode unnest = parseUnnest();
                parent.setUnnestNode(unnest);
                parent = unnest;
            }
            // One join at most, after the unnests. LEFT needs JOIN or OUTER JOIN after it and
            // INNER needs JOIN; otherwise these words are not read as a join.
            if (isWord("JOIN") || isWord("INNER") && isWord(token(1), "JOIN") || isWord("LEFT") && isJoinAt(1)) {
                from.setJoinNode(parseJoin());
            }
            if (isWord("GROUP") && isWord(token(1), "BY")) {
                from.setGroupByNode(parseGroupBy());
            }
            return withRange(from, begin);
        }

        private boolean isJoinAt(int k) {
            return isWord(token(k), "JOIN") || isWord(token(k), "OUTER") && isWord(token(k + 1), "JOIN");
        }

        /**
         * unnest := 'UNNEST' iteration let* set* [ where ]
         */
        private UnnestNode parseUnnest() throws ParseException {
            ExprToken begin = consumeKeyword();
            UnnestNode unnest = modelFactory.createUnnestNode();
            parseIteration(unnest);
            parseLetSetWhere(unnest);
            return withRange(unnest, begin);
        }

        /**
         * iteration := source ( ',' source )* [ index ] [ recursion ]
         */
        private void parseIteration(NestedIterationNode iteration) throws ParseException {
            // The first IterParam comes with the iteration node; further sources are chained to it
            // through setNext.
            IterParam last = iteration.getIterParam();
            parseSource(last);
            while (consumeSymbol(",")) {
                IterParam next = modelFactory.createIterParam();
                parseSource(next);
                last.setNext(next);
                last = next;
            }
            parseIndex(iteration);
            if (isWord("RECURSIVE")) {
                // The recursion starts from the first source path only.
                iteration.setRecursionNode(parseRecursion(iteration.getIterParam()));
            }
        }

        /**
         * source := expression [ 'AS' NAME ]
         */
        private void parseSource(IterParam iterParam) throws ParseException {
            ExprToken begin = current();
            ELNode source = parseExpression();
            iterParam.setSourceNode(source);
            // The source path is set only for a plain path or a variable; the source range is
            // always set.
            if (source.getType() == ELNodeType.HPATH || source.getType() == ELNodeType.VARIABLE) {
                iterParam.setSourceHPath(source.getImage());
            }
            iterParam.setSourceHPathRange(rangeFrom(begin));
            if (isWord("AS")) {
                consumeKeyword();
                ExprToken alias = expectName();
                iterParam.setAlias(alias.getImage());
                iterParam.setAliasRange(alias.getRange());
            }
        }

        /**
         * index := 'INDEX' VARIABLE [ '=' expression ]
         */
        private void parseIndex(IterationNode iteration) throws ParseException {
            if (!isWord("INDEX")) {
                return;
            }
            ExprToken begin = consumeKeyword();
            IndexVariableNode index = modelFactory.createIndexVariableNode(expectVariable().getImage());
            // The start node is always set, as an empty ROOT when no "= expression" follows. It
            // gets a range only when a start value is given.
            ELNode start = createNode(ELNodeType.ROOT, null);
            if (consumeSymbol("=")) {
                ExprToken startBegin = current();
                start.addChild(parseExpression());
                setRange(start, startBegin);
            }
            index.setELNode(start);
            iteration.setIndexVariableNode(withRange(index, begin));
        }

        /**
         * recursion := 'RECURSIVE' [ 'ON' path ] [ 'DEPTH' VARIABLE ] [ 'PARENT' VARIABLE ]
         */
        private RecursionNode parseRecursion(IterParam iterParam) throws ParseException {
            ExprToken begin = consumeKeyword();
            RecursionNode recursion = modelFactory.createRecursionNode();
            // The default recursion path is the source path, which may be unset when the source is
            // not a path; ON replaces it.
            recursion.setSourceHPath(iterParam.getSourceHPath());
            if (isWord("ON")) {
                consumeKeyword();
                // This check comes before parsePath, which consumes whatever token is current; a
                // variable is not accepted.
                if (current().getKind() != Kind.IDENTIFIER && current().getKind() != Kind.ESCAPED_NAME) {
                    throw error(mqlExpected("path"));
                }
                ExprToken pathBegin = current();
                ELNode path = parsePath();
                // A path with other predicates is refused, and the error points at its start.
                if (path.getType() != ELNodeType.HPATH) {
                    throw error(pathBegin, mqlExpected("path"));
                }
                recursion.setSourceHPath(path.getImage());
                recursion.setRecursiveOn(true);
            }
            // DEPTH and PARENT count only when a variable follows them, and only in this order.
            if (isWord("DEPTH") && token(1).getKind() == Kind.VARIABLE) {
                consumeKeyword();
                recursion.setDepthVariable(consume().getImage());
            }
            if (isWord("PARENT") && token(1).getKind() == Kind.VARIABLE) {
                consumeKeyword();
                recursion.setParentVariable(consume().getImage());
            }
            return withRange(recursion, begin);
        }

        /**
         * let* set* [ where ]
         */
        private void parseLetSetWhere(IterationNode iteration) throws ParseException {
            // LETs come before SETs, which come before WHERE; a LET after a SET is not read here.
            // A following variable is required, so "let" or "set" can still be names.
            while (isWord("LET") && token(1).getKind() == Kind.VARIABLE) {
                iteration.addLetNode(parseLet());
            }
            while (isWord(KEYWORD_SET) && token(1).getKind() == Kind.VARIABLE) {
                iteration.addSetNode(parseSet());
            }
            if (isWord("WHERE")) {
                ExprToken begin = consumeKeyword();
                iteration.setWhereNode(withRange(modelFactory.createWhereNode(parseExpression()), begin));
            }
        }

        /**
         * join := [ 'LEFT' [ 'OUTER' ] | 'INNER' ] 'JOIN' source [ index ] 'ON' expression let*
         * set* [ where ]
         */
        private JoinNode parseJoin() throws ParseException {
            ExprToken begin = current();
            JoinNode join = modelFactory.createJoinNode();
            if (isWord("LEFT")) {
                consumeKeyword();
                if (isWord("OUTER")) {
                    consumeKeyword();
                }
                join.setLeftOuter(true);
            } else if (isWord("INNER")) {
                consumeKeyword();
            }
            // This consumes JOIN, which parseFrom has checked.
            consumeKeyword();
            parseSource(join.getIterParam());
            parseIndex(join);
            // Missing ON also lists AS and INDEX, since the source could have continued with
            // either.
            ExprToken on = expectKeyword("ON", expected("operator"), quote("AS"), quote("INDEX"), quote("ON"));
            join.setJoinConditionNode(withRange(modelFactory.createJoinConditionNode(parseExpression()), on));
            parseLetSetWhere(join);
            return withRange(join, begin);
        }

        /**
         * groupBy := 'GROUP' 'BY' groupKey ( ',' groupKey )* [ 'GROUP' 'AS' NAME ] let* set* [
         * 'HAVING' expression ]
         */
        private GroupByNode parseGroupBy() throws ParseException {
            ExprToken begin = consumeKeyword();
            consumeKeyword();
            GroupByNode groupBy = modelFactory.createGroupByNode();
            do {
                ExprToken keyBegin = current();
                GroupByKeyNode key = modelFactory.createGroupByKeyNode();
                key.setELNode(parseExpression());
                if (isWord("AS")) {
                    consumeKeyword();
                    ExprToken alias = expectName();
                    key.setAlias(alias.getImage());
                    key.setAliasRange(alias.getRange());
                }
                withRange(key, keyBegin);
                // The model rule keeps group key aliases unique; a violation gets the key's range.
                applyModelRule(() -> groupBy.addGroupByKey(key), key.getRange());
            } while (consumeSymbol(","));
            // GROUP AS is told apart from GROUP BY by its second word, and only one is read, after
            // the keys.
            if (isWord("GROUP") && isWord(token(1), "AS")) {
                consumeKeyword();
                consumeKeyword();
                ExprToken name = expectName();
                groupBy.setGroupAs(name.getImage());
                groupBy.setGroupAsAliasRange(name.getRange());
            }
            while (isWord("LET") && token(1).getKind() == Kind.VARIABLE) {
                groupBy.addLetNode(parseLet());
            }
            while (isWord(KEYWORD_SET) && token(1).getKind() == Kind.VARIABLE) {
                groupBy.addSetNode(parseSet());
            }
            if (isWord("HAVING")) {
                ExprToken having = consumeKeyword();
                groupBy.setHavingNode(withRange(modelFactory.createHavingNode(parseExpression()), having));
            }
            return withRange(groupBy, begin);
        }

        // ------------------------------------------------------------------------------ content

        /**
         * Parses the content of the holder: its conditional branches, or its only content.
         */
        private void parseContent(AbstractConditionalAssignHolder holder) throws ParseException {
            ExprToken begin = current();
            MultiConditionAssignContentNode content = modelFactory.createMultiConditionAssignContentNode();
            // The holder always gets a multi-condition node, holding either the branches or the
            // single content.
            if (current().isKeyword("if")) {
                parseConditions(content);
            } else {
                content.setAssignContentNode(parseAssignContent(modelFactory.createAssignContentNode()));
            }
            holder.setMultiConditionAssignContentNode(withRange(content, begin));
        }

        /**
         * 'if' '(' expression ')' content ( 'else' 'if' '(' expression ')' content )* [ 'else'
         * content ]
         */
        private void parseConditions(MultiConditionAssignContentNode content) throws ParseException {
            while (true) {
                // This consumes the 'if', both on the first pass and after an 'else'.
                ExprToken begin = consume();
                expectSymbol("(", false);
                ConditionalAssignContentNode branch = modelFactory.createConditionalAssignContentNode();
                branch.setConditionNode(parseExpression());
                expectSymbol(")", true);
                parseAssignContent(branch);
                content.addConditionalAssignContentNode(withRange(branch, begin));
                // Without a trailing else there is no default content.
                if (!current().isKeyword("else")) {
                    return;
                }
                consume();
                // An 'else' not followed by 'if' gives the default content and ends the chain.
                if (!current().isKeyword("if")) {
                    content.setAssignContentNode(parseAssignContent(modelFactory.createAssignContentNode()));
                    return;
                }
            }
        }

        /**
         * content, except its top conditions
         */
        private AssignContentNode parseAssignContent(AssignContentNode content) throws ParseException {
            ExprToken begin = current();
            // A nested if takes the following else first, so in "if (a) if (b) x else y" the else
            // belongs to "if (b)".
            if (begin.isKeyword("if")) {
                MultiConditionAssignContentNode conditions = modelFactory.createMultiConditionAssignContentNode();
                parseConditions(conditions);
                content.setMultiCondAssignContentNode(withRange(conditions, begin));
            } else if (begin.isSymbol("{")) {
                content.setBlockNode(parseBlockContent());
            } else if (begin.isSymbol("[")) {
                content.setArrayNode(parseArrayContent());
            } else if (isQueryStart(0)) {
                content.setQueryNode(parseQuery(false));
            } else if (canStartExpression(begin)) {
                ELNode expression = parseExpression();
                content.setExpressionNode(withRange(modelFactory.createExpressionNode(expression), begin));
            } else {
                throw error(mqlExpected("content"));
            }
            return withRange(content, begin);
        }

        /**
         * '{' [ item ( ',' item )* [ ',' ] ] '}'
         */
        private BlockNode parseBlockContent() throws ParseException {
            ExprToken begin = consume();
            BlockNode block = modelFactory.createBlockNode();
            // Both "{}" and a trailing comma, as in "{ a = 1, }", are accepted.
            while (!current().isSymbol("}")) {
                block.addMqlNode(parseBlockItem());
                if (!consumeSymbol(",")) {
                    break;
                }
            }
            if (!consumeSymbol("}")) {
                throw error(expected("operator"), quote(","), quote("}"));
            }
            return withRange(block, begin);
        }

        /**
         * item := annotation* ( NAME | ESCAPED_NAME ) '=' content | let | set | '*'
         */
        private MqlNode parseBlockItem() throws ParseException {
            ExprToken begin = current();
            if (begin.isSymbol("*")) {
                consume();
                return withRange(modelFactory.createAssignAllNode(), begin);
            }
            // LET and SET count only when a variable follows; otherwise "let = 1" assigns a field
            // named let.
            if (isWord("LET") && token(1).getKind() == Kind.VARIABLE) {
                return parseLet();
            }
            if (isWord(KEYWORD_SET) && token(1).getKind() == Kind.VARIABLE) {
                return parseSet();
            }
            AssignNode assign = modelFactory.createAssignNode();
            while (current().isSymbol("@")) {
                assign.addAnnotation(parseAnnotation());
            }
            if (current().getKind() != Kind.IDENTIFIER && current().getKind() != Kind.ESCAPED_NAME) {
                // Only when no annotation was read can '*' or '}' also stand here.
                throw error(begin == current() ? new String[] { mqlExpected("fieldName"), quote("*"), quote("}") }
                        : new String[] { mqlExpected("fieldName") });
            }
            ExprToken field = consume();
            assign.setTargetFieldName(field.getImage());
            assign.setTargetFieldRange(field.getRange());
            expectSymbol("=", false);
            parseContent(assign);
            // Annotations are checked only after the content is read; each error takes the range
            // of its annotation.
            checkAnnotations(assign.getAnnotations());
            return withRange(assign, begin);
        }

        /**
         * annotation := '@' NAME [ '(' [ NAME '=' expression ( ',' NAME '=' expression )* ] ')' ]
         */
        private MqlAnnotationNode parseAnnotation() throws ParseException {
            ExprToken begin = consume();
            MqlAnnotationNode annotation = modelFactory.createAnnotationNode();
            annotation.setName(expectName().getImage());
            annotation.setType(AnnotationType.BLOCK_ASSIGN);
            // "@a" and "@a()" both give an annotation with no parameters.
            if (consumeSymbol("(") && !consumeSymbol(")")) {
                do {
                    MqlAnnotationParamNode parameter = modelFactory.createAnnotationParamNode();
                    parameter.setName(expectName().getImage());
                    expectSymbol("=", false);
                    parameter.setELNode(parseExpression());
                    annotation.addParameter(parameter);
                } while (consumeSymbol(","));
                if (!consumeSymbol(")")) {
                    throw error(expected("operator"), quote(","), quote(")"));
                }
            }
            annotation.setRange(rangeFrom(begin));
            return annotation;
        }

        /**
         * Checks the annotations of an element against the defined ones, when they are known.
         */
        private void checkAnnotations(List<MqlAnnotationNode> annotations) {
            DsqlAnnotations definitions = getMqlParsingContext() != null
                    ? getMqlParsingContext().getDsqlAnnotations()
                    : null;
            if (definitions == null) {
                return;
            }
            // Singleton names are compared ignoring case, using lowercase in the root locale so
            // the user's locale cannot change the letters.
            Set<String> singletons = new HashSet<>();
            for (MqlAnnotationNode annotation : annotations) {
                String name = annotation.getName();
                Range range = annotation.getRange();
                if (!definitions.isDefinedAnnotation(name)) {
                    checkFailed(Messages.getMessage("MqlParserError.unknownAnnotation", name), range);
                    // The parameters of an unknown annotation are not checked.
                    continue;
                }
                if (definitions.isSingletonAnnotation(name) && !singletons.add(name.toLowerCase(Locale.ROOT))) {
                    checkFailed(Messages.getMessage("MqlParserError.duplicateAnnotation", name), range);
                }
                for (MqlAnnotationParamNode parameter : annotation.getParameters()) {
                    // The enabled parameter is accepted on any annotation.
                    if (DsqlAnnotations.isEnabledParameter(parameter)) {
                        continue;
                    }
                    if (!definitions.isAnnotationWithParameters(name)
                            || !definitions.isSupportedParameter(name, parameter.getName())) {
                        checkFailed(Messages.getMessage("MqlParserError.unsupportedAnnotationParameter", name,
                                parameter.getName()), range);
                    }
                }
                String[] mandatoryParameters = definitions.getMandatoryAnnotationParameters(name);
                for (int i = 0; mandatoryParameters != null && i < mandatoryParameters.length; i++) {
                    String mandatory = mandatoryParameters[i];
                    // Mandatory parameter names are matched ignoring case.
                    if (annotation.getParameters().stream().noneMatch(p -> p.getName().equalsIgnoreCase(mandatory))) {
                        checkFailed(Messages.getMessage("MqlParserError.missingAnnotationParameter", name, mandatory),
                                range);
                    }
                }
            }
        }

        /**
         * '[' [ '...' | '@' '...' ] [ content ( ',' content )* ] ']'
         */
        private ArrayNode parseArrayContent() throws ParseException {
            ExprToken begin = consume();
            ArrayNode array = modelFactory.createArrayNode();
            // "@..." is tested before "...". The result is "[@...]" for UNION_ALL_ENTRY, "[...]"
            // for UNION_ALL, and no merge otherwise.
            if (current().isSymbol("@") && token(1).isSymbol("...")) {
                consume();
                consume();
                array.setMergeType(ArrayNode.MergeType.UNION_ALL_ENTRY);
            } else if (consumeSymbol("...")) {
                array.setMergeType(ArrayNode.MergeType.UNION_ALL);
            }
            // "[]" and "[...]" are empty arrays; unlike blocks, a trailing comma is not accepted.
            if (!consumeSymbol("]")) {
                do {
                    ExprToken itemBegin = current();
                    ArrayItemNode item = modelFactory.createArrayItemNode();
                    parseContent(item);
                    array.addItemNode(withRange(item, itemBegin));
                } while (consumeSymbol(","));
                if (!consumeSymbol("]")) {
                    throw error(expected("operator"), quote(","), quote("]"));
                }
            }
            return withRange(array, begin);
        }

        // -------------------------------------------------------------------------- expressions

        /**
         * The sub-query and the parameterized WITH call; paths are read by {@link #parsePath()}.
         */
        @Override
        protected ELNode parsePrimaryExtension() throws ParseException {
            ExprToken begin = current();
            // '(' begins a sub-query only when a query starts after it; otherwise the grammar
            // reads a parenthesized expression.
            if (begin.isSymbol("(") && isQueryStart(1)) {
                consume();
                QueryNode query = parseQuery(false);
                if (!consumeSymbol(")")) {
                    throw error(expected("operator"), quote("UNION ALL"), quote(")"));
                }
                // The node image is the query exported as script text inside parentheses.
                String image = "( " + new MqlScriptExporter(false, null, true).exportAsString(query) + " )";
                BaseQueryELNode node = getELNodeFactory().create(ELNodeType.EXTERNAL, image, BaseQueryELNode.class);
                // the query node first: the range is given to it too
                node.setQueryNode(query);
                return setRange(node, begin);
            }
            // Only names declared by an earlier WITH are recognized. A call before the declaration
            // is a function call and can fail as UNKNOWN_FUNCTION.
            if (begin.getKind() == Kind.IDENTIFIER && token(1).isSymbol("(") && getMqlParsingContext() != null
                    && getMqlParsingContext().isParameterizedWithName(begin.getImage())) {
                consume();
                consume();
                ParameterizedWithCallNode node = getELNodeFactory().create(ELNodeType.EXTERNAL, begin.getImage(),
                        ParameterizedWithCallNode.class);
                node.setNameRange(begin.getRange());
                if (!consumeSymbol(")")) {
                    do {
                        // Arguments are statements, not only expressions.
                        node.addChild(parseStatement());
                    } while (consumeSymbol(","));
                    if (!consumeSymbol(")")) {
                        throw error(expected("operator"), quote(","), quote(")"));
                    }
                }
                return setRange(node, begin);
            }
            // Null lets the grammar read its own primaries.
            return null;
        }

        /**
         * A call of a function; an unknown function is an error when the functions are known.
         */
        @Override
        protected ELNode parseCall() throws ParseException {
            ExprToken begin = current();
            ELNode call = super.parseCall();
            DSLFunctions functions = getParsingContext() != null ? getParsingContext().getDslFunctions() : null;
            String name = call.getImage();
            // The check runs only when the functions are known; Java call and new names are
            // accepted without a lookup.
            if (call.getType() == ELNodeType.FUNCTION_CALL && functions != null && functions.getFunction(name) == null
                    && !JavaFunction.isJavaCall(name) && !JavaFunction.isJavaNew(name)) {
                List<String> expected = List.of(mqlExpected("function"));
                ParseExceptionDetails details = new ParseExceptionDetails(begin.getRange(), begin.getImage(),
                        expected);
                String message = new MqlParserErrorMessageProvider(getParsingContext()).getErrorMessage(details,
                        getDslContent());
                // The error points at the call name and carries the number of arguments read.
                throw new ParseException(message, (Token) begin, expected, ParserExceptionType.UNKNOWN_FUNCTION,
                        call.getNbrOfChildren());
            }
            return call;
        }

        /**
         * path := ( NAME | ESCAPED_NAME | VARIABLE ) ( '.' step | '[' predicate ']' )*. While the
         * predicates are indexes or quoted keys, the path is one HPATH (or VARIABLE) node, as in
         * expressions; from the first other predicate on, the path is an
         * HPathNodeWithPredicates: its parts between such predicates are HPATH (or VARIABLE)
         * nodes, and each such predicate is a ROOT node holding the predicate expression.
         */
        @Override
        protected ELNode parsePath() throws ParseException {
            // The first token is consumed whatever it is; callers check its kind.
            ExprToken begin = consume();
            ExprToken partBegin = begin;
            StringBuilder image = new StringBuilder(begin.getImage());
            boolean steps = false;
            List<ELNode> parts = null;
            // Only glued tokens continue the path, so "a .b" ends after "a".
            while (isAdjacent(getLastConsumedToken(), current())) {
                if (current().isSymbol(".")) {
                    consume();
                    // After a predicate the image is empty, so "$v[$k].a" starts a new part "a"
                    // without a leading dot.
                    if (image.length() == 0) {
                        partBegin = current();
                        image.append(parsePathStep());
                    } else {
                        image.append('.').append(parsePathStep());
                    }
                    steps = true;
                } else if (current().isSymbol("[")) {
                    // An index or quoted key stays in the image only after a step. Right after
                    // another predicate, as in "$v[$k][0]", it becomes a ROOT predicate.
                    if (image.length() > 0 && isPathPredicate()) {
                        image.append(parsePathPredicate());
                        steps = true;
                        continue;
                    }
                    if (parts == null) {
                        parts = new ArrayList<>();
                    }
                    if (image.length() > 0) {
                        parts.add(createPathPart(image.toString(), partBegin, steps));
                        // The image is reset so the next part starts fresh.
                        image.setLength(0);
                    }
                    consume();
                    ExprToken predicateBegin = current();
                    ELNode predicate = createNode(ELNodeType.ROOT, null);
                    predicate.addChild(parseExpression());
                    setRange(predicate, predicateBegin);
                    expectSymbol("]", true);
                    parts.add(predicate);
                } else {
                    break;
                }
            }
            if (parts == null) {
                // With only indexes or quoted keys, the whole path is one node; for example,
                // "a.b[0]" is one HPATH.
                return createPathPart(image.toString(), begin, steps);
            }
            if (image.length() > 0) {
                parts.add(createPathPart(image.toString(), partBegin, steps));
            }
            StringBuilder path = new StringBuilder();
            for (ELNode part : parts) {
                // The image joins the parts, so "$v[$k].a" reads as "$v[$k].a" with each predicate
                // shown by its expression.
                if (part.getType() == ELNodeType.ROOT) {
                    path.append('[').append(part.getChild(0)).append(']');
                } else {
                    path.append(path.length() > 0 ? "." : "").append(part.getImage());
                }
            }
            HPathNodeWithPredicates node = getELNodeFactory().create(ELNodeType.EXTERNAL, path.toString(),
                    HPathNodeWithPredicates.class);
            for (ELNode part : parts) {
                if (part.getType() == ELNodeType.ROOT) {
                    node.addArrayPredicate(part);
                } else {
                    node.addPathNode(part);
                }
            }
            return setRange(node, begin);
        }

        /**
         * @return true when an index, a quoted key or nothing stands between the brackets
         */
        private boolean isPathPredicate() {
            // The current token is the '[', so the bracket content starts at token(1).
            ExprToken token = token(1);
            if (token.isSymbol("]")) {
                return true;
            }
            // Only digits count as an index, so "[1.5]" or "[-1]" becomes a predicate.
            boolean index = token.getKind() == Kind.NUMBER && token.getImage().chars().allMatch(Character::isDigit);
            return (index || token.getKind() == Kind.STRING) && token(2).isSymbol("]");
        }

        private ELNode createPathPart(String image, ExprToken begin, boolean steps) {
            // A lone variable stays a VARIABLE, so "$v" is a VARIABLE while "$v.a", and any part
            // after a predicate, is an HPATH.
            ELNodeType type = begin.getKind() == Kind.VARIABLE && !steps ? ELNodeType.VARIABLE : ELNodeType.HPATH;
            return setRange(createNode(type, image), begin);
        }
    }
}
