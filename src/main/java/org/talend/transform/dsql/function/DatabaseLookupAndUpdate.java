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
 * Function that gets a string from a database and update it. The lookup is done before the update.
 * The third and last parameter of the function is considered as the value that is used in the update.
 *  
 */
public class DatabaseLookupAndUpdate extends DatabaseLookup { // NOSONAR

    /**
     * The function name.
     */
    private static final String FUNCTION_NAME = "databaseLookupAndUpdate";

    /**
     * Declares three "string" arguments: database id, SELECT statement, and the value used in the
     * update.
     */
    public DatabaseLookupAndUpdate() {
        super(FUNCTION_NAME, 3, "string", "string", "string"); // NOSONAR
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#getDescription()
     */
    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.databaseLookupAndUpdate"); // $NON-NLS-1$
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // With exactly three arguments the only parameter is the update value, so the SELECT takes
        // no parameters of its own.
        checkMinimalNbrOfArguments(argNodes, 3);
        // get the database
        ELNode databaseArg = argNodes[0];
        String databaseId = databaseArg.accept(evalVisitor).stringValue();
        // get the select sql statement
        ELNode sqlSelectArg = argNodes[1];
        String sqlSelect = sqlSelectArg.accept(evalVisitor).stringValue();
        List<String> updateParms = new ArrayList<String>();
        List<String> updateParmTypes = new ArrayList<String>();
        // The last argument is evaluated first, before the middle arguments, and stored at index
        // 0, so the update value comes ahead of the WHERE parameters in both lists.
        Object parm = argNodes[argNodes.length - 1].accept(evalVisitor).getValue();
        updateParms.add(toSqlValue(parm));
        updateParmTypes.add(Integer.toString(toSqlType(parm)));
        // The middle arguments follow the update value, e.g. arguments (db, sql, a, b, v) give the
        // parameter list [v, a, b].
        for (int i = 2; i < argNodes.length - 1; i++) {
            parm = argNodes[i].accept(evalVisitor).getValue();
            updateParms.add(toSqlValue(parm));
            updateParmTypes.add(Integer.toString(toSqlType(parm)));
        }
        return databaseLookupAndUpdate(context, databaseId, sqlSelect, updateParms, updateParmTypes);
    }

    private String databaseLookupAndUpdate(MqlInterpreterContext context, String databaseId, String sqlSelect,
            List<String> updateParms, List<String> updateParmTypes) {
        Map<String, Object> executionProperties = getExecutionProperties(context);
        MapExecutionDatabase dbExec = getMapExecutionDatabase(context);
        DatabaseLookupSQLParserGenerator sqlPg = new DatabaseLookupSQLParserGenerator();
        // Parse the lookup statement to get the correct element to build the update statement.
        List<String> selectFragments = sqlPg.parseSelectStatement(sqlSelect);
        // The parsed SELECT is expected to give the table at index 0, the column at index 1 and an
        // optional WHERE clause at index 2.
        String tableName = selectFragments.get(0);
        String columnName = selectFragments.get(1);
        String setExpression = sqlPg.generateSetClause(columnName);
        // Without a WHERE part the generated UPDATE gets a null WHERE expression.
        String whereExpression = selectFragments.size() > 2 ? selectFragments.get(2) : null;
        // The SELECT parameters are derived from the update parameters using the SET clause, so
        // the value list and the type list are reduced in the same way and stay aligned.
        List<String> selectParms = sqlPg.getUpdateWhereArgs(updateParms, setExpression);
        List<String> selectParmTypes = sqlPg.getUpdateWhereArgs(updateParmTypes, setExpression);
        String result = dbExec.lookup(databaseId, executionProperties, sqlSelect, selectParms, selectParmTypes);
        // When the lookup returns null, no update is run.
        if (result == null) {
            return result;
        }
        // execute the update
        String sqlUpdate = sqlPg.generateUpdateStatement(tableName, columnName, whereExpression);
        // The update receives the full lists, with the new value first, followed by the WHERE
        // parameters.
        dbExec.update(databaseId, executionProperties, sqlUpdate, updateParms, updateParmTypes);

        return result;
    }
}
