/*
 * Evaluates a parsed expression tree by visiting each ELNode and returning an ExprValue, with root
 * and block nodes yielding the value of their last child. Literals become values through the
 * context's value factory. Operators evaluate their children and hand the arithmetic, comparison
 * or boolean logic to the first operand's value. Variables and hpaths read from and write to the
 * context's HPathStore. Function calls go either to the built-in ExprLangFunctions or, when the
 * context allows it, to reflective Java calls whose target is evaluated by a separate, lazily
 * created JavaExprEvalVisitor. Failures are rethrown as interpreter exceptions carrying the node's
 * range and whichever DslContent was last set through setDslContent.
 */
package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ArithmeticOperationException;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.api.InterpreterErrorMessageProvider;
import org.talend.maplang.el.interpreter.api.NotComparableException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.interpreter.impl.function.JavaExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.JavaExprValue;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;

public class ExprEvalVisitorImpl implements ExprEvalVisitor {

    /**
     * Mutable and null until setDslContent is called; it is only read to attach source text to
     * thrown exceptions.
     */
    private DslContent _dslContent;

    /**
     * May be null, in which case reads yield a null value and assignments are silently dropped.
     */
    private final HPathStore _store;

    /**
     * Built once per visitor from the context; it decides whether a name is a built-in and whether
     * that built-in is standard or extended.
     */
    private final ExprLangFunctions _functions;

    private final ClassLoader _javaClassLoader;
    
    /**
     * Kept non-null: the constructor installs the default provider, and the setter falls back to
     * it when given null.
     */
    private InterpreterErrorMessageProvider _errorMessageProvider;
    
    private ExprValueFactory _exprValueFactory;
    
    private ExprLangContext _context;
    
    /**
     * Stays null until the first Java call needs to evaluate a call target, then is reused for
     * every later call.
     */
    private JavaExprEvalVisitor _javaExprEvalVisitor;

    /**
     * The store, class loader and value factory are read from the context once here, whereas the
     * Java-call permission is asked of the context on every call.
     */
    public ExprEvalVisitorImpl(ExprLangContext context) {
        _context = context;
        _store = context.getStore();
        _functions = new ExprLangFunctions(context);
        _javaClassLoader = context.getJavaClassLoader();
        _exprValueFactory = context.getExprValueFactory();
        _errorMessageProvider = initDefaultErrorMessageProvider();
    }

    @Override
    public void setDslContent(DslContent dslContent) {
        _dslContent = dslContent;
    }
    
    protected DslContent getDslContent() {
    	return _dslContent;
    }
    
    private InterpreterErrorMessageProvider initDefaultErrorMessageProvider() {
    	return new DefaultInterpreterErrorMessageProvider();
    }

    @Override
    public void setErrorMessageProvider(InterpreterErrorMessageProvider errorMessageProvider) {
    	// Passing null restores the default provider rather than leaving the field null.
    	_errorMessageProvider = errorMessageProvider == null ? initDefaultErrorMessageProvider() : errorMessageProvider;
    }
    
    protected InterpreterErrorMessageProvider getErrorMessageProvider() {
    	return _errorMessageProvider;
    }

    protected HPathStore getStore() {
        return _store;
    }

    protected ExprLangFunctions getFunctions() {
        return _functions;
    }

    protected ClassLoader getJavaClassLoader() {
        return _javaClassLoader;
    }
    
    /**
     * Asks the context each time, so a change to the context's permission affects calls made after
     * construction.
     */
    protected boolean isJavaCallAllowed() {
    	return _context.isJavaCallAllowed();
    }
    
    private JavaExprEvalVisitor getJavaExprEvalVisitor() {
    	// Lazy creation means visitors that never see a Java call never build the restricted
    	// visitor.
    	if (_javaExprEvalVisitor == null) {
    		_javaExprEvalVisitor = new JavaExprEvalVisitor(_context);
    	}
    	return _javaExprEvalVisitor;
    }

    @Override
    public ExprValue visitRoot(ELNode rootNode) {
        // Return the result of the last evaluated expression.
        return visitChildren(rootNode);
    }

    @Override
    public ExprValue visitBlock(ELNode blockNode) {
        // Return the result of the last evaluated expression.
        return visitChildren(blockNode);
    }

