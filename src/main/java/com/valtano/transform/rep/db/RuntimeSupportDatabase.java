/*
 * Runs a parameterized select for a map and, when it yields a value and an update statement is
 * given, runs that update against the same database, returning the select's value. The database,
 * execution properties and project all come from the runtime context bound to the current map
 * execution. Any failure is recorded as an error status item tied to the map element, and the
 * method returns null instead of throwing.
 */
package com.valtano.transform.rep.db;

import java.util.ArrayList;
import java.util.Map;

import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.common.MapExecutionRuntimeContext;
import org.talend.transform.runtime.common.MapExecutionRuntimeContextManager;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.lib.MapExecutionRuntimeLibContext;

/**
 * Functions that are used by constant maps or realized functions in the
 * database component of the runtime support.
 */
public class RuntimeSupportDatabase extends org.talend.transform.runtime.common.RuntimeSupportDatabase {
	/**
	 * Perform a query-and-update.
	 */
	public static String databaseLookup(String outputColumn, String sqlSelect,
			ArrayList<String> selectParms, ArrayList<String> selectParmTypes, String sqlUpdate,
			ArrayList<String> updateParms, ArrayList<String> updateParmTypes,
			int cache, String mapElem) {

		try {
			Map<String, Object> execParms = getMapExecutionContext()
					.getExecutionProperties();
			MapExecutionDatabase dbExec = getMapExecutionContext()
					.getMapExecutionDatabase();

			String projectName = getMapExecutionContext()
					.getMapLocation().getProjectName();

			// The id is resolved from the output column within the current project, and both the
			// select and the update use it.
			String databaseId = getDatabaseId(outputColumn, projectName);

			String selectResult = dbExec.lookup(databaseId, execParms,
					sqlSelect, selectParms, selectParmTypes);

			// The update runs only when the select gave a non-null value and sqlUpdate is
			// non-empty, e.g. a lookup that returns null leaves the database untouched.
			if (selectResult != null 
					&& sqlUpdate.length() > 0) {
				dbExec.update(databaseId, execParms, sqlUpdate, updateParms,
						updateParmTypes);
			}

			return selectResult;
		} catch (Exception e) {
			MapExecutionRuntimeContext ec = getMapExecutionContext();
			// The select text is attached as description 201 when known, so the status shows which
			// query failed.
			StatusItem re = ec.addItem(SeverityLevel.ERROR,
					1101, e);
			if (sqlSelect != null) {
				re.addDescription(201, sqlSelect);
			}
			ec.addMapNode(re, mapElem);

			// Callers get null both on failure and when the select itself returned null; only the
			// status items tell the two apart.
			return null;
		}
	}

	private static MapExecutionRuntimeLibContext getMapExecutionContext() {
		// The manager holds the context for the current execution; the cast requires it to be the
		// library variant that exposes the database and properties.
		return (MapExecutionRuntimeLibContext) MapExecutionRuntimeContextManager.get();
	}
}
