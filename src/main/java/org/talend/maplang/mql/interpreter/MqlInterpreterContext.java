package org.talend.maplang.mql.interpreter;

import java.util.Set;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.AggregationVariableManager;
import org.talend.maplang.mql.interpreter.impl.CoreVariableManager;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.SetNode;

/**
 * The evaluation context of the query language interpreter: expression language, functions,
 * variables, datum and schema configurations, status and output element path.
 */
public interface MqlInterpreterContext {

    MqlAdditionalProperties getAdditionalProperties();

    MqlParser getParser();

    ExprLangContext getExprLangContext();

    DslContent getDslContent();

    void setDslContent(DslContent dslContent);

    /**
     * Sets the output name, the first segment of the output element paths.
     */
    void setOutputName(String outputName);

    DatumConfig getDatumConfig();

    SchemaConfig<?> getSchemaConfig();

    MqlSchemaRegistry getMqlSchemaRegistry();

    MqlExprValueFactory getMqlExprValueFactory();

    /**
     * @return the MQL schema of a native value, or null when it cannot be known
     */
    MqlSchema getMqlSchemaForValue(Object value);

    /**
     * @return the schema to adapt a value with: an unknown schema is replaced by the one of the value
     */
    MqlSchema getMqlSchemaForAdapt(Object value, MqlSchema mqlSchema);

    Object adaptToMql(Object value, MqlSchema mqlSchema);

    Object adaptFromMql(Object value, MqlSchema mqlSchema);

    /**
     * Evaluates an expression on the datum of the evaluation context; failures are logged with the
     * ERROR level.
     *
     * @return the value, {@link org.talend.maplang.mql.interpreter.impl.datum.MissingDatum#VALUE} for a
     *         missing value, or null on failure
     */
    Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext);

    Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel);

    boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext);

    boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel);

    /**
     * @return the path an expression stands for on the given datum, or null
     */
    String convertToPathIfPossible(ELNode exprNode, MqlDatum datum);

    /**
     * @return the function of the given name or null
     */
    ExprLangFunction getFunction(String functionName);

    boolean isAggregationFunction(ELNode functionNode);

    /**
     * @return the type of the function called by the node, null when the function is undefined
     */
    QueryLangFunction.FunctionType getFunctionType(ELNode functionNode);

    DsqlAnnotationDef getAnnotationDef(String annotationName);

    CoreVariableManager getCoreVariableManager();

    AggregationVariableManager getAggregationVariableManager();

    // Variables //

    void clearUserVariables();

    Set<String> getUserVariables();

    void setGlobalVariable(String varName, Object value);

    void storeGlobalVariable(String variable, Object value);

    boolean isGlobalVariable(String variable);

    Object getGlobalVariableValue(String variable);

    void registerImmutableVariable(String variable, ELNode elNode);

    void registerMutableVariable(String variable, SetNode setNode);

    void registerWithVariable(String variable, AbstractMqlFunction mqlFunction);

    MqlSchema getVariableSchema(String variable, InputSchemaContext inputSchemaContext);

    MqlSchema getVariableSchema(String variable, AbstractMqlFunction mqlFunction, InputSchemaContext inputSchemaContext);

    MqlSchema getVariableSchema(String variable, ELNode exprNode, InputSchemaContext inputSchemaContext);

    MqlSchema getVariableSchema(String variable, MqlSchema containerMqlSchema, ELNode exprNode,
            InputSchemaContext inputSchemaContext);

    // Parameterized WITH //

    void registerParameterizedWithNode(ParameterizedWithNode parameterizedWithNode);

    void registerParameterizedWithFunction(String name, MainFunction function);

    ConditionalAssignHolder getParameterizedWithContent(String name);

    MainFunction getParameterizedWithFunction(String name);

    String[] getParameterizedWithParameters(String name);

    String getParameterizedWithMqlSchemaId(String name);

    MqlSchema getParameterizedWithMqlSchema(String name);

    // Status and monitoring //

    /**
     * Logs an exception in the execution status.
     *
     * @throws MqlInterpreterException when the severity level of the exception reaches the threshold
     */
    void logException(DSLException e);

    /**
     * Logs an exception with the FATAL severity level.
     */
    void fatal(DSLException exception);

    MqlExecutionStatus getExecutionStatus();

    void clearExecutionStatus();

    ProgressMonitor getProgressMonitor();

    void setProgressMonitor(ProgressMonitor progressMonitor);

    // Output elements //

    String getCurrentOutputElementPath();

    void enterOutputElement(String elementName);

    void exitOutputElement();
}