    @Override
    public ExprValue visitLiteral(ELNode literalNode) {
        // The node type picks the target Java class, and the factory parses the literal's image
        // text. For example, an INTEGER_LITERAL with image "42" becomes create("42",
        // Integer.class).
        ExprValue value = null;
        ELNodeType type = literalNode.getType();
        String image = literalNode.getImage();

        try {
            switch (type) {
            case INTEGER_LITERAL:
                value =  newExprValue(image, Integer.class);
                break;
            case LONG_LITERAL:
                value = newExprValue(image, Long.class);
                break;
            case DECIMAL_LITERAL:
                value = newExprValue(image, BigDecimal.class);
                break;
            case FLOAT_LITERAL:
                value = newExprValue(image, Float.class);
                break;
            case DOUBLE_LITERAL:
                value = newExprValue(image, Double.class);
                break;
            case STRING_LITERAL:
                value = newExprValue(image, String.class);
                break;
            case BOOLEAN_LITERAL:
                value = newExprValue(image, Boolean.class);
                break;
            case NULL_LITERAL:
                value = newNullExprValue();
                break;
            case BYTES_LITERAL:
                value = newExprValue(image, byte[].class);
                break;
            // Literal types not listed above evaluate to a null value rather than failing.
            default:
                value = newNullExprValue();
                break;
            }
        } catch (ExprValueException e) {
            // A parse failure, such as an image that does not fit the chosen class, is reported at
            // the literal's own source range.
            throw new ExprInterpreterException(e.getMessage(), e, _dslContent, literalNode.getRange());
        }

        return value;
    }

    @Override
    public ExprValue visitArray(ELNode arrayNode) {
        // not supported
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.arrayNotSupported"));
    }

    @Override
    public ExprValue visitCompOp(ELNode compOpNode) {
        // Both operands are evaluated eagerly, left then right, before any comparison. Errors from
        // either child propagate unchanged.
        ExprValue value1 = evaluateFirstChildExpr(compOpNode);
        ExprValue value2 = evaluateSecondChildExpr(compOpNode);

        return visitCompOp(compOpNode, value1, value2);
    }

    /**
     * Operation for computing comparison of two values.
     */
    protected ExprValue visitCompOp(ELNode compOpNode, ExprValue value1, ExprValue value2) {
        // Exposed separately so callers that already hold both operand values can reuse the
        // comparison and its error mapping.
        ExprValue result = null;
        try {
            result = newExprValue(value1.compareTo(compOpNode.getType(), value2));
        } catch (ExprValueException e) {
            throw new NotComparableException(e.getMessage(), e, _dslContent, compOpNode.getRange());
        }

        return result;
    }

    @Override
    public ExprValue visitAddOp(ELNode addOpNode) {
        ExprValue value1 = evaluateFirstChildExpr(addOpNode);
        ExprValue value2 = evaluateSecondChildExpr(addOpNode);

        return visitAddOp(addOpNode, value1, value2);
    }

    /**
     * Operation for computing addition/subtraction of two values.
     */
    protected ExprValue visitAddOp(ELNode addOpNode, ExprValue value1, ExprValue value2) {
        ExprValue result = null;
        try {
            // Only PLUS and MINUS are handled. Any other node type yields a null value instead of
            // an error.
            switch (addOpNode.getType()) {
                case PLUS:
                    result = value1.add(value2);
                    break;
                case MINUS:
                    result = value1.subtract(value2);
                    break;
                default:
                    result = newNullExprValue();
                    break;
            }
        } catch (ExprValueException e) {
            // Value-level failures, such as incompatible operand types, become arithmetic errors
            // located at the operator node.
            throw new ArithmeticOperationException(e.getMessage(), e, _dslContent, addOpNode.getRange());
        }

        return result;
    }

    @Override
    public ExprValue visitMultOp(ELNode multOpNode) {
        ExprValue value1 = evaluateFirstChildExpr(multOpNode);
        ExprValue value2 = evaluateSecondChildExpr(multOpNode);

        return visitMultOp(multOpNode, value1, value2);
    }

