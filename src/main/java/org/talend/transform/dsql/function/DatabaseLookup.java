package org.talend.transform.dsql.function;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;

/**
 * Function that gets a string from a database.
 *  
 */
public class DatabaseLookup extends AbstractExprLangFunction implements QueryLangFunction {

    /**
     * The function name.
     */
    static final String FUNCTION_NAME = "databaseLookup";

    /**
     * Declares two "string" arguments (database id and SELECT statement); any further arguments
     * are bound as statement parameters in extendedCall.
     */
    public DatabaseLookup() {
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 2, new String[] { "string", "string" });
    }

    /**
     * Lets subclasses register under their own name and declared argument count while reusing the
     * type mapping and the database access helpers.
     */
    protected DatabaseLookup(String functionName, int argNumber, String... argumentsTypes) {
        super(functionName, RESULT_STRING_CLASS, argNumber, argumentsTypes);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#getDescription()
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.databaseLookup"); // $NON-NLS-1$
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Only a minimum is checked, because every argument after the second is passed on as a
        // positional parameter of the SELECT.
        checkMinimalNbrOfArguments(argNodes, 2);
        // get the database
        ELNode databaseArg = argNodes[0];
        // Arguments are evaluated in order through the visitor, so the database id is evaluated
        // before the statement and before the parameters.
        String databaseId = databaseArg.accept(evalVisitor).stringValue();
        // get the select sql statement
        ELNode sqlSelectArg = argNodes[1];
        String sqlSelect = sqlSelectArg.accept(evalVisitor).stringValue();
        List<String> selectParms = new ArrayList<String>();
        List<String> selectParmTypes = new ArrayList<String>();
        for (int i = 2; i < argNodes.length; i++) {
            // Each extra argument becomes a parameter value as a string and, at the same index,
            // its java.sql.Types code as a decimal string, e.g. Integer 5 gives "5" and "4".
            Object parm = argNodes[i].accept(evalVisitor).getValue();
            selectParms.add(toSqlValue(parm));
            selectParmTypes.add(Integer.toString(toSqlType(parm)));
        }
        return databaseLookup(context, databaseId, sqlSelect, selectParms, selectParmTypes);
    }

    /**
     * Returns the parameter as the string bound by the database lookup: null stays null (SQL NULL)
     * and bytes go as Base64.
     */
    protected String toSqlValue(Object parm) {
        return parm instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) parm) : Objects.toString(parm, null);
    }

    /**
     * Returns the corresponding SQLType as defined in java.sql.Types
     * @param parm the parameter.
     * @return the corresponding SQLType.
     */
    protected int toSqlType(Object parm) {
        if (parm instanceof String) {
            return Types.VARCHAR;
        } else if (parm instanceof Byte) {
            return Types.TINYINT;
        } else if (parm instanceof Short) {
            return Types.SMALLINT;
        } else if (parm instanceof Integer) {
            return Types.INTEGER;
        } else if (parm instanceof Long) {
            return Types.BIGINT;
        } else if (parm instanceof BigDecimal) {
            return Types.DECIMAL; // BigDecimal is equivalent to DECIMAL.
        } else if (parm instanceof Boolean) {
            return Types.BOOLEAN;
        } else if (parm instanceof Character) {
            return Types.CHAR;
        } else if (parm instanceof byte[]) {
            return Types.BINARY;
        } else if (parm instanceof Float) {
            return Types.FLOAT;
        } else if (parm instanceof Double) {
            return Types.DOUBLE;
        } else if (parm instanceof LocalDateTime) {
            return Types.TIMESTAMP;
        } else if (parm instanceof LocalDate) {
            return Types.DATE;
        } else if (parm instanceof LocalTime) {
            return Types.TIME;
        }
        
        // Covers null and every type not listed above (java.util.Date or java.time.Instant, for
        // example), so they are bound as VARCHAR.
        return Types.VARCHAR;
    }

    private String databaseLookup(MqlInterpreterContext context, String databaseId, String sqlSelect,
            List<String> selectParms, List<String> selectParmTypes) {
        // May be null when the execution properties are absent; it is passed through to lookup
        // without a check.
        Map<String, Object> executionProperties = getExecutionProperties(context);
        // Throws ExprLangFunctionException before any query runs when no database executor is set
        // up in the context.
        MapExecutionDatabase dbExec = getMapExecutionDatabase(context);
        return dbExec.lookup(databaseId, executionProperties, sqlSelect, selectParms, selectParmTypes);
    }
    
    /**
     * Get the map execution object that implements the methods to access to the databases.
     * @param context the interpreter context.
     * @return the map execution object that give access to the databases.
     * @throws  ExprLangFunctionException if the implementation is not in the context.
     */
    public MapExecutionDatabase getMapExecutionDatabase(MqlInterpreterContext context) {
        MqlAdditionalProperties props = context.getAdditionalProperties();
        MapExecutionDatabase dbExec = (MapExecutionDatabase) props
                .getProperty(MapExecutionDatabase.class.getCanonicalName());
        if (dbExec == null) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("TDMFunction.error.databaseLookup.nosetup"));
        }
        return dbExec;
    }
    
    /**
     * Get the execution properties which contains all the objects involved in the execution.
     * @param context the interpreter context.
     * @return the execution properties.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getExecutionProperties(MqlInterpreterContext context) {
        MqlAdditionalProperties props = context.getAdditionalProperties();
        return (Map<String, Object>) props.getProperty("org.talend.transform.runtime.execution.properties");
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.function.QueryLangFunction#getResultSchema()
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... schemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#isAggregation()
     */
    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#needExtendedCall()
     */
    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // In order to use the visitor to evaluate arguments.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#call(java.lang.Object[])
     */
    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#isSupportedArgumentType(int, int,
     * java.lang.String)
     */
    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        // Positions 0 and 1 (database id and statement) accept only "string"; any type is accepted
        // from position 2 on.
        if (position < 2) {
            return type.equals("string");
        } else {
            return true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#getArgumentsTypes(int)
     */
    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // A count of -1 yields an empty array; the loop also skips it, since 0 < -1 is false.
        String[] types = new String[nbrOfArgs == -1 ? 0 : nbrOfArgs];
        for (int i = 0; i < nbrOfArgs; i++) {
            if (i < 2) {
                types[i] = "string";
            } else {
                types[i] = "any";
            }
        }
        return types;
    }
}
