package org.talend.transform.io.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;

import javax.sql.DataSource;

/**
 * Creates a javax {@link javax.sql.DataSource} from the connection properties.
 *
 */
public class DataSourceFactory {

    /**
     * Creates a data source using properties file.
     * 
     * @param cl Used to get the properties file
     * @param propsFilePath Connection properties file
     * @param runtimeParms Parameters used to enhance the data mapper properties
     * @return DataSource
     */
    public static DataSource getDataSource(ClassLoader cl, String propsFilePath, Map<String, Object> runtimeParms) {
        DatabaseConfig cfg = new DatabaseConfig(cl, propsFilePath, runtimeParms);
        return getDataSource(cfg);
    }

    /**
     * Creates a data source.
     * 
     * @param cfg has the data source info
     * @return DataSource
     */
    public static DataSource getDataSource(DatabaseConfig cfg) {
        try {
            // Any failure while building the pool, including a driver that cannot be loaded, is
            // turned into a DatabaseException.
            return new HikariDataSource(new HikariConfig(cfg));
        } catch (Throwable e) {
            // Prefers the cause's message because the outer exception from pool setup usually only
            // wraps it.
            String msg = e.getCause() == null ? getMessage(e) : getMessage(e.getCause());
            // The configuration is included through toString, which masks password values.
            throw new DatabaseException(Messages.getMessage("DatabaseConfig.setupFailure", msg, cfg.toString()), e);
        }
    }

    private static String getMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName());
        if (e.getMessage() != null) {
            sb.append(": ");
            sb.append(e.getMessage());
        }
        return sb.toString();
    }
}
