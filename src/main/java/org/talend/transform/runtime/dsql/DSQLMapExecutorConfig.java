/*
 * Holds a map's input and output configuration plus the DSQL script text. The classpath
 * constructors read the script from the map's resource folder as UTF-8, and the in-memory
 * constructor takes the text as given, which may be null.
 */
package org.talend.transform.runtime.dsql;

import java.io.IOException;

import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.utils.ClassPathUtils;
import org.talend.transform.runtime.base.executor.ExecutorConfigException;
import org.talend.transform.runtime.base.map.executor.MapExecutorConfigBase;
import org.talend.transform.runtime.common.MapLocation;

public class DSQLMapExecutorConfig extends MapExecutorConfigBase {

    /**
     * Name of the script resource looked up inside the map's config folder.
     */
    public static final String DSQL_SOURCE = "transform.dsql";

    private final String _dsql;

    public DSQLMapExecutorConfig(ClassLoader cl, String folderName) {
        super(cl, folderName);
        _dsql = getDSQL(cl, folderName);
    }

    public DSQLMapExecutorConfig(ClassLoader cl, String projectName, String path) {
        // MapLocation turns the project name and path into the resource folder before delegating.
        this(cl, new MapLocation(projectName, path).getResourcePath());
    }

    public DSQLMapExecutorConfig(IOConfig inProps, IOConfig outProps, NextMapConfig nextMapConfig, String dsql) {
        super(inProps, outProps, nextMapConfig);
        _dsql = dsql;
    }

    private static String getDSQL(ClassLoader cl, String folderName) {
        try {
            return ClassPathUtils.getAsString(cl, getConfigResourcePath(folderName, DSQL_SOURCE), "UTF-8");
        } catch (IOException e) {
            // Read failures become an unchecked ExecutorConfigException, so construction fails
            // instead of yielding a config without a script.
            throw new ExecutorConfigException(e);
        }
    }

    public String getDSQL() {
        return _dsql;
    }
}