    /**
     * Operation for computing multiplication/division/modulo of two values.
     */
    protected ExprValue visitMultOp(ELNode multOpNode, ExprValue value1, ExprValue value2) {
        ExprValue result = null;
        try {
            // Only MULTIPLY, DIVIDE and MODULO are handled. Other node types yield a null value.
            switch (multOpNode.getType()) {
            case MULTIPLY:
                result = value1.multiply(value2);
                break;
            case DIVIDE:
                result = value1.divide(value2);
                break;
            case MODULO:
                result = value1.modulo(value2);
                break;
            default:
                result = newNullExprValue();
                break;
            }
        } catch (ExprValueException e) {
            // Value-level failures, for example incompatible operands, are reported at the
            // operator node's range.
            throw new ArithmeticOperationException(e.getMessage(), e, _dslContent, multOpNode.getRange());
        }

        return result;
    }

    @Override
    public ExprValue visitLogicalOp(ELNode logicalOpNode) {
        ExprValue result = null;
        // Only AND and OR dispatch to evaluation. Any other logical type yields a null value.
        switch (logicalOpNode.getType()) {
        case AND:
            result = visitAndExpr(logicalOpNode);
            break;
        case OR:
            result = visitOrExpr(logicalOpNode);
            break;
        default:
            result = newNullExprValue();
            break;
        }

        return result;
    }

