package org.talend.maplang.el.parser.internal;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.CustomOpFunction.Kind;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DefaultParserErrorMessageProvider;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Messages;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.DefaultELNodeFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Hand-written precedence-climbing parser of the expression language, over the tokens of
 * {@link ExprLexer}. A language that embeds expressions extends it: its own keywords and symbols
 * through {@link #createLexer(String)}, its own primaries through {@link #parsePrimaryExtension()},
 * its calls through {@link #createCallNode(String, List)}, and it calls {@link #parseExpression()}
 * where an expression stands. Every node is made by the node factory and gets a range.
 *
 * <pre>
 * root        := statements EOF                                   ROOT
 * statements  := statement ( ';' statement )* [ ';' ]
 * statement   := expression [ '=' statement ]                      ASSIGN [target, value]; the
 *                                                                  target must be a path or a variable
 * expression  := or
 * or          := and ( 'or' and )*                                 OR, one node for the whole chain
 * and         := not ( 'and' not )*                                AND, one node for the whole chain
 * not         := 'not' not | unaryOp | comparison                  NOT
 * unaryOp     := OP additive                                       FUNCTION_CALL [operand]
 * comparison  := additive ( compOp additive | binaryOp )*          left-associative
 *   compOp    := '==' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;='                   EQUAL ... GREATER_OR_EQUAL
 *   binaryOp  := OP additive | OP0 additive [ OP1 additive ]       FUNCTION_CALL [left, right(, third)]
 * additive    := multiplicative ( ( '+' | '-' ) multiplicative )*  PLUS, MINUS, left-associative
 * multiplicative := unary ( ( '*' | '/' | '%' ) unary )*           MULTIPLY, DIVIDE, MODULO
 * unary       := '-' NUMBER                                        the literal, with the sign in its image
 *              | '-' unary                                         MINUS [INTEGER_LITERAL 0, operand]
 *              | primary
 * primary     := NUMBER | STRING | BYTES | 'true' | 'false' | 'null'   *_LITERAL
 *              | call | path
 *              | '(' statement ')'
 *              | '[' [ statement ( ',' statement )* ] ']'          ARRAY
 *              | '{' statements '}'                                BLOCK
 *              | 'if' '(' statement ')' statement                  IF_THEN_ELSE [CONDITION, THEN, ...,
 *                ( 'else' 'if' '(' statement ')' statement )*        ELSE]: an else-if chain is one node
 *                [ 'else' statement ]
 *              | 'switch' '(' statement ')' '{'                    SWITCH [CONDITION, CASE*, DEFAULT]
 *                ( 'case' statement ':' statements )*              CASE [value, BLOCK]
 *                [ 'default' ':' statements ] '}'                  DEFAULT [statement, or BLOCK of several]
 * call        := NAME [ ':' NAME ] '(' [ statement ( ',' statement )* ] ')'    FUNCTION_CALL, image = name
 *                                                                  as written (e.g. java:call)
 * path        := ( NAME | ESCAPED_NAME | VARIABLE ) ( '.' step | predicate )*  HPATH (VARIABLE when it is
 *                                                                  a variable alone), image = the path
 *   step      := NAME | ESCAPED_NAME | '@' INTEGER
 *   predicate := '[' [ INTEGER | STRING ] ']'
 * </pre>
 *
 * The parts of a path, and the name parts of a call, are written without spaces between them.
 * Keywords are matched whatever their case. OP are the words of the custom operators (see
 * {@link CustomOperators}); they are operators only where an operator may stand, and a unary one
 * only when an operand other than '(' follows it (<code>exists(x)</code> is a plain call).
 * Numeric literal images lose their type suffix.
 *
 * @param <E> the exception raised for a syntax error
 */
public abstract class ExprGrammar<E extends ExprParseException> {

    /**
     * Higher levels bind tighter, and parseBinary(minLevel) stops at any operator of a lower
     * level. All custom operators sit at COMPARISON_LEVEL.
     */
    protected static final int OR_LEVEL = 1;

    protected static final int AND_LEVEL = 2;

    protected static final int NOT_LEVEL = 3;

    protected static final int COMPARISON_LEVEL = 4;

    protected static final int ADDITIVE_LEVEL = 5;

    protected static final int MULTIPLICATIVE_LEVEL = 6;

    private final String _text;

    private ExprLexer _lexer;

    /** tokens read but not consumed yet */
    private final List<ExprToken> _tokens = new ArrayList<>();

    /**
     * This is the end of node ranges and the left side of isAdjacent. It stays null until the
     * first token is consumed.
     */
    private ExprToken _lastConsumedToken;

    private ParsingContext _parsingContext;

    private DslContent _dslContent;

    /**
     * Must be set before parsing, since nodes are made as the tokens are read.
     */
    private ELNodeFactory _nodeFactory = new DefaultELNodeFactory();

    protected ExprGrammar(Reader reader) {
        StringBuilder buf = new StringBuilder();
        // The whole text is read at construction, and the reader is not closed here.
        char[] chars = new char[4096];
        try {
            for (int n = reader.read(chars); n >= 0; n = reader.read(chars)) {
                buf.append(chars, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        _text = buf.toString();
    }

    protected abstract E createParseException(String message, ExprToken token, List<String> expected);

    protected ExprLexer createLexer(String text) {
        return new ExprLexer(text);
    }

    public ParsingContext getParsingContext() {
        return _parsingContext;
    }

    public void setParsingContext(ParsingContext parsingContext) {
        _parsingContext = parsingContext;
    }

    /**
     * The content given to the ROOT nodes.
     */
    public void setDslContent(DslContent dslContent) {
        _dslContent = dslContent;
    }

    protected ELNodeFactory getELNodeFactory() {
        return _nodeFactory;
    }

    public void setELNodeFactory(ELNodeFactory nodeFactory) {
        _nodeFactory = nodeFactory;
    }

    public ExprToken getLastConsumedToken() {
        return _lastConsumedToken;
    }

    public ParseExceptionDetails getExceptionDetails(ExprParseException exception) {
        return getExceptionDetails(exception.getToken(), exception.getExpected());
    }

    private ParseExceptionDetails getExceptionDetails(ExprToken token, List<String> expected) {
        String found = token.getKind() == ExprToken.Kind.EOF ? null : token.getImage();
        return new ParseExceptionDetails(token.getRange(), found, expected);
    }

    // ---------------------------------------------------------------------------------- tokens

    /**
     * @return the k-th token from the current one (0 is the current one)
     */
    protected ExprToken token(int k) {
        // The lexer is made on the first token access rather than in the constructor, so the
        // createLexer of a subclass may use fields that the subclass sets after the super
        // constructor.
        if (_lexer == null) {
            _lexer = createLexer(_text);
        }
        // Tokens are lexed only when looked at. Peeking at k keeps k + 1 tokens until they are
        // consumed.
        while (_tokens.size() <= k) {
            _tokens.add(_lexer.nextToken());
        }
        return _tokens.get(k);
    }

    protected ExprToken current() {
        return token(0);
    }

    protected ExprToken consume() {
        // Recorded for setRange and isAdjacent, which both read the last consumed token.
        _lastConsumedToken = token(0);
        _tokens.remove(0);
        return _lastConsumedToken;
    }

    /**
     * Consumes the current token when it is the symbol.
     */
    protected boolean consumeSymbol(String symbol) {
        if (current().isSymbol(symbol)) {
            consume();
            return true;
        }
        return false;
    }

    /**
     * Consumes the symbol, or fails. After an expression, an operator could also have stood there.
     */
    protected ExprToken expectSymbol(String symbol, boolean afterExpression) throws E {
        if (!current().isSymbol(symbol)) {
            // After an expression, as in "(1 2", the message offers an operator as well as the
            // symbol.
            throw afterExpression ? error(expected("operator"), quote(symbol)) : error(quote(symbol));
        }
        return consume();
    }

    /**
     * @return true when the second token follows the first one without space
     */
    protected static boolean isAdjacent(ExprToken first, ExprToken second) {
        // The end offset of the first is compared with the begin offset of the second, so "a.b" is
        // adjacent and "a .b" is not. When nothing has been consumed yet, nothing is adjacent.
        return first != null && first.getEndOffset() == second.getBeginOffset();
    }

    /**
     * @return the syntax error at the current token
     */
    protected E error(String... expected) {
        return error(current(), expected);
    }

    protected E error(ExprToken token, String... expected) {
        List<String> expectedList = Arrays.asList(expected);
        // The message is made with the default provider. ExprParser rebuilds it with its own
        // provider from the exception details.
        String message = new DefaultParserErrorMessageProvider(_parsingContext)
                .getErrorMessage(getExceptionDetails(token, expectedList), _dslContent);
        return createParseException(message, token, expectedList);
    }

    /**
     * @return the description of an expected element: expression, operator, end, name, predicate
     */
    protected static String expected(String element) {
        return Messages.getMessage("ExprParser.expected." + element);
    }

    protected static String quote(String text) {
        return '"' + text + '"';
    }

    // ----------------------------------------------------------------------------------- nodes

    protected ELNode createNode(ELNodeType type, String image) {
        return image == null ? _nodeFactory.create(type) : _nodeFactory.create(type, image);
    }

    /**
     * Sets the range from the begin token to the last consumed token.
     */
    protected <T extends ELNode> T setRange(T node, ExprToken begin) {
        // Call this only after the last token of the node is consumed, with a begin token taken
        // before its first token.
        ExprToken end = _lastConsumedToken;
        node.setRange(begin.getBeginLine(), begin.getBeginColumn(), end.getEndLine(), end.getEndColumn());
        return node;
    }

    protected <T extends ELNode> T setRange(T node, Range range) {
        node.setRange(range.getBeginLocation().getLine(), range.getBeginLocation().getColumn(),
                range.getEndLocation().getLine(), range.getEndLocation().getColumn());
        return node;
    }

    /**
     * @return a node of the type (CONDITION, THEN...) holding the child, with its range
     */
    protected ELNode wrap(ELNodeType type, ELNode child) {
        ELNode node = createNode(type, null);
        node.addChild(child);
        // The wrapper has no tokens of its own, so the range of a condition leaves out its
        // parentheses.
        return setRange(node, child.getRange());
    }

    /**
     * Makes the node of a call written <code>name(args)</code>: a FUNCTION_CALL.
     */
    protected ELNode createCallNode(String name, List<ELNode> arguments) {
        ELNode node = createNode(ELNodeType.FUNCTION_CALL, name);
        for (ELNode argument : arguments) {
            node.addChild(argument);
        }
        return node;
    }

    /**
     * @return the literal of the number as written (with a leading '-' for a negative one): the
     *         suffix or else the form gives the type, and the image loses the suffix
     */
    protected ELNode createNumberLiteral(String text) {
        char last = text.charAt(text.length() - 1);
        // A trailing letter is a type suffix: "12L" gives LONG_LITERAL "12", "1.5f" gives
        // FLOAT_LITERAL "1.5", and "10b" gives DECIMAL_LITERAL "10".
        String number = Character.isLetter(last) ? text.substring(0, text.length() - 1) : text;
        ELNodeType type;
        switch (Character.toUpperCase(last)) {
        case 'L':
            type = ELNodeType.LONG_LITERAL;
            break;
        case 'F':
            type = ELNodeType.FLOAT_LITERAL;
            break;
        case 'D':
            type = ELNodeType.DOUBLE_LITERAL;
            break;
        case 'B':
            type = ELNodeType.DECIMAL_LITERAL;
            break;
        default:
            if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
                type = ELNodeType.DOUBLE_LITERAL;
            } else {
                // bitLength leaves out the sign, so 2147483647 and -2147483648 both have 31 bits
                // and stay INTEGER. 2147483648 has 32 bits and becomes LONG, and
                // 9223372036854775808 becomes DECIMAL.
                int bits = new BigInteger(number).bitLength();
                type = bits < Integer.SIZE ? ELNodeType.INTEGER_LITERAL
                        : bits < Long.SIZE ? ELNodeType.LONG_LITERAL : ELNodeType.DECIMAL_LITERAL;
            }
            break;
        }
        return createNode(type, number);
    }

    // ------------------------------------------------------------------------------ statements

    /**
     * root := statements EOF
     */
    public ELNode parseRoot() throws E {
        // The range starts at the first token. Empty text fails, because a statement is always
        // parsed and the end is not an expression.
        ExprToken begin = current();
        ELNode root = _nodeFactory.create(_dslContent);
        for (ELNode statement : parseStatements()) {
            root.addChild(statement);
        }
        // A leftover token fails here; in "1 2" the error is at "2".
        if (current().getKind() != ExprToken.Kind.EOF) {
            throw error(expected("operator"), quote(";"), expected("end"));
        }
        return setRange(root, begin);
    }

    /**
     * statements := statement ( ';' statement )* [ ';' ]
     */
    protected List<ELNode> parseStatements() throws E {
        List<ELNode> statements = new ArrayList<>();
        do {
            statements.add(parseStatement());
        } while (consumeSymbol(";") && !isStatementsEnd(current()));
        return statements;
    }

    /**
     * @return true for a token that ends a list of statements after a ';'
     */
    protected boolean isStatementsEnd(ExprToken token) {
        return token.getKind() == ExprToken.Kind.EOF || token.isSymbol("}") || token.isKeyword("case")
                || token.isKeyword("default");
    }

    /**
     * statement := expression [ '=' statement ]
     */
    protected ELNode parseStatement() throws E {
        ExprToken begin = current();
        ELNode expression = parseExpression();
        // '=' is an assignment only after a path or a variable. Otherwise it is left for the
        // caller, so "1 = 2" fails at '='.
        if (current().isSymbol("=")
                && ELNodeType.isOneOfType(expression.getType(), ELNodeType.HPATH, ELNodeType.VARIABLE)) {
            consume();
            ELNode assign = createNode(ELNodeType.ASSIGN, "=");
            assign.addChild(expression);
            // The value is itself a statement, so "$a = $b = 1" gives ASSIGN[$a, ASSIGN[$b, 1]].
            assign.addChild(parseStatement());
            return setRange(assign, begin);
        }
        return expression;
    }

    // ----------------------------------------------------------------------------- expressions

    public ELNode parseExpression() throws E {
        return parseBinary(OR_LEVEL);
    }

    /**
     * Parses the operators of the level or of a tighter one.
     */
    protected ELNode parseBinary(int minLevel) throws E {
        ExprToken begin = current();
        ELNode left = parsePrefixed(minLevel);
        while (true) {
            CustomOpFunction function = null;
            // An out parameter that receives the number of tokens the custom operator spans.
            int[] length = new int[1];
            // Custom operators are looked for only where a comparison may stand, so they never
            // bind inside an operand of '+' or '*'.
            if (minLevel <= COMPARISON_LEVEL) {
                function = findCustomOperator(length, Kind.BINARY, Kind.BINARY_TERNARY);
            }
            ELNodeType type = function == null ? getBinaryOperator(current()) : null;
            // No operator gives level 0, which is below every minLevel, and this ends the loop.
            int level = function != null ? COMPARISON_LEVEL : type != null ? getLevel(type) : 0;
            if (level < minLevel) {
                return left;
            }
            ELNode node;
            if (function != null) {
                node = createNode(ELNodeType.FUNCTION_CALL, function.getName());
                node.addChild(left);
                skip(length[0]);
                // Parsing the operand at the next level makes custom operators left-associative
                // and keeps 'and' and 'or' out of their operands.
                node.addChild(parseBinary(COMPARISON_LEVEL + 1));
                if (function.getKind() == Kind.BINARY_TERNARY) {
                    // The third operand is taken only when the words of the second operator
                    // follow. Otherwise the call has two arguments.
                    int n = matchWords(function.getOperator(1));
                    if (n > 0) {
                        skip(n);
                        node.addChild(parseBinary(COMPARISON_LEVEL + 1));
                    }
                }
            } else {
                // Lower-cased so that 'OR' and 'or' give the same image.
                node = createNode(type, consume().getImage().toLowerCase(Locale.ROOT));
                node.addChild(left);
                // Parsing the right operand at the next level makes the operators
                // left-associative: "1 - 2 - 3" gives MINUS[MINUS[1, 2], 3].
                node.addChild(parseBinary(level + 1));
                // Chains of 'or' and 'and' are flattened, so "a or b or c" gives one node, OR[a,
                // b, c].
                if (level == OR_LEVEL || level == AND_LEVEL) {
                    while (getBinaryOperator(current()) == type) {
                        consume();
                        node.addChild(parseBinary(level + 1));
                    }
                }
            }
            // The range starts at the first token of the leftmost operand, so the node of a chain
            // spans all of it.
            left = setRange(node, begin);
        }
    }

    private static ELNodeType getBinaryOperator(ExprToken token) {
        if (token.getKind() == ExprToken.Kind.KEYWORD) {
            return token.isKeyword("or") ? ELNodeType.OR : token.isKeyword("and") ? ELNodeType.AND : null;
        }
        if (token.getKind() != ExprToken.Kind.SYMBOL) {
            return null;
        }
        switch (token.getImage()) {
        case "==":
            return ELNodeType.EQUAL;
        case "!=":
            return ELNodeType.NOT_EQUAL;
        case "<":
            return ELNodeType.LOWER;
        case "<=":
            return ELNodeType.LOWER_OR_EQUAL;
        case ">":
            return ELNodeType.GREATER;
        case ">=":
            return ELNodeType.GREATER_OR_EQUAL;
        case "+":
            return ELNodeType.PLUS;
        case "-":
            return ELNodeType.MINUS;
        case "*":
            return ELNodeType.MULTIPLY;
        case "/":
            return ELNodeType.DIVIDE;
        case "%":
            return ELNodeType.MODULO;
        default:
            return null;
        }
    }

    private static int getLevel(ELNodeType type) {
        switch (type) {
        case OR:
            return OR_LEVEL;
        case AND:
            return AND_LEVEL;
        case PLUS:
        case MINUS:
            return ADDITIVE_LEVEL;
        case MULTIPLY:
        case DIVIDE:
        case MODULO:
            return MULTIPLICATIVE_LEVEL;
        default:
            return COMPARISON_LEVEL;
        }
    }

    /**
     * not := 'not' not | unaryOp | comparison, where the level lets them stand.
     */
    protected ELNode parsePrefixed(int minLevel) throws E {
        ExprToken begin = current();
        if (minLevel <= NOT_LEVEL && begin.isKeyword("not")) {
            consume();
            ELNode node = createNode(ELNodeType.NOT, "not");
            // The operand at NOT_LEVEL takes comparisons but not 'and': "not a == b and c" gives
            // AND[NOT[EQUAL[a, b]], c].
            node.addChild(parseBinary(NOT_LEVEL));
            return setRange(node, begin);
        }
        if (minLevel <= COMPARISON_LEVEL) {
            int[] length = new int[1];
            CustomOpFunction function = findCustomOperator(length, Kind.UNARY);
            // A word followed by '(' or '-' is not a unary operator, so "exists(x)" stays a call.
            if (function != null && canStartOperand(token(length[0]))) {
                skip(length[0]);
                ELNode node = createNode(ELNodeType.FUNCTION_CALL, function.getName());
                // The operand stops before comparisons, so for a unary operator word w, "w a == b"
                // gives EQUAL[w(a), b].
                node.addChild(parseBinary(COMPARISON_LEVEL + 1));
                return setRange(node, begin);
            }
        }
        return parseUnary();
    }

    private static boolean canStartOperand(ExprToken token) {
        switch (token.getKind()) {
        case IDENTIFIER:
        case ESCAPED_NAME:
        case VARIABLE:
        case NUMBER:
        case STRING:
        case BYTES:
            return true;
        case KEYWORD:
            return token.isKeyword("true") || token.isKeyword("false") || token.isKeyword("null")
                    || token.isKeyword("if") || token.isKeyword("switch");
        case SYMBOL:
            return token.isSymbol("[") || token.isSymbol("{");
        default:
            return false;
        }
    }

    /**
     * @return the custom operator of one of the kinds whose words start at the current token (the
     *         longest one), with the number of its words in length[0]; null when there is none
     */
    private CustomOpFunction findCustomOperator(int[] length, Kind... kinds) {
        // Without a parsing context or custom operators, no word is an operator.
        CustomOperators operators = _parsingContext == null ? null : _parsingContext.getCustomOperators();
        CustomOpFunction found = null;
        if (operators != null) {
            for (Kind kind : kinds) {
                for (String operator : operators.getOperators(kind)) {
                    int n = matchWords(operator);
                    // Only a longer match replaces the one already found, so the longest operator
                    // wins, and on a tie the first one found stays.
                    if (n > length[0]) {
                        length[0] = n;
                        found = operators.getFunctionByOperator(kind, operator);
                    }
                }
            }
        }
        return found;
    }

    /**
     * @return the number of the words of the operator when the tokens from the current one spell
     *         it, otherwise 0
     */
    private int matchWords(String operator) {
        // Operator words are split on any whitespace. The tokens may be separated by any spaces
        // and match whatever their case.
        String[] words = operator.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            ExprToken token = token(i);
            if (!token.isWord() || !token.getImage().equalsIgnoreCase(words[i])) {
                return 0;
            }
        }
        return words.length;
    }

    private void skip(int nbrOfTokens) {
        for (int i = 0; i < nbrOfTokens; i++) {
            consume();
        }
    }

    /**
     * unary := '-' NUMBER | '-' unary | primary
     */
    protected ELNode parseUnary() throws E {
        ExprToken begin = current();
        // '-' is the only prefix sign, and a leading '+' is not an operator.
        if (!begin.isSymbol("-")) {
            return parsePrimary();
        }
        consume();
        if (current().getKind() == ExprToken.Kind.NUMBER) {
            // The sign joins the literal, so "-5" is INTEGER_LITERAL "-5" and -2147483648 stays an
            // integer. The range starts at the '-'.
            return setRange(createNumberLiteral("-" + consume().getImage()), begin);
        }
        // Any other operand makes "-x" into MINUS[0, x], and the zero takes the range of the '-'.
        ELNode zero = setRange(createNode(ELNodeType.INTEGER_LITERAL, "0"), begin);
        ELNode operand = parseUnary();
        ELNode node = createNode(ELNodeType.MINUS, "-");
        node.addChild(zero);
        node.addChild(operand);
        return setRange(node, begin);
    }

    /**
     * Parses a primary of the embedding language, when one starts at the current token.
     *
     * @return the node, or null when no such primary starts here
     */
    protected ELNode parsePrimaryExtension() throws E {
        return null;
    }

    protected ELNode parsePrimary() throws E {
        // The embedding language is asked first, so it can claim tokens before the built-in
        // primaries do.
        ELNode extension = parsePrimaryExtension();
        if (extension != null) {
            return extension;
        }
        ExprToken token = current();
        switch (token.getKind()) {
        case NUMBER:
            consume();
            return setRange(createNumberLiteral(token.getImage()), token);
        case STRING:
            consume();
            return setRange(createNode(ELNodeType.STRING_LITERAL, token.getImage()), token);
        case BYTES:
            consume();
            return setRange(createNode(ELNodeType.BYTES_LITERAL, token.getImage()), token);
        case IDENTIFIER:
            // An identifier is a call only before '(', or before an adjacent ':' and name as in
            // java:call(.
            return isCallStart() ? parseCall() : parsePath();
        case ESCAPED_NAME:
        case VARIABLE:
            return parsePath();
        case KEYWORD:
            if (token.isKeyword("true") || token.isKeyword("false")) {
                consume();
                // Lower-cased so that TRUE and True give "true".
                return setRange(createNode(ELNodeType.BOOLEAN_LITERAL, token.getImage().toLowerCase(Locale.ROOT)),
                        token);
            } else if (token.isKeyword("null")) {
                consume();
                return setRange(createNode(ELNodeType.NULL_LITERAL, "null"), token);
            } else if (token.isKeyword("if")) {
                return parseIf();
            } else if (token.isKeyword("switch")) {
                return parseSwitch();
            }
            break;
        case SYMBOL:
            if (token.isSymbol("(")) {
                consume();
                // Parentheses make no node, and the range of the inner node leaves them out. An
                // assignment may stand inside them.
                ELNode node = parseStatement();
                expectSymbol(")", true);
                return node;
            } else if (token.isSymbol("[")) {
                return parseArray();
            } else if (token.isSymbol("{")) {
                return parseBlock();
            }
            break;
        default:
            break;
        }
        // Other keywords and symbols, such as ')' or ';', cannot start an expression.
        throw error(expected("expression"));
    }

    private boolean isCallStart() {
        if (token(1).isSymbol("(")) {
            return true;
        }
        // No spaces are allowed, so "java : call(" is not a call.
        return token(1).isSymbol(":") && isAdjacent(token(0), token(1))
                && token(2).getKind() == ExprToken.Kind.IDENTIFIER && isAdjacent(token(1), token(2))
                && token(3).isSymbol("(");
    }

    /**
     * call := NAME [ ':' NAME ] '(' [ statement ( ',' statement )* ] ')'
     */
    protected ELNode parseCall() throws E {
        ExprToken begin = consume();
        String name = begin.getImage();
        if (consumeSymbol(":")) {
            // isCallStart has already checked that an adjacent name follows the ':'.
            name += ":" + consume().getImage();
        }
        expectSymbol("(", false);
        List<ELNode> arguments = new ArrayList<>();
        if (!consumeSymbol(")")) {
            do {
                // Arguments are statements, so an assignment may be one. "f(1,)" fails at ')'
                // expecting an expression.
                arguments.add(parseStatement());
            } while (consumeSymbol(","));
            if (!consumeSymbol(")")) {
                throw error(expected("operator"), quote(","), quote(")"));
            }
        }
        return setRange(createCallNode(name, arguments), begin);
    }

    /**
     * '[' [ statement ( ',' statement )* ] ']'
     */
    protected ELNode parseArray() throws E {
        ExprToken begin = consume();
        ELNode node = createNode(ELNodeType.ARRAY, null);
        if (!consumeSymbol("]")) {
            do {
                node.addChild(parseStatement());
            } while (consumeSymbol(","));
            if (!consumeSymbol("]")) {
                throw error(expected("operator"), quote(","), quote("]"));
            }
        }
        return setRange(node, begin);
    }

    /**
     * '{' statements '}'
     */
    protected ELNode parseBlock() throws E {
        ExprToken begin = consume();
        ELNode node = createNode(ELNodeType.BLOCK, null);
        // At least one statement is parsed, so "{}" fails expecting an expression.
        for (ELNode statement : parseStatements()) {
            node.addChild(statement);
        }
        if (!consumeSymbol("}")) {
            throw error(expected("operator"), quote(";"), quote("}"));
        }
        return setRange(node, begin);
    }

    /**
     * 'if' '(' statement ')' statement ( 'else' 'if' '(' statement ')' statement )* [ 'else' statement ]
     */
    protected ELNode parseIf() throws E {
        ExprToken begin = consume();
        ELNode node = createNode(ELNodeType.IF_THEN_ELSE, null);
        while (true) {
            expectSymbol("(", false);
            node.addChild(wrap(ELNodeType.CONDITION, parseStatement()));
            expectSymbol(")", true);
            node.addChild(wrap(ELNodeType.THEN, parseStatement()));
            if (!current().isKeyword("else")) {
                break;
            }
            consume();
            // "else if" continues the same node: if (a) x else if (b) y else z gives [CONDITION a,
            // THEN x, CONDITION b, THEN y, ELSE z]. An else goes to the nearest if, since the THEN
            // statement parses its own else first.
            if (!current().isKeyword("if")) {
                node.addChild(wrap(ELNodeType.ELSE, parseStatement()));
                break;
            }
            consume();
        }
        return setRange(node, begin);
    }

    /**
     * 'switch' '(' statement ')' '{' ( 'case' statement ':' statements )* [ 'default' ':' statements ] '}'
     */
    protected ELNode parseSwitch() throws E {
        ExprToken begin = consume();
        ELNode node = createNode(ELNodeType.SWITCH, null);
        expectSymbol("(", false);
        node.addChild(wrap(ELNodeType.CONDITION, parseStatement()));
        expectSymbol(")", true);
        expectSymbol("{", false);
        // Cases come before the default, and a case after the default fails at the check for the
        // closing '}'.
        while (current().isKeyword("case")) {
            ExprToken caseBegin = consume();
            ELNode caseNode = createNode(ELNodeType.CASE, null);
            caseNode.addChild(parseStatement());
            expectSymbol(":", true);
            // The ';' before the next case is optional, but each case needs at least one
            // statement.
            caseNode.addChild(parseBody());
            node.addChild(setRange(caseNode, caseBegin));
        }
        if (current().isKeyword("default")) {
            ExprToken defaultBegin = consume();
            expectSymbol(":", false);
            ELNode body = parseBody();
            ELNode defaultNode = createNode(ELNodeType.DEFAULT, null);
            // A single statement is taken out of its BLOCK, while several statements stay in it.
            defaultNode.addChild(body.hasSingleChild() ? body.getChildren().remove(0) : body);
            node.addChild(setRange(defaultNode, defaultBegin));
        }
        if (!consumeSymbol("}")) {
            // When the CONDITION is the only child, no case was read, so no ';' or operator is
            // offered.
            if (node.hasSingleChild()) {
                throw error(quote("case"), quote("default"), quote("}"));
            }
            throw error(expected("operator"), quote(";"), quote("case"), quote("default"), quote("}"));
        }
        return setRange(node, begin);
    }

    /**
     * @return the BLOCK of the statements of a case
     */
    private ELNode parseBody() throws E {
        // The range starts at the first statement, not at the ':'.
        ExprToken begin = current();
        ELNode block = createNode(ELNodeType.BLOCK, null);
        for (ELNode statement : parseStatements()) {
            block.addChild(statement);
        }
        return setRange(block, begin);
    }

    /**
     * path := ( NAME | ESCAPED_NAME | VARIABLE ) ( '.' step | predicate )*
     */
    protected ELNode parsePath() throws E {
        ExprToken begin = consume();
        StringBuilder image = new StringBuilder(begin.getImage());
        boolean steps = false;
        // Steps continue only while the tokens touch. "a.b" is one path, while in "a .b" the path
        // ends at "a".
        while (isAdjacent(getLastConsumedToken(), current())) {
            if (current().isSymbol(".")) {
                consume();
                image.append('.').append(parsePathStep());
            } else if (current().isSymbol("[")) {
                image.append(parsePathPredicate());
            } else {
                break;
            }
            steps = true;
        }
        // A variable alone, such as "$x", is a VARIABLE, while "$x.y" is an HPATH.
        ELNodeType type = begin.getKind() == ExprToken.Kind.VARIABLE && !steps ? ELNodeType.VARIABLE : ELNodeType.HPATH;
        return setRange(createNode(type, image.toString()), begin);
    }

    /**
     * step := NAME | ESCAPED_NAME | '@' INTEGER
     */
    protected String parsePathStep() throws E {
        ExprToken token = current();
        // The step must touch the '.', so "a. b" fails expecting a name.
        if (isAdjacent(getLastConsumedToken(), token)) {
            if (token.getKind() == ExprToken.Kind.IDENTIFIER || token.getKind() == ExprToken.Kind.ESCAPED_NAME) {
                return consume().getImage();
            }
            ExprToken index = token(1);
            if (token.isSymbol("@") && index.getKind() == ExprToken.Kind.NUMBER && isAdjacent(token, index)
                    && index.getImage().chars().allMatch(Character::isDigit)) {
                skip(2);
                return "@" + index.getImage();
            }
        }
        throw error(expected("name"));
    }

    /**
     * predicate := '[' [ INTEGER | STRING ] ']'
     */
    protected String parsePathPredicate() throws E {
        consume();
        StringBuilder buf = new StringBuilder("[");
        ExprToken token = current();
        boolean index = token.getKind() == ExprToken.Kind.NUMBER
                && token.getImage().chars().allMatch(Character::isDigit);
        // Spaces are allowed inside the brackets. An empty predicate, as in "a[]", keeps "[]".
        if (index || token.getKind() == ExprToken.Kind.STRING) {
            buf.append(consume().getImage());
        }
        if (!consumeSymbol("]")) {
            // When nothing was read inside, a predicate or ']' is expected. Otherwise only ']' is
            // expected, as in "a[1 2]".
            throw token == current() ? error(expected("predicate"), quote("]")) : error(quote("]"));
        }
        return buf.append(']').toString();
    }
}
