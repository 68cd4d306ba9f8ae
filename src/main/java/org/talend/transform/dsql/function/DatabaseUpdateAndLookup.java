/*
 * Runs a caller-supplied SQL update on a named database, then builds a select on the same table,
 * column and filter, and returns the value read back so that the result reflects the update.
 * extendedCall evaluates and converts the arguments, then hands the statement and bound values to
 * databaseUpdateAndLookup. Database access and the execution properties come from the helpers
 * inherited from DatabaseLookup.
 */
package org.talend.transform.dsql.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.transform.dsql.function.db.DatabaseLookupSQLParserGenerator;
import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;

/**
 * Function that gets a string from a database after having updated it. The lookup is done after the update.
 *  
 */
public class DatabaseUpdateAndLookup extends DatabaseLookup { // NOSONAR

    /**
     * The function name.
     */
    private static final String FUNCTION_NAME = "databaseUpdateAndLookup";

    public DatabaseUpdateAndLookup() {
        // At least two arguments are needed, the database id and the update statement; any further
        // arguments are bound parameters.
        super(FUNCTION_NAME, 2, "string", "string"); // NOSONAR
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#getDescription()
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.databaseUpdateAndLookup"); // $NON-NLS-1$
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkMinimalNbrOfArguments(argNodes, 2);
        // get the database
        ELNode databaseArg = argNodes[0];
        String databaseId = databaseArg.accept(evalVisitor).stringValue();
        // get the update sql statement
        ELNode sqlUpdateArg = argNodes[1];
        String sqlUpdate = sqlUpdateArg.accept(evalVisitor).stringValue();
        List<String> updateParms = new ArrayList<String>();
        List<String> updateParmTypes = new ArrayList<String>();
        // Extra arguments keep their call order, which matches placeholder order; for example, 5
        // and "a" give values ["5", "a"] and type codes ["4", "12"] (INTEGER, VARCHAR).
        for (int i = 2; i < argNodes.length; i++) {
            Object parm = argNodes[i].accept(evalVisitor).getValue();
            updateParms.add(toSqlValue(parm));
            updateParmTypes.add(Integer.toString(toSqlType(parm)));
        }
        return databaseUpdateAndLookup(context, databaseId, sqlUpdate, updateParms, updateParmTypes);
    }

    private String databaseUpdateAndLookup(MqlInterpreterContext context, String databaseId, String sqlUpdate,
            List<String> updateParms, List<String> updateParmTypes) {
        Map<String, Object> executionProperties = getExecutionProperties(context);
        // Throws before any update runs when no database executor is set up in the context.
        MapExecutionDatabase dbExec = getMapExecutionDatabase(context);
        // first do the update.
        dbExec.update(databaseId, executionProperties, sqlUpdate, updateParms, updateParmTypes);
        // generate the command to lookup and get the effective value.
        DatabaseLookupSQLParserGenerator sqlPg = new DatabaseLookupSQLParserGenerator();
        // Parse the update statement to get the correct element to build the lookup statement.
        List<String> updateFragments = sqlPg.parseUpdateStatement(sqlUpdate);
        String tableName = updateFragments.get(0);
        String columnName = updateFragments.get(1);
        // The set expression is used only to derive the lookup's parameters from the update's. It
        // is applied the same way to values and to type codes, so the two lists are built in
        // parallel.
        String setExpression = updateFragments.get(2);
        // Without a fourth fragment the update had no filter, and the select is generated with a
        // null where expression.
        String whereExpression = updateFragments.size() > 3 ? updateFragments.get(3) : null;
        String sqlSelect = sqlPg.generateSelectStatement(tableName, columnName, whereExpression);
        List<String> selectParms = sqlPg.getUpdateWhereArgs(updateParms, setExpression);
        List<String> selectParmTypes = sqlPg.getUpdateWhereArgs(updateParmTypes, setExpression);
        // May return null when the select finds no value; nothing is checked here, unlike the
        // lookup-first variant, which skips its update on null.
        return dbExec.lookup(databaseId, executionProperties, sqlSelect, selectParms, selectParmTypes);
    }
}
