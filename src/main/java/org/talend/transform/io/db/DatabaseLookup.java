package org.talend.transform.io.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import javax.sql.DataSource;

/**
 * Runs SQL lookups and updates with typed parameters.
 *
 */
public class DatabaseLookup {

    private static final DateTimeFormatter ISO8601_DATETIME_FMT = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC);

    /**
     * Executes the SQL select for the passed SQL parameter.
     * 
     * @param dataSource Data source used to get the DB connection.
     * @param sqlQuery SQL select statement
     * @param parms SQL parameters
     * @param parmTypes SQL types for the parameters
     * @return Lookup result returned by SQL
     * @throws DatabaseException wrapped {@link SQLException}
     */
    public static String lookup(DataSource dataSource, String sqlQuery, List<String> parms, List<String> parmTypes) {

        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            // The connection is always returned to the pool in the finally block, even when the
            // lookup throws.
            return lookup(conn, sqlQuery, parms, parmTypes);
        } catch (SQLException e) {
            throw new DatabaseException(Messages.getMessage("DatabaseLookup.SQLConnectionFailure", dataSource), e);
        } finally {
            closeQuietly(conn);
        }
    }

    /**
     * Executes the SQL select for the passed SQL parameter.
     * 
     * @param sqlQuery SQL select statement
     * @param parms SQL parameters
     * @param conn DB connection.
     * @param parmTypes SQL types for the parameters
     * @return Lookup result returned by SQL
     * @throws DatabaseException wrapped {@link SQLException}.
     */
    public static String lookup(Connection conn, String sqlQuery, List<String> parms, List<String> parmTypes) {

        PreparedStatement selectStmt = null;
        try {
            selectStmt = conn.prepareStatement(sqlQuery);
            // Add all of the parameters to the statement.
            for (int i = 0; i < parms.size(); i++) {
                setSQLParm(selectStmt, i + 1, parms.get(i), parmTypes.get(i));
            }
            // Execute the select SQL
            boolean res = selectStmt.execute();
            // Only the first column of the first row is returned; a query with no rows or no
            // result set gives null.
            if (res) {
                ResultSet rs = selectStmt.getResultSet();
                if (rs.next()) {
                    return toString(rs.getObject(1), rs.getString(1));
                }
            }
            return null;
        } catch (SQLException e) {
            throw new DatabaseException(Messages.getMessage("DatabaseLookup.SQLFailure", sqlQuery, toString(parms, parmTypes)),
                    e);
        } finally {
            closeQuietly(selectStmt);
        }
    }

    public static void update(DataSource dataSource, String sqlUpdate, List<String> parms, List<String> parmTypes) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            update(conn, sqlUpdate, parms, parmTypes);
        } catch (SQLException e) {
            throw new DatabaseException(Messages.getMessage("DatabaseLookup.SQLConnectionFailure", dataSource), e);
        } finally {
            closeQuietly(conn);
        }
    }

    public static void update(Connection conn, String sqlUpdate, List<String> parms, List<String> parmTypes) {

        PreparedStatement updateStmt = null;
        try {
            updateStmt = conn.prepareStatement(sqlUpdate);
            // Add all of the parameters to the statement.
            for (int i = 0; i < parms.size(); i++) {
                setSQLParm(updateStmt, i + 1, parms.get(i), parmTypes.get(i));
            }
            // Execute the update SQL
            updateStmt.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException(Messages.getMessage("DatabaseLookup.SQLFailure", sqlUpdate, toString(parms, parmTypes)),
                    e);
        } finally {
            closeQuietly(updateStmt);
        }
    }

    public static void closeQuietly(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ignored) {
                // Ignore error if unable to close.
            }
        }
    }
    
    public static void closeQuietly(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // Ignore error if unable to close.
            }
        }
    }


    /**
     * Sets the SQL parameter using the input SQL parameter type.
     * 
     * @param stmt SQL prepared statement
     * @param index Index of the parameter (first parameter start at 1)
     * @param value Parameter value as a string
     * @param sqlTypeStr Parameter SQL type, documented as a {@link java.sql.Types} value.
     * @throws SQLException if the statement rejects the parameter. Unsupported types and illegal arguments are wrapped in a
     *             {@link DatabaseException}.
     */
    public static void setSQLParm(PreparedStatement stmt, int index, String value, String sqlTypeStr) throws SQLException {

        try {
            // A non-numeric type string throws NumberFormatException, an IllegalArgumentException,
            // and so is wrapped below.
            int sqlType = Integer.valueOf(sqlTypeStr);

            // An empty string is bound as SQL NULL of the declared type, never as an empty value.
            if (value == null || value.isEmpty()) {
                stmt.setNull(index, sqlType);
                return;
            }
            switch (sqlType) {
            case Types.VARCHAR:
                stmt.setString(index, value);
                break;
            case Types.CHAR:
            case Types.NCHAR:
                stmt.setNString(index, value);
                break;
            case Types.DECIMAL:
                stmt.setBigDecimal(index, new BigDecimal(value));
                break;
            case Types.BOOLEAN:
                stmt.setBoolean(index, Boolean.valueOf(value));
                break;
            case Types.TINYINT:
                // Booleans written as "true" or "false" map to 1 and 0 for TINYINT columns.
                if ("true".equals(value)) {
                    stmt.setByte(index, Byte.valueOf("1"));
                } else if ("false".equals(value)) {
                    stmt.setByte(index, Byte.valueOf("0"));
                } else {
                    stmt.setByte(index, Byte.valueOf(value));
                }
                break;
            case Types.SMALLINT:
                stmt.setShort(index, Short.valueOf(value));
                break;
            case Types.INTEGER:
                stmt.setInt(index, Integer.valueOf(value));
                break;
            case Types.BIGINT:
                stmt.setLong(index, Long.valueOf(value));
                break;
            case Types.FLOAT:
                stmt.setFloat(index, Float.valueOf(value));
                break;
            case Types.DOUBLE:
                stmt.setDouble(index, Double.valueOf(value));
                break;
            case Types.DATE:
                stmt.setDate(index, Date.valueOf(value));
                break;
            case Types.TIME:
                stmt.setObject(index, LocalTime.parse(value));
                break;
            case Types.TIMESTAMP:
                Timestamp t = null;
                // "2020-01-02T03:04:05Z" or with a "+" or "-" offset is read as an instant; without a
                // zone it is a local date-time; without "T" it must use the JDBC "yyyy-mm-dd
                // hh:mm:ss" form.
                if (value.contains("T")) {
                    if (value.contains("Z") || value.contains("+") || value.substring(value.indexOf('T')).contains("-")) {
                        t = Timestamp.from(OffsetDateTime.parse(value).toInstant());
                    } else {
                        t = Timestamp.valueOf(LocalDateTime.parse(value));
                    }
                } else {
                    t = Timestamp.valueOf(value);
                }
                stmt.setTimestamp(index, t);
                break;
            case Types.NULL:
                stmt.setNull(index, sqlType);
                break;
            case Types.BINARY:
                // The bytes come as Base64 text.
                stmt.setBytes(index, Base64.getDecoder().decode(value));
                break;
            default:
                throw new DatabaseException(
                        Messages.getMessage("DatabaseLookup.UnsupportedSQLParameterType", sqlType, index, value));
            }
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(
                    Messages.getMessage("DatabaseLookup.FailedConvertSQLParameterType", sqlTypeStr, index, value), e);
        }
    }

    private static String toString(Object o, String defaultValue) {
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        if (o instanceof Timestamp) {
            // Timestamps are rendered in UTC ISO-8601 form so results do not depend on the JVM
            // time zone.
            return ISO8601_DATETIME_FMT.format(((Timestamp) o).toInstant());
        }
        if (o instanceof Boolean) {
            return o.toString();
        }
        if (o instanceof Byte) {
            // Mirrors the TINYINT mapping in setSQLParm: 1 reads back as "true", any other value
            // as "false".
            return ((Byte) o).shortValue() == 1 ? "true" : "false";
        }
        return defaultValue;
    }

    /**
     * Prints the input parameters and types in the format <code>?1=param1.value[param1.type], ?n=paramn.value[paramn.type]</code> .
     * 
     * @param parms SQL parameters.
     * @param parmTypes SQL parameter types.
     * @return String representation of the parameters
     */
    private static String toString(List<String> parms, List<String> parmTypes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parms.size(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("?");
            sb.append(i + 1);
            sb.append("=");
            sb.append(parms.get(i));
            // Same type lookup as setSQLParm; an unknown JDBC type code throws
            // IllegalArgumentException from JDBCType.valueOf.
            int sqlType = Integer.valueOf(parmTypes.get(i));
            sb.append("[");
            sb.append(JDBCType.valueOf(sqlType).getName());
            sb.append("]");
        }
        return sb.toString();
    }
}