    /**
     * Children are evaluated left to right. A child that throws a DSLException, or whose value has
     * no boolean meaning, is recorded as the pending error and left out of the conjunction. A
     * false result masks recorded errors, so "bad && false" yields false while "true && bad"
     * throws. When several children fail, only the last recorded error is reported.
     */
    protected ExprValue visitAndExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        DSLException lastException = null;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue value = null;
            try {
                value = evaluateChildExpr(logicalOpNode, i);
            } catch (DSLException e) {
            	// Remember evaluation errors
                lastException = e; 
                value = null;
            }
            if (value != null) { 
            	try {
            		// Check that it has boolean semantics
            		value.booleanValue();
            	} catch (ExprValueException e) {
            		lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, _dslContent, logicalOpNode.getRange());
            		value = null;
            	}
            }
            
            // The first child that evaluates cleanly seeds the result, and later clean children
            // are combined into it with and.
            if (result == null) {
                result = value;
            } else if (value != null) {
            	// Ignored erroneous child expressions
                result = result.and(value);
            }

            // Short-circuit the evaluation of larger expressions.
            if (result != null && !result.booleanValue()) {
                // Stopping here means the remaining children are never evaluated, so their side
                // effects, such as assignments, and their errors never happen.
                break;
            }
        }
        // Pending error
        if ((result == null || result.booleanValue()) && lastException != null) {
    		// Reached when every child failed or the surviving ones are all true, because a
    		// skipped child could have changed the outcome. The error keeps the range of the child
    		// that failed.
    		throw new NotEvaluableAsBooleanException(lastException.getMessage(), lastException, _dslContent, lastException.getRange());
        }
        
        // The outcome is returned as a fresh boolean value rather than the combined operand value
        // itself.
        return newExprValue(result.booleanValue());
    }

    /**
     * Mirrors visitAndExpr with the roles of true and false swapped: failing children are recorded
     * and skipped, and a true result stops the loop. A true result also masks any recorded error,
     * so "bad || true" yields true while "false || bad" throws the last recorded error.
     */
    protected ExprValue visitOrExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        DSLException lastException = null;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue value = null;
            try {
                value = evaluateChildExpr(logicalOpNode, i);
            } catch (DSLException e) {
            	// Remember evaluation errors
                lastException = e; 
                value = null;
            }
            if (value != null) { 
            	try {
            		// Check that it has boolean semantics
            		value.booleanValue();
            	} catch (ExprValueException e) {
            		lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, _dslContent, logicalOpNode.getRange());
            		value = null;
            	}
            }
            
            if (result == null) {
                result = value;
            } else if (value != null) {
            	// Ignored erroneous child expressions
                result = result.or(value);
            }

            // Short-circuit the evaluation of larger expressions.
            if (result != null && result.booleanValue()) {
                // Children after the first true result are never evaluated, so their side effects
                // and failures are skipped.
                break;
            }
        }
        // Pending error
        if ((result == null || !result.booleanValue()) && lastException != null) {
    		// Thrown only when no clean child was true, since a failed child might have made the
    		// disjunction true.
    		throw new NotEvaluableAsBooleanException(lastException.getMessage(), lastException, _dslContent, lastException.getRange());
        }
        
        return newExprValue(result.booleanValue());
    }

    @Override
    public ExprValue visitNot(ELNode notNode) {
        // Must be only one child.
        ELNode eLNode = notNode.getChildren().get(0);
        // Errors raised while evaluating the operand propagate as they are. Only the negation
        // itself is wrapped as a boolean error at the not node.
        ExprValue value = eLNode.accept(this);
        try {
            return value.not();
        } catch (ExprValueException e) {
            throw new NotEvaluableAsBooleanException(e.getMessage(), e, _dslContent, notNode.getRange());
        }
    }

    @Override
    public ExprValue visitHPath(ELNode hPathNode) {
        return getStoredValue(hPathNode);
    }

    @Override
    public ExprValue visitVariable(ELNode variableNode) {
        return getStoredValue(variableNode);
    }

    /**
     * Shared by hpath and variable nodes. The node's image is the store key, and the raw stored
     * object is wrapped by the value factory.
     */
    protected ExprValue getStoredValue(ELNode node) {
        ExprValue result;
        try {
            Object value = getValueFromStore(node);
            result = newExprValue(value);
        } catch (HPathStoreException e) {
        	// HPathStoreException is caught first, so it always becomes a new interpreter
        	// exception at this node, even if it is also a DSLException.
        	throw new ExprInterpreterException(e.getMessage(), e, _dslContent, node.getRange());
        } catch (DSLException e) {
        	// Other DSL errors are rethrown as the same object. They receive this node's range
        	// only when the node has one.
        	if (node.hasRange()) {
        		e.setRangeAndDslContent(node.getRange(), _dslContent);
        	}
        	throw e;
        }

        return result;
    }

    @Override
    public ExprValue visitFunctionCall(ELNode functionNode) {
        // A name recognised as a Java call is routed there before the built-in registry is
        // consulted, so such a name never reaches a built-in function.
        String functionName = functionNode.getImage();

        if (JavaFunction.isJavaCall(functionName)) {
            return visitJavaFunction(functionNode);
        }
        // Call to non-java builtin function
        if (_functions.isDefinedFunction(functionName)) {
        	return visitBuiltinFunction(functionNode);
        }
        // unknown function
        throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.unknownBuiltinFunction", functionName), _dslContent, functionNode.getRange());
    }

    protected ExprValue visitBuiltinFunction(ELNode functionNode) {
        ExprValue result;

        String functionName = functionNode.getImage();
        
        // Extended functions receive this visitor and the unevaluated node, so they control
        // whether and when their arguments are evaluated. Standard functions get every argument
        // evaluated up front.
        if (_functions.isExtendedFunction(functionName)) {
            result = visitExtendedFunction(functionNode);
        } else {
            result = visitStandardFunction(functionNode);
        }

        return result;
    }

    protected ExprValue visitStandardFunction(ELNode functionNode) {
        ExprValue result = null;
        // All arguments are evaluated left to right before the call, and argument errors propagate
        // without being wrapped as function errors.
        ExprValue[] args = evaluateArguments(functionNode);

        try {
            result = this._functions.call(functionNode.getImage(), args);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, functionNode.getRange());
        }

        return result;
    }

    protected ExprValue visitExtendedFunction(ELNode functionNode) {
        ExprValue result = null;
        try {
            // Passing this visitor lets the extended function evaluate child nodes with the same
            // store, functions and error handling.
            result = _functions.callExtended(functionNode.getImage(), this, functionNode);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, functionNode.getRange());
        }

        return result;
    }

    protected ExprValue visitJavaFunction(ELNode javaFuncNode) {
    	// The node is shaped like JAVA(target, method, args...). The target is either a new(...)
    	// call, an expression yielding a wrapped Java object (an instance call), or any other
    	// value whose string is used as a class name (a static call).
    	if (isJavaCallAllowed()) {
        
		    ExprValue javaObject;
	
		    ELNode firstChild = javaFuncNode.getFirstChild();
		    if (JavaFunction.isJavaNew(firstChild.getImage())) {
		        // new() returns a Java object
		        return javaCallJavaNew(javaFuncNode);
		    } else {
		        // The call target goes through the restricted visitor, while the method name and
		        // arguments are evaluated later by this visitor.
		        javaObject = evaluateJavaFunctionFirstArgument(javaFuncNode);
		        if (javaObject instanceof JavaExprValue) {
		            return javaObjectCall(((JavaExprValue) javaObject).getJavaObject(), javaFuncNode);
		        } else {
		            return javaStaticCall(javaObject.stringValue(), javaFuncNode);
		        }
		    }
    	} else {
    		// A refused call carries no source range or DslContent, only the node's text in the
    		// message.
    		throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.javaCallNotAllowed", javaFuncNode.toString()));
    	}
    }
    
    protected ExprValue evaluateJavaFunctionFirstArgument(ELNode javaFuncNode) {
    	// Evaluate the expression using the restricted JavaExprEvalVisitor
        ELNode firstChild = javaFuncNode.getFirstChild();
    	return firstChild.accept(getJavaExprEvalVisitor());
    }

    /**
     * Example: JAVA(new("java.lang.StringBuilder", "x"), "append", "y") evaluates new's arguments
     * to ["java.lang.StringBuilder", "x"], so the class is the first value and the constructor
     * gets ["x"]. The remaining children from index 1 give ["append", "y"], so the method is
     * "append" with arguments ["y"]. new() needs at least the class-name argument, and the call
     * needs at least a method name.
     */
    protected ExprValue javaCallJavaNew(ELNode javaFuncNode) {
        // javaFuncNode: JAVA(new(a, b, c, ...), method, x, y, z...)
        ELNode javaNew = javaFuncNode.getFirstChild(ELNodeType.FUNCTION_CALL);
        ExprValue[] javaNewArgs = evaluateArguments(javaNew);

        // evaluate constructor arguments
        String className = javaNewArgs[0].stringValue();
        // Everything after the class name, possibly an empty array, is passed to the constructor.
        ExprValue[] constructorArgs = keepSomeValues(javaNewArgs, 1, -1);

        // evaluate method arguments
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        JavaFunction javaFunction = new JavaFunction(className, methodName, this._javaClassLoader, this._exprValueFactory);
        try {
            return javaFunction.call(constructorArgs, methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, javaFuncNode.getRange());
        }
    }

    protected ExprValue javaStaticCall(String className, ELNode javaFuncNode) {
        // evaluate function arguments
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        JavaFunction javaFunction = new JavaFunction(className, methodName, this._javaClassLoader, this._exprValueFactory);
        try {
            return javaFunction.callStatic(methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, javaFuncNode.getRange());
        }
    }

    protected ExprValue javaObjectCall(Object javaObject, ELNode javaFuncNode) {
        // evaluate function arguments
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        // The class is taken from the object's runtime class, not from a name written in the
        // expression.
        JavaFunction javaFunction = new JavaFunction(javaObject.getClass().getName(), methodName, this._javaClassLoader, this._exprValueFactory);

        try {
            return javaFunction.callObject(javaObject, methodArgs);
        } catch (ExprLangFunctionException e) {
            // Reads the DslContent through its getter rather than the field, unlike the other Java
            // call paths.
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    @Override
    public ExprValue visitAssignment(ELNode assignNode) {
        // Get the left side of the assignment
        String target = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();

        // Get the right side of the assignment
        ExprValue value = assignNode.getChildren().get(1).accept(this);

        // The raw Java value is stored, not the ExprValue wrapper. With no store, the value is
        // still returned but not kept.
        storeValue(target, value.getValue());

        // Returning the assigned value lets an assignment be used inside a larger expression.
        return value;
    }

    @Override
    public ExprValue visitIfThenElse(ELNode ifThenElseNode) {
        // Conditions and then-branches are paired by index, so the i-th condition guards the i-th
        // branch. Each wraps its expression as child 0.
        List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
        List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        int size = conditionNodes.size();
        if (size != thenNodes.size()) {
        	// A count mismatch fails without a source range.
        	throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat"));
        }

        ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);

        for (int i = 0; i < size; i++) {
            // Conditions are tested in order, and those after the first true one are never
            // evaluated.
            if (conditionNodes.get(i).getChild(0).accept(this).booleanValue()) {
                return thenNodes.get(i).getChild(0).accept(this);
            }
        }
        if (elseNode != null) {
            return elseNode.getChild(0).accept(this);
        }

        // No branch taken and no else branch gives a null value rather than a Java null.
        return this.newNullExprValue();
    }

    @Override
    public ExprValue visitSwitchCases(ELNode switchNode) {
        ExprValue value;
        ELNode condNode = switchNode.getFirstChild(ELNodeType.CONDITION);
        // The switch subject is evaluated once, before any case, and reused for every comparison.
        value = condNode.getChild(0).accept(this);

        List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
        for (ELNode caseNode : cases) {
            ExprValue caseValue = caseNode.getChild(0).accept(this);
            // The case value is the receiver of the equality test, and the first match wins with
            // no fall-through to later cases.
            if (caseValue.compareTo(ELNodeType.EQUAL, value)) {
                // Evaluate all expressions in the case block
                List<ELNode> expressions = caseNode.getChild(1).getChildren();
                ExprValue exprResult = null;
                for (int i = 0; i < expressions.size(); i++) {
                    exprResult = expressions.get(i).accept(this);
                }
                return exprResult;
            }
        }
        ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        if (defaultNode != null) {
            // Only the default node's first child is evaluated, unlike case blocks, which run
            // every expression.
            return defaultNode.getChild(0).accept(this);
        }

        return this.newNullExprValue();
    }

    @Override
    public ExprValue visitExternal(ELNode externalNode) {
        // External nodes always fail, with no source range attached.
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.externalNotSupported"));
    }

    protected ExprValue newExprValue(String value, Class<?> clazz) {
        return _exprValueFactory.create(value, clazz);
    }

    protected ExprValue newExprValue(Object value) {
        return _exprValueFactory.create(value);
    }

    protected ExprValue newNullExprValue() {
        return _exprValueFactory.create(null);
    }

    /**
     * Returns the last child's value, or a Java null when there are no children. Earlier children
     * are evaluated only for their side effects.
     */
    protected ExprValue visitChildren(ELNode eLNode) {
        ExprValue value = null;
        for (int i = 0; i < eLNode.getChildren().size(); i++) {
            ELNode child = eLNode.getChildren().get(i);
            value = child.accept(this);
        }
        return value;
    }

    /**
     * Evaluates every child in order, so the array index matches the child index.
     */
    protected ExprValue[] evaluateArguments(ELNode funcNode) {
        int nbrOfArgs = funcNode.getChildren().size();
        ExprValue[] args = new ExprValue[nbrOfArgs];

        IntStream.range(0, nbrOfArgs).forEach(i -> {
            args[i] = funcNode.getChildren().get(i).accept(this);
        });

        return args;
    }

    /**
     * A length of -1 means up to the last child. Example: 4 children with startIndex 1 and length
     * -1 give size 3, evaluating children 1 to 3 into slots 0 to 2.
     */
    protected ExprValue[] evaluateArguments(ELNode funcNode, int startIndex, int length) {
        int nbrOfChildren = funcNode.getChildren().size();
        int size = ((length == -1) ? (nbrOfChildren - startIndex) : length);
        ExprValue[] args = new ExprValue[size];

        IntStream.range(startIndex, startIndex + size).forEach(i -> {
            args[i - startIndex] = funcNode.getChildren().get(i).accept(this);
        });

        return args;
    }

    protected ExprValue evaluateFirstChildExpr(ELNode elNode) {
        return evaluateChildExpr(elNode, 0);
    }

    protected ExprValue evaluateSecondChildExpr(ELNode elNode) {
        return evaluateChildExpr(elNode, 1);
    }

    protected ExprValue evaluateChildExpr(ELNode elNode, int index) {
        ExprValue result;
        ELNode child = elNode.getChild(index);
        result = child.accept(this);

        return result;
    }

    /**
     * Uses the same -1 convention. Example: ["append", "y"] with startIndex 1 keeps ["y"], and a
     * one-element array gives an empty result.
     */
    protected ExprValue[] keepSomeValues(ExprValue[] exprValues, int startIndex, int length) {
        int size = ((length == -1) ? (exprValues.length - startIndex) : length);
        ExprValue[] keptValues = new ExprValue[size];
        System.arraycopy(exprValues, startIndex, keptValues, 0, size);

        return keptValues;
    }

    protected Object getValueFromStore(ELNode node) {
        // With no store every lookup yields null, which getStoredValue wraps as a value instead of
        // reporting an error.
        if (this._store != null) {
            return this._store.get(node.getImage());
        }

        return null;
    }

    protected void storeValue(String key, Object value) {
        // Without a store the write is dropped without any error.
        if (this._store != null) {
            this._store.put(key, value);
        }
    }
}
