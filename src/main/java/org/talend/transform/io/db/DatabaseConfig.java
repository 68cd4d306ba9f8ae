/*
 * Builds pool configuration properties from a source Properties object. The four dataMapper.*
 * connection keys are renamed to the pool's names, with their values interpolated against the
 * runtime parameters. Other keys without the dataMapper. prefix are copied unchanged, and any
 * remaining dataMapper.* keys are dropped. Properties can be loaded from a file named by a system
 * property or by the caller; names containing ".." are rejected, and the file system is searched
 * before two class loaders. toString sorts the keys and masks passwords.
 */
package org.talend.transform.io.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.utils.ContextUtils;
import org.talend.transform.io.utils.LogOutputStream;

/**
 * Database connection configuration properties. Most of these property names are defined by HikariCP. Properties prefix with
 * *dataMapper.* are used by TDM to create the HiKariCP configuration. The *dataMapper.* properties are saved here and not used by
 * HiKariCP
 *
 */
public class DatabaseConfig extends Properties {

    private static final long serialVersionUID = 1L;

    private static final Logger _log = LoggerFactory.getLogger(DatabaseConfig.class);

    /**
     * When this system property is set, its value replaces the file name passed to getProperties.
     */
    static private final String CONFIGURATION_FILE_SYSTEM_PROPERTY_NAME = "org.talend.transform.io.db.configurationFile";

    /**
     * Keys with this prefix supply the mapped connection settings and are never copied raw into
     * this object.
     */
    public static final String DATA_MAPPER_PREFIX = "dataMapper.";

    static public final String DATA_MAPPER_JDBCURL = DATA_MAPPER_PREFIX + "jdbcUrl";

    static public final String DATA_MAPPER_DRIVERCLASSNAME = DATA_MAPPER_PREFIX + "driverClassName";

    static public final String DATA_MAPPER_DATASOURCECLASSNAME = DATA_MAPPER_PREFIX + "dataSourceClassName";

    static public final String DATA_MAPPER_USERNAME = DATA_MAPPER_PREFIX + "userName";

    static public final String DATA_MAPPER_PASSWORD = DATA_MAPPER_PREFIX + "password";

    static public final String DATA_MAPPER_DIALECT = DATA_MAPPER_PREFIX + "dialect";

    /**
     * Constructor.
     * 
     * @param props
     * @param runtimeParms
     */
    public DatabaseConfig(Properties props, Map<String, Object> runtimeParms) {

        // Maps, for example, dataMapper.userName to username. A missing or empty source value
        // leaves the target key unset.
        setHikariProperty("driverClassName", props.getProperty(DATA_MAPPER_DRIVERCLASSNAME), runtimeParms);
        setHikariProperty("jdbcUrl", props.getProperty(DATA_MAPPER_JDBCURL), runtimeParms);
        setHikariProperty("username", props.getProperty(DATA_MAPPER_USERNAME), runtimeParms);
        setHikariProperty("password", props.getProperty(DATA_MAPPER_PASSWORD), runtimeParms);

        // Put all other properties.
        for (Map.Entry<Object, Object> en : props.entrySet()) {
            // Runs after the mapped keys, so a raw "jdbcUrl" or "username" key in the source
            // replaces the mapped value.
            if (!isTdmProp(en)) {
                put(en.getKey(), en.getValue());
            }
        }
        
        // The log writer is added only when debug logging is on. It is stored as an object value,
        // not a string.
        if (_log.isDebugEnabled()){
            put("dataSource.logWriter", new PrintWriter(new LogOutputStream(_log)));
        }
    }

    private static boolean isTdmProp(Map.Entry<Object, Object> en) {
        // Keys that are not Strings are never treated as dataMapper keys and are always copied.
        if ((en.getKey() instanceof String) && ((String) en.getKey()).startsWith(DATA_MAPPER_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Constructor.
     * 
     * @param cl
     * @param fileName
     * @param runtimeParms Execution properties
     */
    public DatabaseConfig(ClassLoader cl, String fileName, Map<String, Object> runtimeParms) {

        this(getProperties(cl, fileName), runtimeParms);
    }

    public static Properties getProperties(ClassLoader cl, String fileName) {
        String systemProp = System.getProperty(CONFIGURATION_FILE_SYSTEM_PROPERTY_NAME);
        return fromFile(cl, systemProp == null ? fileName : systemProp);
    }

    /**
     * Sets HikariCP property.
     * 
     * @param key
     * @param propVal Property value will evaluate {var} to the execution property value
     * @param runtimeParms Execution properties
     */
    private void setHikariProperty(String key, String propVal, Map<String, Object> runtimeParms) {
        // Skipping null or empty values keeps an absent setting from becoming an empty property.
        if (propVal == null || propVal.isEmpty()) {
            return;
        }
        setProperty(key, ContextUtils.interpolate(propVal, runtimeParms));
    }

    private static Properties fromFile(ClassLoader cl, String fileName) {
        try {
            // The check runs before both the file system and the class path lookups.
            checkFileName(fileName);
            File propFile = new File(fileName);
            // An existing regular file wins; otherwise the name is looked up as a class path
            // resource.
            InputStream is = propFile.isFile() ? new FileInputStream(propFile) : fromClassPath(cl, fileName);
            if (is == null) {
                throw new DatabaseException(Messages.getMessage("DatabaseConfig.FileNotFound", fileName));
            }
            Properties props = new Properties();
            // The stream is closed after loading, even when load throws.
            try (InputStream in = is) {
                props.load(in);
            }
            return props;
        } catch (IOException e) {
            // Read failures are reported with the same file-not-found message and keep the
            // IOException as the cause.
            throw new DatabaseException(Messages.getMessage("DatabaseConfig.FileNotFound", fileName), e);
        }
    }

    private static InputStream fromClassPath(ClassLoader cl, String fileName) {
        checkFileName(fileName);

        // The given class loader is tried first, then the current thread's context class loader;
        // null means neither found it.
        InputStream is = cl.getResourceAsStream(fileName);
        if (is == null) {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
        }
        return is;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // Keys are sorted in descending order, so username comes before password, which comes
        // before jdbcUrl.
        this.entrySet().stream()
                .sorted((e1, e2) -> (e2.getKey().toString().compareTo(e1.getKey().toString())))
                .forEach(e -> {
                    // A length above 1 means an entry already follows the opening brace, so a
                    // separator is needed.
                    if (sb.length() > 1) {
                        sb.append(", ");
                    }
                    String k = e.getKey().toString();
                    sb.append(k);
                    sb.append('=');
                    // Any key containing "password" (case-sensitive) prints as "*****", for
                    // example "password=*****".
                    sb.append(k.contains("password") ? "*****" : e.getValue().toString());
                });
        return sb.append('}').toString();// dont use entrySet().toString to log passwd.
    }

    private static void checkFileName(String fileName) {
        // Rejects any name containing "..", such as "../db.properties" and also "a..b".
        if (fileName.contains("..")) {
            throw new DatabaseException(Messages.getMessage("DatabaseConfig.InvalidFileName", fileName));
        }
    }
}
