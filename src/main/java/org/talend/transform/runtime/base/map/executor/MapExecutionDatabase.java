package org.talend.transform.runtime.base.map.executor;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.config.CommonConfigConstants;
import org.talend.transform.io.db.DataSourceFactory;
import org.talend.transform.io.db.DatabaseConfig;
import org.talend.transform.io.db.DatabaseException;
import org.talend.transform.io.db.DatabaseLookup;
import org.talend.transform.runtime.common.CommonConstants;
import org.talend.transform.runtime.common.ResourceLocation;

/**
 * The databases used by the maps of an executor: one connection pool per database id, made on the
 * first use of the id and kept until close. The connection properties of an id are those given to
 * setUp, else the file {@code <project>/Databases/<id>.properties} of the project of the map set up
 * last, read as a file or from the class path with the map's class loader (see DatabaseConfig).
 */
public class MapExecutionDatabase {

    private static final Logger LOG = LoggerFactory.getLogger(MapExecutionDatabase.class);

    /**
     * Pools by database id. An id keeps its pool until close, whatever later setUp calls change.
     */
    private final Map<String, DataSource> _dataSources = new ConcurrentHashMap<>();

    /**
     * Properties given to setUp, by id. For the same id these win over the project file.
     */
    private final Map<String, Properties> _databaseProperties = new ConcurrentHashMap<>();

    /**
     * Volatile because setUp may run on one thread while another thread makes a pool.
     */
    private volatile ClassLoader _classLoader;

    private volatile String _projectName;

    public void setUp(ClassLoader cl, ResourceLocation resourceLocation) {
        // Each call replaces the loader and project, but only for ids whose pool is not yet made.
        _classLoader = cl;
        _projectName = resourceLocation.getProjectName();
    }

    /**
     * Sets the connection properties of the given database ids.
     */
    public void setUp(Map<String, Properties> databaseProperties) {
        // A later call replaces the properties of any id it repeats. A null id or a null
        // properties value throws NullPointerException.
        _databaseProperties.putAll(databaseProperties);
    }

    /**
     * Runs the select and gives the first column of its first row, null when there is none.
     * 
     * @param executionProperties fill the {var} parts of the connection properties when the pool is made
     */
    public String lookup(String databaseId, Map<String, Object> executionProperties, String sql, List<String> parms,
            List<String> parmTypes) {
        return DatabaseLookup.lookup(getDataSource(databaseId, executionProperties), sql, parms, parmTypes);
    }

    /**
     * Runs the statement on the pool of the id, which is made on first use as for lookup.
     */
    public void update(String databaseId, Map<String, Object> executionProperties, String sql, List<String> parms,
            List<String> parmTypes) {
        DatabaseLookup.update(getDataSource(databaseId, executionProperties), sql, parms, parmTypes);
    }

    /**
     * Closes every pool; a later use of an id makes a new one.
     */
    public void close() {
        for (String databaseId : _dataSources.keySet()) {
            // Null when another thread removed the id first; instanceof is then false and nothing
            // is closed.
            DataSource dataSource = _dataSources.remove(databaseId);
            if (dataSource instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) dataSource).close();
                } catch (Exception e) {
                    // A failed close is only logged, and the remaining pools are still closed.
                    LOG.warn("Cannot close the connection pool of database {}", databaseId, e);
                }
            }
        }
    }

    private DataSource getDataSource(String databaseId, Map<String, Object> executionProperties) {
        // executionProperties count only when the pool is made; later calls with other values
        // reuse it. If the factory throws, nothing is stored and the next use tries again.
        return _dataSources.computeIfAbsent(databaseId, id -> DataSourceFactory.getDataSource(getConfig(id, executionProperties)));
    }

    private DatabaseConfig getConfig(String databaseId, Map<String, Object> executionProperties) {
        Properties props = _databaseProperties.get(databaseId);
        if (props != null) {
            return new DatabaseConfig(props, executionProperties);
        }
        if (_projectName == null) {
            // With no properties for the id and no map set up, there is no place to read the
            // connection settings from.
            throw new DatabaseException(Messages.getMessage("MapExecutionDatabase.NotSetUp", databaseId));
        }
        String fileName = _projectName + CommonConstants.RESOURCE_SEPARATOR + CommonConfigConstants.DATABASES
                + CommonConstants.RESOURCE_SEPARATOR + databaseId + '.' + CommonConfigConstants.PROPERTIES_FILES_EXTENSION;
        return new DatabaseConfig(_classLoader, fileName, executionProperties);
    }
}
