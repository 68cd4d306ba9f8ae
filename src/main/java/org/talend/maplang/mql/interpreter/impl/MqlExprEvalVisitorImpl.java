/*
 * Evaluates parsed MQL expression trees so that a missing value flows through the result instead
 * of aborting evaluation. Every child and argument evaluation goes through evalAndCheckMissing,
 * which turns a MissingValueException into a missing value. Function and Java calls then return
 * missing when an argument is missing, and AND/OR combine missing operands with three-valued
 * rules. Subqueries, paths with predicates and parameterized WITH calls read the current datum
 * from the ExprEvalContext, so setExprEvalContext must be called before such nodes are visited.
 * Results are wrapped by the interpreter context's MqlExprValueFactory.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.ExprEvalVisitorImpl;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.expr.MqlHPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.function.builtin.ToArray;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionSchemaChecker;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class MqlExprEvalVisitorImpl extends ExprEvalVisitorImpl {
    /**
     * Supplies the value factory, the datum configuration, schema lookups and the registered
     * parameterized WITH functions and parameter names.
     */
    private MqlInterpreterContext interpreterContext;

    /**
     * Holds the current datum. It stays null until setExprEvalContext is called, and the subquery,
     * predicate-path, parameterized-call and schema-inference paths dereference it.
     */
    private ExprEvalContext exprEvalContext;

    public MqlExprEvalVisitorImpl(MqlInterpreterContext mqlContext, ExprLangContext elContext) {
        super(elContext);
        this.interpreterContext = mqlContext;
    }

    public void setExprEvalContext(ExprEvalContext exprEvalContext) {
        this.exprEvalContext = exprEvalContext;
    }

    /**
     * Stops at the first missing element; an empty array yields false.
     */
    protected boolean hasMissingValue(ExprValue[] exprValues) {
        for (ExprValue exprValue : exprValues) {
            if(MqlExprValue.isMissing(exprValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ExprValue visitAndExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        Exception lastException = null;
        boolean isMissing = false;
        for(int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue exprValue = null;
            try {
                exprValue = evaluateChildExpr(logicalOpNode, i);
            } catch(MissingValueException e) {
                isMissing = true;
                exprValue = null;
            } catch(Exception e) {
                lastException = e;
                exprValue = null;
            }
            if(exprValue != null && MqlExprValue.isMissing(exprValue)) {
                isMissing = true;
                exprValue = null;
            }
            if(exprValue != null) {
                try {
                    // The boolean is read only to test convertibility; a failure here becomes a
                    // NotEvaluableAsBooleanException that carries this node's range.
                    exprValue.booleanValue();
                } catch(ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e,
                            getDslContent(), logicalOpNode.getRange());
                    exprValue = null;
                }
            }
            if(result == null) {
                result = exprValue;
            } else if(exprValue != null) {
                result = result.and(exprValue);
            }
            if(result != null && !result.booleanValue()) {
                break;
            }
        }
        // A recorded error is raised only when no false operand decided the result and no operand
        // was missing; a missing operand makes the outcome missing rather than an error.
        if((result == null || result.booleanValue()) && lastException != null && !isMissing) {
            throw new NotEvaluableAsBooleanException(lastException.getMessage());
        }
        // Since && binds tighter than ||, this returns a boolean when the result is false or when
        // no operand was missing, and returns missing otherwise.
        if(result != null && !result.booleanValue() || !isMissing) {
            return newExprValue(result.booleanValue());
        }
        return newMissingExprValue();
    }

    @Override
    protected ExprValue visitOrExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        Exception lastException = null;
        boolean isMissing = false;
        for(int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue exprValue = null;
            try {
                exprValue = evaluateChildExpr(logicalOpNode, i);
            } catch(MissingValueException e) {
                isMissing = true;
                exprValue = null;
            } catch(Exception e) {
                lastException = e;
                exprValue = null;
            }
            if(exprValue != null && MqlExprValue.isMissing(exprValue)) {
                isMissing = true;
                exprValue = null;
            }
            if(exprValue != null) {
                try {
                    exprValue.booleanValue();
                } catch(ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e,
                            getDslContent(), logicalOpNode.getRange());
                    exprValue = null;
                }
            }
            if(result == null) {
                result = exprValue;
            } else if(exprValue != null) {
                result = result.or(exprValue);
            }
            if(result != null && result.booleanValue()) {
                break;
            }
        }
        if((result == null || !result.booleanValue()) && lastException != null && !isMissing) {
            throw new NotEvaluableAsBooleanException(lastException.getMessage());
        }
        if(result != null && result.booleanValue() || !isMissing) {
            return newExprValue(result.booleanValue());
        }
        return newMissingExprValue();
    }

    @Override
    protected Object getValueFromStore(ELNode node) {
        // MQL path lookups pass the node's schema together with the path text. Other nodes or
        // stores use the base lookup.
        if(node instanceof HPathNode && getStore() instanceof MqlPathStore) {
            MqlPathStore mqlPathStore = (MqlPathStore) getStore();
            HPathNode pathNode = (HPathNode) node;
            return mqlPathStore.get(pathNode.getImage(), pathNode.getMqlSchema());
        }
        return super.getValueFromStore(node);
    }

    @Override
    protected ExprValue visitBuiltinFunction(ELNode functionNode) {
        String functionName = functionNode.getImage();
        ExprLangFunction function = getFunctions().getFunction(functionName);
        if(function instanceof QueryLangFunction) {
            QueryLangFunction qlFunction = (QueryLangFunction) function;
            List<ELNode> argNodes = functionNode.getChildren();
            if(qlFunction.needExtendedCall(argNodes.toArray(new ELNode[argNodes.size()]))) {
                return callQueryLangFunction(qlFunction, functionNode);
            } else {
                if(getFunctions().isExtendedFunction(functionName)) {
                    return visitExtendedFunction(functionNode);
                } else {
                    return visitStandardFunction(functionNode, true);
                }
            }
        } else {
            return super.visitBuiltinFunction(functionNode);
        }
    }

    /**
     * An ELNode returned by the function is evaluated with this visitor, so the function can
     * rewrite itself into another expression. Any other result is wrapped as a value.
     */
    protected ExprValue callQueryLangFunction(QueryLangFunction qlFunction, ELNode functionNode) {
        List<ELNode> argNodes = functionNode.getChildren();
        Object result = null;
        try {
            result = qlFunction.extendedCall(interpreterContext, this,
                    argNodes.toArray(new ELNode[argNodes.size()]));
        } catch(ExprLangFunctionException e) {
            // The exception's own range is preferred; the whole function call's range is used only
            // when it has none.
            throw new FunctionCallException(e.getMessage(), e, getDslContent(),
                    e.getRange() != null ? e.getRange() : functionNode.getFullRange());
        }
        if(result instanceof ELNode) {
            return visitGeneratedNode((ELNode)result);
        } else {
            return newExprValue(result);
        }
    }

    @Override
    protected ExprValue visitStandardFunction(ELNode functionNode) {
        return visitStandardFunction(functionNode, false);
    }

    /**
     * The queryLangFunc flag disables the missing-argument short-circuit for query-language
     * functions, which then receive missing values themselves.
     */
    protected ExprValue visitStandardFunction(ELNode functionNode, boolean queryLangFunc) {
        ExprValue[] args = evaluateArguments(functionNode);
        if(!queryLangFunc && hasMissingValue(args)) {
            return newMissingExprValue();
        }
        try {
            return getFunctions().call(functionNode.getImage(), args);
        } catch(ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(),
                    e.getRange() != null ? e.getRange() : functionNode.getFullRange());
        }
    }

    @Override
    protected ExprValue evaluateJavaFunctionFirstArgument(ELNode javaFuncNode) {
        ExprValue exprValue = super.evaluateJavaFunctionFirstArgument(javaFuncNode);
        if(MqlExprValue.isMissing(exprValue)) {
            return newMissingExprValue();
        } else {
            return exprValue;
        }
    }

    @Override
    protected ExprValue javaCallJavaNew(ELNode javaFuncNode) {
        ELNode javaNew = javaFuncNode.getFirstChild(ELNodeType.FUNCTION_CALL);
        ExprValue[] javaNewArgs = evaluateArguments(javaNew);
        if(hasMissingValue(javaNewArgs)) {
            return newMissingExprValue();
        }
        String className = javaNewArgs[0].stringValue();
        ExprValue[] constructorArgs = keepSomeValues(javaNewArgs, 1, -1);

        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        if(hasMissingValue(args)) {
            return newMissingExprValue();
        }
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        // The JavaFunction gets the interpreter's MQL value factory, so returned Java objects are
        // wrapped the same way as other MQL values.
        JavaFunction javaFunction = new JavaFunction(className, methodName, getJavaClassLoader(), interpreterContext.getMqlExprValueFactory());;
        try {
            return javaFunction.call(constructorArgs, methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    @Override
    protected ExprValue javaStaticCall(String className, ELNode javaFuncNode) {
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        if(hasMissingValue(args)) {
            return newMissingExprValue();
        }
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        JavaFunction javaFunction = new JavaFunction(className, methodName, getJavaClassLoader(), interpreterContext.getMqlExprValueFactory());
        try {
            return javaFunction.callStatic(methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    @Override
    protected ExprValue javaObjectCall(Object javaObject, ELNode javaFuncNode) {
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        if(hasMissingValue(args)) {
            return newMissingExprValue();
        }
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        JavaFunction javaFunction = new JavaFunction(javaObject.getClass().getName(), methodName, getJavaClassLoader(), interpreterContext.getMqlExprValueFactory());
        try {
            return javaFunction.callObject(javaObject, methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    @Override
    public ExprValue visitAssignment(ELNode assignNode) {
        String target = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
        ExprValue exprValue = evalAndCheckMissing(assignNode.getChildren().get(1));
        if(!MqlExprValue.isMissing(exprValue)) {
            storeValue(target, exprValue.getValue());
        }
        return exprValue;
    }
    
    @Override
    public ExprValue visitIfThenElse(ELNode ifThenElseNode) {
        List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
        List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        int size = conditionNodes.size();
        if (size != thenNodes.size()) {
            throw new ExprInterpreterException(
                    Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat"));
        }
        ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);

        for (int i = 0; i < size; i++) {
            ExprValue condExprValue = evalAndCheckMissing(conditionNodes.get(i).getChild(0));
            if(!MqlExprValue.isMissing(condExprValue) && condExprValue.booleanValue()) {
                return evalAndCheckMissing(thenNodes.get(i).getChild(0));
            }
        }

        if (elseNode != null) {
            return evalAndCheckMissing(elseNode.getChild(0));
        } else {
            // With no ELSE branch, an unmatched if yields a null value rather than missing, unlike
            // visitSwitchCases.
            return newNullExprValue();
        }
    }
    
    @Override
    public ExprValue visitSwitchCases(ELNode switchNode) {
        ELNode condNode = switchNode.getFirstChild(ELNodeType.CONDITION);
        ExprValue value = evalAndCheckMissing(condNode.getChild(0));
        if(MqlExprValue.isMissing(value)) {
            return newMissingExprValue();
        }
        List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
        for(ELNode caseNode : cases) {
            ExprValue caseValue = evalAndCheckMissing(caseNode.getChild(0));
            if(!MqlExprValue.isMissing(caseValue) && caseValue.compareTo(ELNodeType.EQUAL, value)) {
                // Every expression of the matching case is evaluated in order, and the last
                // non-missing result is returned. If all of them are missing, or there are none,
                // the Java null is returned.
                List<ELNode> expressions = caseNode.getChild(1).getChildren();
                ExprValue exprResult = null;
                for(int i = 0; i < expressions.size(); i++) {
                    ExprValue result = evalAndCheckMissing(expressions.get(i));
                    if(!MqlExprValue.isMissing(result)) {
                        exprResult = result;
                    }
                }
                return exprResult;
            }
        }
        ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        if (defaultNode != null) {
            return evalAndCheckMissing(defaultNode.getChild(0));
        } else {
            // An unmatched switch without DEFAULT yields missing.
            return newMissingExprValue();
        }
    }

    @Override
    public ExprValue visitArray(ELNode arrayNode) {
        ToArray toArray = new ToArray();
        List<ELNode> itemNodes = arrayNode.getChildren();
        Object array = toArray.extendedCall(interpreterContext, this, itemNodes.toArray(new ELNode[itemNodes.size()]));
        return newExprValue(array);
    }

    @Override
    public ExprValue visitExternal(ELNode externalNode) {
        if(externalNode instanceof SubQueryELNode) {
            return visitSubQueryNode((SubQueryELNode)externalNode);
        } else if(externalNode instanceof MqlHPathNodeWithPredicates) {
            return visitHPathNodeWithPredicates((MqlHPathNodeWithPredicates)externalNode);
        } else if(externalNode instanceof MqlParameterizedWithCallNode) {
            return visitParameterizedWithCall((MqlParameterizedWithCallNode)externalNode);
        } else {
            return super.visitExternal(externalNode);
        }
    }

    /**
     * Requires a current datum. The subquery's function is applied to that datum, and the output
     * is adapted to MQL using the schema the function reports for that specific output value.
     */
    protected ExprValue visitSubQueryNode(SubQueryELNode subQueryELNode) {
        if(!exprEvalContext.hasDatum()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noDatumForSubQuery"));
        }
        MainFunction function = subQueryELNode.getFunction();
        MqlDatum result = function.apply(exprEvalContext.getDatum());
        Object value = result.getValue();
        Object adaptedValue = interpreterContext.adaptToMql(value, function.getOutputMqlSchema(value));
        return newExprValue(adaptedValue);
    }

    /**
     * Requires a current datum. Each predicate node is evaluated with visitRoot, and its string
     * form is single-quoted and spliced into the path text. The resulting plain HPathNode keeps
     * the original schema and is visited like any other path.
     */
    protected ExprValue visitHPathNodeWithPredicates(MqlHPathNodeWithPredicates hPathNodeWithPredicates) {
        if(!exprEvalContext.hasDatum()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noDatumForArrayPredicate"));
        }
        String path = hPathNodeWithPredicates.getPath((n) -> {
            return ExprValueUtils.singleQuote(visitRoot(n).stringValue());
        });
        HPathNode pathNode = new HPathNode(path);
        pathNode.setMqlSchema(hPathNodeWithPredicates.getMqlSchema());
        return visitGeneratedNode(pathNode);
    }

    /**
     * Visiting with this instance keeps the missing-value handling and MQL overrides in effect for
     * nodes built at run time.
     */
    protected ExprValue visitGeneratedNode(ELNode node) {
        return node.accept(this);
    }

    /**
     * Input defaults to the current datum. When parameters are given, the parameter values become
     * a record datum whose parent is the current datum. The parameter schema is built from the
     * first call's values and then cached on the node, and later calls reuse it even if value
     * types differ. The function is also resolved once and cached on the node. Output is adapted
     * using the function's output schema.
     */
    protected ExprValue visitParameterizedWithCall(MqlParameterizedWithCallNode paramWithCallNode) {
        if(!exprEvalContext.hasDatum()) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noDatumForParameterizedWithCall"));
        }
        String paramWithName = paramWithCallNode.getName();
        MainFunction function = paramWithCallNode.getFunction();
        MqlDatum inputDatum = exprEvalContext.getDatum();
        if(paramWithCallNode.hasParameterNodes()) {
            ExprValue[] parameterValues = evaluateArguments(paramWithCallNode);
            if(!paramWithCallNode.hasParametersSchema()) {
                RecordMqlSchema parametersSchema = buildParametersSchema(paramWithCallNode, paramWithName, parameterValues);
                paramWithCallNode.setParametersSchema(parametersSchema);
            }
            inputDatum = buildParametersDatum(paramWithName, parameterValues, paramWithCallNode.getParametersSchema(), exprEvalContext.getDatum());
        }
        if(function == null) {
            function = getParameterizedWithFunction(paramWithName, paramWithCallNode.getParametersSchema());
            paramWithCallNode.setFunction(function);
        }
        if(function == null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noFunctionForParameterizedWithCall", paramWithName));
        }
        // A function without an output schema is checked against the declared WITH schema before
        // it is applied.
        if(!function.hasOutputMqlSchema()) {
            MqlSchema mqlSchema = interpreterContext.getParameterizedWithMqlSchema(paramWithName);
            MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(interpreterContext, paramWithCallNode.getParametersSchema(), mqlSchema);
            checker.setParamExprCallContext(true);
            checker.checkSchema(function);
        }
        MqlDatum result = function.apply(inputDatum);
        Object value = interpreterContext.adaptToMql(result.getValue(), function.getOutputMqlSchema());
        return newExprValue(value);
    }

    /**
     * Names and values are paired by index, so there must be at least as many registered names as
     * values. A missing value has no runtime type, so its schema is inferred statically from the
     * argument node; otherwise it comes from the value itself.
     */
    protected RecordMqlSchema buildParametersSchema(MqlParameterizedWithCallNode paramWithCallNode, String name, ExprValue[] parameterValues) {
        String[] parameterNames = interpreterContext.getParameterizedWithParameters(name);
        RecordMqlSchema parametersSchema = new RecordMqlSchema(interpreterContext);
        for(int i = 0; i < parameterValues.length; i++) {
            ExprValue paramValue = parameterValues[i];
            MqlSchema paramSchema = null;
            if(MissingDatum.isMissingValue(paramValue.getValue())) {
                paramSchema = evaluateSchema(paramWithCallNode.getChild(i));
            } else {
                paramSchema = interpreterContext.getMqlSchemaForValue(paramValue.getValue());
            }
            parametersSchema.addField(parameterNames[i], paramSchema, true);
        }
        return parametersSchema;
    }

    /**
     * Falls back to the unknown schema when the datum has no schema or when schema evaluation
     * throws a DSLException. Otherwise the expression is evaluated against the datum's schema
     * rather than its data.
     */
    protected MqlSchema evaluateSchema(ELNode exprNode) {
        MqlDatum evalDatum = exprEvalContext.getDatum();
        MqlSchema schema = MqlSchemaConstants.getUnknownSchema();
        if(evalDatum.hasMqlSchema()) {
            MqlSchema currentMqlSchema = evalDatum.getMqlSchema();
            InputSchemaContext inputSchemaContext = new InputSingleSchemaContext(interpreterContext, currentMqlSchema);
            MqlSchemaExpressionEvaluator evaluator = new MqlSchemaExpressionEvaluator(interpreterContext, inputSchemaContext);
            try {
                schema = exprNode.accept(evaluator);
            } catch (DSLException e) {
                schema = MqlSchemaConstants.getUnknownSchema();
            }
        }
        return schema;
    }

    /**
     * Returns null when no function is registered under the name. The registered function is
     * copied, so schema building or checking works on the copy. Without a declared schema, the
     * schema is built from the parameter types; with one, it is checked against them.
     */
    protected MainFunction getParameterizedWithFunction(String name, RecordMqlSchema parametersSchema) {
        MainFunction function = interpreterContext.getParameterizedWithFunction(name);
        if(function != null) {
            function = function.copy();
            MqlSchema mqlSchema = interpreterContext.getParameterizedWithMqlSchema(name);
            if(mqlSchema == null) {
                MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(interpreterContext, parametersSchema);
                builder.buildSchema(function);
            } else {
                MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(interpreterContext, parametersSchema, mqlSchema);
                checker.setParamExprCallContext(true);
                checker.checkSchema(function);
            }
        }
        return function;
    }

    /**
     * The loop runs over the registered parameter names, so parameterValues must have at least
     * that many entries. Each value becomes a single datum typed by its field in parametersSchema,
     * and the record is attached to the parent datum.
     */
    protected MqlDatum buildParametersDatum(String name, ExprValue[] parameterValues, RecordMqlSchema parametersSchema, MqlDatum parent) {
        String[] parameterNames = interpreterContext.getParameterizedWithParameters(name);
        MqlDatumBuilder datumBuilder = interpreterContext.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.RecordDatumBuilder recordDatumBuilder = datumBuilder.getRecordDatumBuilder(parametersSchema, interpreterContext);
        for(int i = 0; i < parameterNames.length; i++) {
            String parameterName = parameterNames[i];
            MqlSchemaField parameterField = parametersSchema.getField(parameterName);
            MqlDatum valueDatum = datumBuilder.newSingleDatum(parameterValues[i].getValue(), parameterField.getSchema(), interpreterContext);
            recordDatumBuilder.addField(parameterName, valueDatum, parameterField);
        }
        return recordDatumBuilder.build(parent);
    }

    @Override
    protected ExprValue newExprValue(Object value) {
        if(ExprValue.isSupported(value)) {
            return interpreterContext.getMqlExprValueFactory().create(value);
        } else {
            return newMqlExprValue(value);
        }
    }

    /**
     * This is the single place where a MissingValueException becomes a missing value; every other
     * exception propagates to the caller.
     */
    protected ExprValue evalAndCheckMissing(ELNode elNode) {
        ExprValue resultExprValue = null;
        try {
            resultExprValue = elNode.accept(this);
        } catch(MissingValueException e) {
            resultExprValue = newMissingExprValue();
        }
        return resultExprValue;
    }

    protected ExprValue newMqlExprValue(Object value) {
        return interpreterContext.getMqlExprValueFactory().create(value, interpreterContext.getDatumConfig().getDatumAdapter());
    }
    
    @Override
    protected ExprValue[] evaluateArguments(ELNode funcNode) {
        return evaluateArguments(funcNode, 0, -1);
    }

    @Override
    protected ExprValue[] evaluateArguments(ELNode funcNode, int startIndex, int length) {
        int nbrOfChildren = funcNode.getChildren().size();
        int size = length == -1 ? (nbrOfChildren - startIndex) : length;
        ExprValue[] args = new ExprValue[size];
        for(int i = startIndex; i < startIndex + size; i++) {
            args[i-startIndex] = evalAndCheckMissing(funcNode.getChildren().get(i));
        }
        return args;
    }

    @Override
    protected ExprValue evaluateChildExpr(ELNode elNode, int index) {
        return evalAndCheckMissing(elNode.getChild(index));
    }

    /**
     * Missing values always come from the interpreter's factory, so MqlExprValue.isMissing
     * recognises them.
     */
    protected MqlExprValue newMissingExprValue() {
        return interpreterContext.getMqlExprValueFactory().createMissing();
    }
}
