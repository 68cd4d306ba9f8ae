package org.talend.maplang.el.parser;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Base of the parsers of the languages that contain expressions: their functions, custom
 * operators and node factory, the check of the parsed expressions and the text of parse errors.
 */
public abstract class BaseDslParser {

    /**
     * Null means a default provider is made for each error, bound to the context of that parse.
     */
    private final ParserErrorMessageProvider _errorMessageProvider;

    private DSLFunctions _dslFunctions;

    private CustomOperators _customOperators;

    private ELNodeFactory _nodeFactory;

    /** the text of the current parse, for the ranges of the validation errors */
    private DslContent _dslContent;

    protected BaseDslParser() {
        this(null);
    }

    /**
     * @param errorMessageProvider
     *            the provider of the parse error texts, or null for the default one
     */
    protected BaseDslParser(ParserErrorMessageProvider errorMessageProvider) {
        _errorMessageProvider = errorMessageProvider;
    }

    /**
     * Without functions, function calls are not checked.
     */
    public void setDslFunctions(DSLFunctions dslFunctions) {
        _dslFunctions = dslFunctions;
    }

    public void setCustomOperators(CustomOperators customOperators) {
        _customOperators = customOperators;
    }

    public void setELNodeFactory(ELNodeFactory nodeFactory) {
        _nodeFactory = nodeFactory;
    }

    protected boolean hasNodeFactory() {
        return _nodeFactory != null;
    }

    protected ELNodeFactory getNodeFactory() {
        return _nodeFactory;
    }

    /**
     * @return true when arrays may stand anywhere in an expression, false when only as arguments of
     *         extended functions (and so of custom operators such as <code>in</code>)
     */
    protected boolean areArraysAllowed() {
        return false;
    }

    /**
     * Gives the functions and operators to the context of a new parse, whose text the validation
     * then uses.
     */
    protected void initParsingContext(ParsingContext parsingContext) {
        parsingContext.setDslFunctions(_dslFunctions);
        parsingContext.setCustomOperators(_customOperators);
        // Kept for validateExprModel, so validation must follow the initParsingContext of the same
        // parse, and parses on one instance must not overlap.
        _dslContent = parsingContext.getDslContent();
    }

    protected ParserErrorMessageProvider createDefaultParserErrorMessageProvider(ParsingContext parsingContext) {
        return new DefaultParserErrorMessageProvider(parsingContext);
    }

    protected String getErrorMessage(ParseExceptionDetails details, ParsingContext parsingContext,
            DslContent dslContent) {
        ParserErrorMessageProvider provider = _errorMessageProvider != null ? _errorMessageProvider
                : createDefaultParserErrorMessageProvider(parsingContext);
        return provider.getErrorMessage(details, dslContent);
    }

    /**
     * Checks the node and its descendants: every function exists (java:call and java:new are known by
     * their names) and accepts the number of arguments, and the literals given as arguments are of a
     * type it accepts; extended functions check their argument nodes; arrays stand where they are
     * allowed.
     *
     * @throws ExprLangException
     *             with the range of the faulty node
     */
    protected void validateExprModel(ELNode node) {
        if (node.getType() == ELNodeType.FUNCTION_CALL) {
            validateFunctionCall(node);
        } else if (node.getType() == ELNodeType.ARRAY && !areArraysAllowed() && !isExtendedFunctionArgument(node)) {
            throw new ExprLangException(Messages.getMessage("ExprParser.arrayNotAllowed"), _dslContent,
                    node.getRange());
        }
        // The node is checked before its children, so the outermost fault is the one reported.
        for (ELNode child : node.getChildren()) {
            validateExprModel(child);
        }
    }

    private boolean isExtendedFunctionArgument(ELNode node) {
        ELNode parent = node.getParent();
        return parent != null && parent.getType() == ELNodeType.FUNCTION_CALL && _dslFunctions != null
                && _dslFunctions.isExtendedFunction(parent.getImage());
    }

    private void validateFunctionCall(ELNode node) {
        String name = node.getImage();
        // Without functions nothing about calls is checked, and that includes unknown names.
        if (_dslFunctions == null) {
            return;
        }
        ExprLangFunction function = _dslFunctions.getFunction(name);
        if (function == null) {
            // An unregistered java:call or java:new passes without any argument check.
            if (JavaFunction.isJavaCall(name) || JavaFunction.isJavaNew(name)) {
                return;
            }
            throw new ExprLangException(Messages.getMessage("ExprParser.unknownFunction", name), _dslContent,
                    node.getRange());
        }
        ELNode[] arguments = node.getChildren().toArray(new ELNode[node.getNbrOfChildren()]);
        try {
            String[] types = function.getArgumentsTypes(arguments.length);
            // A null type list skips the checks, and arguments or types beyond the shorter of the
            // two are ignored.
            for (int i = 0; types != null && i < arguments.length && i < types.length; i++) {
                String literalType = getLiteralType(arguments[i]);
                // Only literal arguments are checked, because other nodes have a type known at run
                // time only. A literal fails only when the function refuses it and it cannot be
                // converted.
                if (literalType != null && types[i] != null
                        && !function.isSupportedArgumentType(arguments.length, i, literalType)
                        && !isConvertible(literalType, types[i])) {
                    throw new ExprLangException(Messages.getMessage("ExprParser.invalidArgumentType", name, i + 1,
                            literalType, types[i]), _dslContent, arguments[i].getRange());
                }
            }
            if (function instanceof ExtendedExprLangFunction) {
                ((ExtendedExprLangFunction) function).validateArguments(_dslContent, arguments);
            }
        } catch (ExprLangException e) {
            // Rethrown as it is, so its own range stays.
            throw e;
        } catch (DSLException e) {
            // Another DSL error keeps its own range, or else takes the range of the call.
            throw new ExprLangException(e.getMessage(), e, _dslContent, e.getRange() != null ? e.getRange()
                    : node.getRange());
        }
    }

    /**
     * @return the argument type of a literal or array node (number, string, boolean, bytes, array),
     *         null for other nodes and for null
     */
    private static String getLiteralType(ELNode node) {
        switch (node.getType()) {
        case INTEGER_LITERAL:
        case LONG_LITERAL:
        case DECIMAL_LITERAL:
        case FLOAT_LITERAL:
        case DOUBLE_LITERAL:
            return "number";
        case STRING_LITERAL:
            return "string";
        case BOOLEAN_LITERAL:
            return "boolean";
        case BYTES_LITERAL:
            return "bytes";
        case ARRAY:
            return "array";
        default:
            // A null literal and every other node give null, so they are never type-checked.
            return null;
        }
    }

    /**
     * A string converts to any other single value, and any single value to a string.
     */
    private static boolean isConvertible(String literalType, String type) {
        // A string literal passes for a number, and a number passes for a string. A number fails
        // for a boolean, and so does an array for a string.
        if ("any".equals(type) || literalType.equals(type)) {
            return true;
        }
        if ("array".equals(literalType) || "array".equals(type)) {
            return false;
        }
        return "string".equals(literalType) || "string".equals(type);
    }
}
