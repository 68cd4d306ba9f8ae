/*
 * Splits simple single-table SELECT and UPDATE statements into their parts with regular
 * expressions, and builds such statements back from those parts. A parsed SELECT gives [table,
 * column] or [table, column, where], and a parsed UPDATE gives [table, column, set, where?]. Each
 * part is trimmed and checked, and a malformed statement throws a RuntimeException with a
 * localized message. The argument helpers split or join positional values between the single SET
 * placeholder and the WHERE placeholders.
 */
package org.talend.transform.dsql.function.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseLookupSQLParserGenerator {
    
    /**
     * The lazy groups and the final optional WHERE group rely on matches(), which requires the
     * whole string to match. For example, "select a from t where x=1" gives group 1 "a", group 2
     * "t " and group 4 "x=1", and the trailing space is trimmed later.
     */
    private static final String SELECT_REGEX = "select\\s+(.*?)\\s+from\\s+(.*?)(where\\s+(.*?))?"; //$NON-NLS-1$
    
    private static final Pattern SELECT_PATTERN = Pattern.compile(SELECT_REGEX, Pattern.CASE_INSENSITIVE);
    
    /**
     * Group 2 stops at the first "=", so "update t set c = ? where id = ?" gives table "t", column
     * "c ", set "? " and where "id = ?".
     */
    private static final String UPDATE_REGEX = "update\\s+(.*?)\\s+set\\s+(.*?)=\\s*(.*?)(where\\s+(.*?))?"; //$NON-NLS-1$
    
    private static final Pattern UPDATE_PATTERN = Pattern.compile(UPDATE_REGEX, Pattern.CASE_INSENSITIVE);

    public List<String> parseSelectStatement(final String selectStatement) {
        List<String> res = new ArrayList<>();
        Matcher m = SELECT_PATTERN.matcher(selectStatement);
        if (m.matches()) {
            // The table is added first even though the column appears first in the statement, so
            // callers read index 0 as the table.
            res.add(checkTableName(m.group(2), selectStatement)); //table
            res.add(checkColumnName(m.group(1), selectStatement)); //column
            if (m.group(4) != null) {
                res.add(checkWhereExpression(m.group(4), selectStatement)); //where
            }
        } else {
         // TODO better exception
         throw new RuntimeException(Messages.getMessage("invalid.select.statement", selectStatement)); //$NON-NLS-1$
        }
        return res;
    }
    
    public List<String> parseUpdateStatement(final String updateStatement) {
        List<String> res = new ArrayList<>();
        Matcher m = UPDATE_PATTERN.matcher(updateStatement);
        if (m.matches()) {
            res.add(checkTableName(m.group(1), updateStatement)); //table
            res.add(checkColumnName(m.group(2), updateStatement)); //column
            res.add(checkSetExpression(m.group(3), updateStatement)); //set
            if (m.group(5) != null) {
                res.add(checkWhereExpression(m.group(5), updateStatement)); //where
            }
        } else {
         // TODO better exception
         throw new RuntimeException(Messages.getMessage("invalid.update.statement", updateStatement)); //$NON-NLS-1$
        }
        return res;
    }
    
    private String checkTableName(String tableName, String statement) {
        if (tableName != null && !tableName.trim().isEmpty()) {
            return tableName.trim();
        } else {
            // TODO better exception
            throw new RuntimeException(Messages.getMessage("missing.table.name", statement)); //$NON-NLS-1$
        }
    }
    
    /**
     * A column beginning with a single quote is taken as a literal and returned before the comma
     * check, so a quoted constant may contain commas. Otherwise a comma means several columns were
     * listed and the statement is rejected.
     */
    private String checkColumnName(String columnName, String statement) {
        if (columnName != null && !columnName.trim().isEmpty()) {
            String s = columnName.trim();
            if (s.startsWith("'")) { //$NON-NLS-1$
                return s;
            }
            if (s.contains(",")) { //$NON-NLS-1$
                throw new RuntimeException(Messages.getMessage("multiple.column.found", statement)); //$NON-NLS-1$
            }
            return s;
        } else {
            // TODO better exception
            throw new RuntimeException(Messages.getMessage("missing.column.name", statement)); //$NON-NLS-1$
        }
    }
    
    private String checkSetExpression(String setExpression, String updateStatement) {
        if (setExpression != null && !setExpression.trim().isEmpty()) {
            // The comma is searched before trimming, so any comma anywhere in the set value
            // rejects the statement.
            if (setExpression.contains(",")) { //$NON-NLS-1$
                throw new RuntimeException(Messages.getMessage("multiple.column.set.clause", updateStatement)); //$NON-NLS-1$
            }
            return setExpression.trim();
        } else {
            // TODO better exception
            throw new RuntimeException(Messages.getMessage("missing.set.expression", updateStatement)); //$NON-NLS-1$
        }
    }
    
    private String checkWhereExpression(String whereExpression, String statement) {
        if (whereExpression != null && !whereExpression.trim().isEmpty()) {
            return whereExpression.trim();
        } else {
            // TODO better exception
            throw new RuntimeException(Messages.getMessage("missing.where.expression", statement)); //$NON-NLS-1$
        }
    }
    
    /**
     * Every "?" in the set expression is counted as one SET argument, and only the arguments after
     * those are returned. For example, set "?" with args [v, k1, k2] gives [k1, k2]. If there are
     * no more args than set placeholders, the result is an empty list.
     */
    public List<String> getUpdateWhereArgs(List<String> updateArgs, String setExpression) {
        List<String> whereArgs = new ArrayList<>();
        int setArgsCount = 0;
        for (int i=0; i<setExpression.length(); i++) {
            if (setExpression.charAt(i) == '?') {
                setArgsCount++;
            }
        }
        for (int i=0; i<updateArgs.size(); i++) {
            if (i >= setArgsCount) {
                whereArgs.add(updateArgs.get(i));
            }
        }
        return whereArgs;
    }
    
    /**
     * The set value goes first, matching generateSetClause, which always emits exactly one "?"
     * placeholder ahead of the WHERE clause.
     */
    public List<String> getUpdateArgs(List<String> whereArgs, String setArg) {
        List<String> updateArgs = new ArrayList<>();
        updateArgs.add(setArg);
        for (int i=0; i<whereArgs.size(); i++) {
            updateArgs.add(whereArgs.get(i));
        }
        return updateArgs;
    }
    
    public String generateSelectStatement(String tableName, String columnName) {
        return generateSelectStatement(tableName, columnName, null);
    }
    
    /**
     * A null where expression leaves out the WHERE clause, while an empty string still appends "
     * WHERE ".
     */
    public String generateSelectStatement(String tableName, String columnName, String whereExpression) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT "); //$NON-NLS-1$
        sb.append(columnName).append(" FROM "); //$NON-NLS-1$
        sb.append(tableName);
        if (whereExpression != null) {
            sb.append(" WHERE ").append(whereExpression); //$NON-NLS-1$
        }
        return sb.toString();
    }

    public String generateUpdateStatement(String tableName, String columnName) {
        return generateUpdateStatement(tableName, columnName, null);
    }
    
    /**
     * This produces "UPDATE t SET c = ?" plus an optional WHERE, which is the placeholder order
     * that getUpdateArgs builds its argument list for.
     */
    public String generateUpdateStatement(String tableName, String columnName, String whereExpression) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(tableName).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(generateSetClause(columnName));
        if (whereExpression != null) {
            sb.append(" WHERE ").append(whereExpression); //$NON-NLS-1$
        }
        return sb.toString();
    }
    
    public String generateSetClause(String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("SET ").append(columnName).append(" = ?"); //$NON-NLS-1$ //$NON-NLS-2$
        return sb.toString();
    }
}
