/*
 * Builds the configuration of one map from resources found on a class loader: input and output IO
 * settings, the XQuery source, the next-map settings and an optional XQuery run configuration. The
 * project-and-path constructor turns the pair into a MapLocation resource path and delegates to
 * the folder constructor, which reads each part and passes them to the constructor that takes them
 * already loaded. Read failures become ExecutorConfigException.
 */
package org.talend.transform.runtime.lib;

import java.io.IOException;
import java.io.InputStream;

import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.config.XQueryRunConfig;
import org.talend.transform.io.utils.ClassPathUtils;
import org.talend.transform.runtime.base.executor.ExecutorConfigException;
import org.talend.transform.runtime.base.map.executor.MapExecutorConfigBase;
import org.talend.transform.runtime.common.MapLocation;

public class MapExecutorConfig extends MapExecutorConfigBase {

  private final String _xquery;
  private final XQueryRunConfig _xqueryRunConfig;

  /**
   * Resource name of the XQuery source, resolved inside the map folder by getConfigResourcePath.
   */
  public final static String XQUERY_SOURCE = "transform.xquery";
  /**
   * Resource name of the optional run configuration, also resolved inside the map folder.
   */
  public final static String XQUERY_RUN_CONFIG = "xqueryrunconfig.json";

  // -------------------------------------------------------
  // Constructors
  // -------------------------------------------------------

  public MapExecutorConfig (ClassLoader cl, String projectName, String relativeMapPath) {
    this(cl, new MapLocation(projectName, relativeMapPath).getResourcePath());
  }

  /**
   * The readers run in argument order; the first failure stops construction.
   */
  public MapExecutorConfig(ClassLoader cl, String folderName) {
    this(
        getIOProps(cl, folderName,true),
        getIOProps(cl, folderName,false),
        getXQuery(cl, folderName),
        getNextMapConfig(cl, folderName),
        getXQueryRunConfig(cl, folderName));
  }

  public MapExecutorConfig(IOConfig inProps, IOConfig outProps, String xquery, NextMapConfig nextMapConfig, XQueryRunConfig xqueryRunConfig) {
    super(inProps, outProps, nextMapConfig);
    _xquery = xquery;
    _xqueryRunConfig = xqueryRunConfig;
  }

  // -------------------------------------------------------
  // Config readers
  // -------------------------------------------------------

  private static String getXQuery(ClassLoader cl, String folderName) {
    try {
      // The source is decoded as UTF-8; a missing or unreadable resource surfaces as
      // ExecutorConfigException.
      return ClassPathUtils.getAsString(cl, getConfigResourcePath(folderName, XQUERY_SOURCE), "UTF-8");
    } catch (IOException e) {
      throw new ExecutorConfigException(e);
    }
  }

  // -------------------------------------------------------
  // Accessors
  // -------------------------------------------------------

  public String getXquery() {
    return _xquery;
  }

  public XQueryRunConfig getXqueryRunConfig() {
    return _xqueryRunConfig;
  }

  private static XQueryRunConfig getXQueryRunConfig(ClassLoader cl, String folderName) {
    try {
      String configFileName = getConfigResourcePath(folderName, XQUERY_RUN_CONFIG);

      // A missing run configuration is not an error: the method returns null and
      // getXqueryRunConfig later returns null too.
      InputStream is = cl.getResourceAsStream(configFileName);
      if (is == null) {
        return null;
      }

      return XQueryRunConfig.deserialize(is);
    } catch (IOException e) {
      throw new ExecutorConfigException(e);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Map executor configuration\n");
    sb.append(super.toString());
    sb.append("\n");
    sb.append("XQuery source code\n");
    sb.append("--------------------------------\n");
    sb.append(_xquery);
    sb.append("--------------------------------\n");
    // The next-map section is written only when a next map is configured.
    if (getNextMapConfig() != null) {
      sb.append("\n");
      sb.append("New map\n");
      sb.append("--------------------------------\n");
      sb.append(getNextMapConfig());
      sb.append("--------------------------------\n");
    }
    return sb.toString();
  }

}
