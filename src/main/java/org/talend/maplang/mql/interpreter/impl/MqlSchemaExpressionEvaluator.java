/*
 * Infers the schema an expression will produce, without evaluating it, by walking the parsed
 * expression tree as a visitor whose visit methods return an MqlSchema. Literals, operators and
 * function calls map to fixed or derived schemas. Variables and input paths are resolved through
 * the interpreter context and the input schema context. Array items and branch results are
 * combined with convertToChoiceIfNeededAndAppend. Nodes that can carry a schema receive the one
 * computed for them, and assignments are remembered so later variable reads by the same evaluator
 * see them.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlHPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RefMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

@SuppressWarnings({ "unused", "squid:S1172" })
public class MqlSchemaExpressionEvaluator implements ExprModelVisitor<MqlSchema> {

    // Supplies variable schemas, the function registry and the schema ids of parameterized-with
    // names.
    private MqlInterpreterContext interpreterContext;

    // Resolves input paths to schemas; its MqlSchemaException is rewrapped with the path and the
    // node's range.
    private InputSchemaContext inputSchemaContext;

    // Schemas of variables assigned inside the visited expression, keyed by variable image. It is
    // never cleared, so entries stay for every later visit by this instance and shadow context
    // variables of the same name.
    private Map<String, MqlSchema> temporaryVariableSchema = new HashMap<>();

    // Stays null until setDslContent is called; it is passed with a node's range into most
    // exceptions raised here.
    private DslContent dslContent;

    public MqlSchemaExpressionEvaluator(MqlInterpreterContext interpreterContext,
            InputSchemaContext inputSchemaContext) {
        this.inputSchemaContext = inputSchemaContext;
        this.interpreterContext = interpreterContext;
    }

    @Override
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    @Override
    public MqlSchema visitRoot(ELNode rootNode) {
        return visitSingleChild(rootNode);
    }

    @Override
    public MqlSchema visitBlock(ELNode blockNode) {
        // A block's schema is that of its last expression; earlier children are visited first so
        // their assignments are recorded.
        for (int i = 0; i < blockNode.getNbrOfChildren() - 1; i++) {
            blockNode.getChild(i).accept(this);
        }
        return visitLastChild(blockNode);
    }

    @Override
    public MqlSchema visitLiteral(ELNode literalNode) {
        MqlSchema schema = null;
        switch (literalNode.getType()) {
        case BOOLEAN_LITERAL:
            schema = MqlSchemaConstants.BOOLEAN_SCHEMA;
            break;
        case BYTES_LITERAL:
            schema = MqlSchemaConstants.BYTES_SCHEMA;
            break;
        // The scale comes from the literal's digits, so "12.50" gives scale 2 and "7" gives scale
        // 0. An image BigDecimal cannot parse falls back to a decimal schema without a set scale.
        case DECIMAL_LITERAL:
            try {
                BigDecimal decimal = new BigDecimal(literalNode.getImage());
                schema = new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL).setScale(decimal.scale());
            } catch (NumberFormatException e) {
                schema = MqlSchemaConstants.createDecimalSchema();
            }
            break;
        case DOUBLE_LITERAL:
            schema = MqlSchemaConstants.DOUBLE_SCHEMA;
            break;
        case FLOAT_LITERAL:
            schema = MqlSchemaConstants.FLOAT_SCHEMA;
            break;
        case INTEGER_LITERAL:
            schema = MqlSchemaConstants.INTEGER_SCHEMA;
            break;
        case LONG_LITERAL:
            schema = MqlSchemaConstants.LONG_SCHEMA;
            break;
        case NULL_LITERAL:
            schema = MqlSchemaConstants.NULL_SCHEMA;
            break;
        case STRING_LITERAL:
            schema = MqlSchemaConstants.STRING_SCHEMA;
            break;
        // Any other node type reaching this visitor is rejected with the literal's text and range.
        default:
            throw new MqlSchemaException(Messages.getMessage("MqlSchemaExpressionEvaluator.invalidLiteral",
                    literalNode.getImage()), dslContent, literalNode.getRange());
        }
        return setMqlSchema(schema, literalNode);
    }

    @Override
    public MqlSchema visitArray(ELNode arrayNode) {
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        MqlSchema arrayItemSchema = null;
        // The item schema starts as the first non-null item schema, and each later non-null one is
        // appended, so [1, "a"] combines the integer and string schemas. If every item yields
        // null, the item schema stays null.
        if (arrayNode.hasChildren()) {
            List<ELNode> itemNodes = arrayNode.getChildren();
            for (ELNode itemNode : itemNodes) {
                MqlSchema itemSchema = itemNode.accept(this);
                if (arrayItemSchema == null) {
                    arrayItemSchema = itemSchema;
                } else {
                    if (itemSchema != null) {
                        arrayItemSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(arrayItemSchema, itemSchema);
                    }
                }
            }
        } else {
            // An empty array gets a copy of the null schema rather than the shared constant.
            arrayItemSchema = MqlSchemaConstants.NULL_SCHEMA.copy();
        }
        arraySchema.setItemSchema(arrayItemSchema);
        return setMqlSchema(arraySchema, arrayNode);
    }

    @Override
    public MqlSchema visitCompOp(ELNode compOpNode) {
        // Operands are visited only so their nodes get schemas and invalid operands raise errors;
        // the result is boolean whatever their types.
        evaluateFirstChildExpr(compOpNode);
        evaluateSecondChildExpr(compOpNode);
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public MqlSchema visitAddOp(ELNode addOpNode) {
        MqlSchema schema1 = evaluateFirstChildExpr(addOpNode);
        MqlSchema schema2 = evaluateSecondChildExpr(addOpNode);
        // Two string operands give a string; any other pair goes to arithmeticOp with the
        // operator's node type.
        if (MqlSchemaUtils.isString(schema1) && MqlSchemaUtils.isString(schema2)) {
            return MqlSchemaConstants.STRING_SCHEMA;
        }
        return MqlSchemaUtils.arithmeticOp(addOpNode.getType(), schema1, schema2);
    }

    @Override
    public MqlSchema visitMultOp(ELNode multOpNode) {
        MqlSchema schema1 = evaluateFirstChildExpr(multOpNode);
        MqlSchema schema2 = evaluateSecondChildExpr(multOpNode);
        // Same rule as visitAddOp, applied to multiplicative operators.
        if (MqlSchemaUtils.isString(schema1) && MqlSchemaUtils.isString(schema2)) {
            return MqlSchemaConstants.STRING_SCHEMA;
        }
        return MqlSchemaUtils.arithmeticOp(multOpNode.getType(), schema1, schema2);
    }

    @Override
    public MqlSchema visitLogicalOp(ELNode logicalOpNode) {
        // Every operand is visited, not only the first two.
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            evaluateChildExpr(logicalOpNode, i);
        }
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public MqlSchema visitNot(ELNode notNode) {
        evaluateFirstChildExpr(notNode);
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public MqlSchema visitVariable(ELNode variableNode) {
        String variable = variableNode.getImage();
        // An assignment seen earlier by this evaluator takes precedence over the interpreter
        // context's variable schema.
        MqlSchema schema = temporaryVariableSchema.get(variable);
        if (schema == null) {
            schema = interpreterContext.getVariableSchema(variableNode.getImage(), inputSchemaContext);
        }
        return setMqlSchema(schema, variableNode);
    }

    @Override
    public MqlSchema visitHPath(ELNode hPathNode) {
        String path = hPathNode.getImage();
        try {
            MqlSchema schema = inputSchemaContext.getSchema(path);
            // Only HPathNode instances store the schema; other path nodes just return it.
            if (hPathNode instanceof HPathNode) {
                ((HPathNode) hPathNode).setMqlSchema(schema);
            }
            return schema;
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), e, dslContent,
                    hPathNode.getRange());
        }
    }

    private ExprLangFunction getFunction(String functionName) {
        // Lower-casing matches the keys written by MqlExprInterpreterImpl, making lookup
        // case-insensitive.
        return interpreterContext.getExprLangContext().getFunctions().get(functionName.toLowerCase());
    }

    private boolean isKnownFunction(String functionName) {
        // Java call and constructor names count as known even without a registry entry.
        return getFunction(functionName) != null || JavaFunction.isJavaCall(functionName)
                || JavaFunction.isJavaNew(functionName);
    }

    @Override
    public MqlSchema visitFunctionCall(ELNode functionNode) {
        String functionName = functionNode.getImage();
        // Unknown names fail before any argument is visited.
        if (!isKnownFunction(functionName)) {
            throw new MqlInterpreterException(Messages
                    .getMessage("MqlSchemaExpressionEvaluator.invalidFunction", functionName),
                    dslContent, functionNode.getRange());
        }

        int size = functionNode.getNbrOfChildren();
        ELNode[] argNodes = new ELNode[size];
        MqlSchema[] argSchemas = new MqlSchema[size];
        for (int i = 0; i < argSchemas.length; i++) {
            argNodes[i] = functionNode.getChild(i);
            argSchemas[i] = argNodes[i].accept(this);
            // Stores the schema on the argument node even when its own visit method, such as
            // visitCompOp, does not.
            setMqlSchema(argSchemas[i], argNodes[i]);
        }

        ExprLangFunction function = getFunction(functionName);
        MqlSchema resultSchema = null;
        // Java names are checked first because getFunction may return null for them. Their result
        // type cannot be known statically, so any primitive is allowed.
        if (JavaFunction.isJavaCall(functionName) || JavaFunction.isJavaNew(functionName)) {
            resultSchema = MqlSchemaConstants.CHOICE_OF_ALL_PRIMITIVES;
        } else if (function instanceof QueryLangFunction) {
            // A query function computes its result schema from the argument schemas and nodes, and
            // gets a fresh evaluation visitor.
            MqlExprEvalVisitorImpl evalVisitor = new MqlExprEvalVisitorImpl(interpreterContext,
                    interpreterContext.getExprLangContext());
            resultSchema = ((QueryLangFunction) function).getResultSchema(argSchemas, evalVisitor, argNodes);
        } else {
            resultSchema = getFunctionReturnedSchema(function);
        }

        return setMqlSchema(resultSchema, functionNode);
    }

    private MqlSchema getFunctionReturnedSchema(ExprLangFunction function) {
        // A single result class maps directly to a value type. Otherwise each class is mapped,
        // nulls and duplicates are dropped, and the remaining types are passed on, so three
        // classes where two share a value type and one maps to null yield a one-element array.
        if (function.isSingleClassResult()) {
            Class<?> resultClass = function.getResultClass();
            ExprValueType exprValueType = ExprValueType.getType(resultClass);
            return MqlSchemaUtils.get(exprValueType);
        } else {
            Class<?>[] resultClasses = function.getResultClasses();
            List<ExprValueType> returnedTypes = new ArrayList<>();
            for (Class<?> resultClass : resultClasses) {
                ExprValueType exprValueType = ExprValueType.getType(resultClass);
                if (exprValueType != null && !returnedTypes.contains(exprValueType)) {
                    returnedTypes.add(exprValueType);
                }
            }
            return MqlSchemaUtils.get(returnedTypes.toArray(new ExprValueType[returnedTypes.size()]));
        }
    }

    @Override
    public MqlSchema visitAssignment(ELNode assignNode) {
        // The target is the first HPATH or VARIABLE child and the value is the child at index 1.
        // The value's schema is recorded under the target's image, but only visitVariable reads
        // that map back.
        String variable = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
        MqlSchema schema = assignNode.getChildren().get(1).accept(this);
        temporaryVariableSchema.put(variable, schema);
        return schema;
    }

    @Override
    public MqlSchema visitIfThenElse(ELNode ifThenElseNode) {
        MqlSchema schema = null;
        // THEN branches whose schema is null or of NULL type are skipped, so "if c then null else
        // 1" yields just the else schema. If every branch is skipped, the result is null.
        List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        for (ELNode thenNode : thenNodes) {
            MqlSchema thenSchema = thenNode.accept(this);
            if (thenSchema != null && thenSchema.getSchemaType() != MqlSchema.SchemaType.NULL) {
                if (schema == null) {
                    schema = thenSchema;
                } else {
                    schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, thenSchema);
                }
            }
        }
        ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);
        if (elseNode != null) {
            MqlSchema elseSchema = elseNode.accept(this);
            if (elseSchema != null && elseSchema.getSchemaType() != MqlSchema.SchemaType.NULL) {
                // schema can still be null here if every THEN branch was skipped.
                schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, elseSchema);
            }
        }
        return schema;
    }

    @Override
    public MqlSchema visitSwitchCases(ELNode switchNode) {
        MqlSchema schema = null;
        ELNode conditionNode = switchNode.getFirstChild(ELNodeType.CONDITION);
        // The condition's schema is discarded; it is visited so its nodes get schemas and invalid
        // parts raise errors.
        conditionNode.accept(this);
        List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
        for (ELNode caseNode : cases) {
            // The child at index 1 of a case holds its expressions, and the case's schema is that
            // of the last one; unlike visitIfThenElse, null-typed results are not filtered out.
            List<ELNode> expressions = caseNode.getChildren().get(1).getChildren();
            MqlSchema caseSchema = null;
            for (int i = 0; i < expressions.size(); i++) {
                caseSchema = expressions.get(i).accept(this);
            }
            if (schema == null) {
                schema = caseSchema;
            } else {
                schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, caseSchema);
            }
        }
        ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        if (defaultNode != null) {
            MqlSchema defaultSchema = defaultNode.accept(this);
            if (schema == null) {
                schema = defaultSchema;
            } else {
                schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, defaultSchema);
            }
        }
        // A switch with no cases and no default yields the unknown schema instead of null.
        return schema == null ? MqlSchemaConstants.getUnknownSchema() : schema;
    }

    @Override
    public MqlSchema visitExternal(ELNode externalNode) {
        MqlSchema schema = null;
        if (externalNode instanceof SubQueryELNode) {
            SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
            // A sub-query's schema is its function's declared output schema.
            schema = subQueryELNode.getFunction().getOutputMqlSchema();
        } else if (externalNode instanceof MqlHPathNodeWithPredicates) {
            MqlHPathNodeWithPredicates hPathNodeWithPredicates = (MqlHPathNodeWithPredicates) externalNode;
            schema = visitHPathNodeWithPredicates(hPathNodeWithPredicates);
        } else if (externalNode instanceof MqlParameterizedWithCallNode) {
            MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
            if (paramWithCallNode.hasFunction()) {
                schema = paramWithCallNode.getFunction().getOutputMqlSchema();
            }
            // A parameterized-with node without a function, or whose function has no output
            // schema, gets a reference schema resolved by the id registered for its name.
            if (schema == null) {
                String paramWithName = paramWithCallNode.getName();
                String paramWithId = interpreterContext.getParameterizedWithMqlSchemaId(paramWithName);
                schema = new RefMqlSchema(interpreterContext, paramWithId);
            }
        } else {
            // Unlike the other errors here, this one carries no source range.
            throw new MqlSchemaException(Messages.getMessage("MqlSchemaExpressionEvaluator.unsupportedExternalType",
                    externalNode.getClass().getName()));
        }
        return setMqlSchema(schema, externalNode);
    }

    protected MqlSchema visitHPathNodeWithPredicates(MqlHPathNodeWithPredicates hPathNodeWithPredicates) {
        // every predicate is replaced by index 0 to resolve the schema path
        String path = hPathNodeWithPredicates.getPath(n -> "0");
        try {
            MqlSchema schema = inputSchemaContext.getSchema(path);
            hPathNodeWithPredicates.setMqlSchema(schema);
            return schema;
        } catch (MqlSchemaException e) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), e, dslContent,
                    hPathNodeWithPredicates.getRange());
        }
    }

    protected MqlSchema visitSingleChild(ELNode node) {
        // Assumes the node has at least one child.
        return node.getChild(0).accept(this);
    }

    protected MqlSchema visitLastChild(ELNode node) {
        return node.getChild(node.getNbrOfChildren() - 1).accept(this);
    }

    protected MqlSchema evaluateFirstChildExpr(ELNode node) {
        return evaluateChildExpr(node, 0);
    }

    protected MqlSchema evaluateSecondChildExpr(ELNode node) {
        return evaluateChildExpr(node, 1);
    }

    // Returns the child's schema without storing it on the child; storage happens only if the
    // child's own visit method does it.
    protected MqlSchema evaluateChildExpr(ELNode node, int index) {
        ELNode child = node.getChild(index);
        return child.accept(this);
    }

    // Only nodes implementing ELNodeWithMqlSchema keep the schema, a null one included. The
    // argument is returned so callers can store and return in one step.
    protected MqlSchema setMqlSchema(MqlSchema mqlSchema, ELNode node) {
        if (node instanceof ELNodeWithMqlSchema) {
            ((ELNodeWithMqlSchema) node).setMqlSchema(mqlSchema);
        }
        return mqlSchema;
    }

}
