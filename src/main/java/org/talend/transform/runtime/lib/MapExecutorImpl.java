/*
 * Runs maps by keeping one XQuery executor per configured map, keyed by the resource location id,
 * plus one MapExecutionDatabase for the whole instance. createExecutorConfig must come first for
 * each map: it loads the configuration, builds the executor and sets up the database. Around each
 * run, executionProlog installs a fresh runtime context in MapExecutionRuntimeContextManager and
 * executionEpilog removes it. execute and executeToStream look up the executor by the command's
 * map location id and throw MapConfigurationException when the map was never set up. cleanUp drops
 * every executor and closes the database.
 */
package org.talend.transform.runtime.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.base.map.executor.MapExecutorBase;
import org.talend.transform.runtime.base.map.executor.OutputStreamCallback;
import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionCommand;
import org.talend.transform.runtime.common.MapExecutionRuntimeContextManager;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.ResourceLocation;
import org.talend.transform.runtime.lib.xquery.XQueryExecutor;
import org.xml.sax.ContentHandler;

public class MapExecutorImpl extends MapExecutorBase<MapExecutorImpl, MapExecutorConfig> implements MapExecutor  {

  private final static Logger LOG = LoggerFactory.getLogger(MapExecutorImpl.class);

  /**
   * A ConcurrentHashMap, so maps can be set up and looked up from several threads; setting up the
   * same id twice replaces the earlier executor.
   */
  private Map<String, XQueryExecutor> _xqueryExecutors = new ConcurrentHashMap<>();

  /**
   * Shared by every map of this instance and handed to each runtime context in executionProlog.
   */
  private MapExecutionDatabase _dbExec;

  public MapExecutorImpl() {
    _dbExec = new MapExecutionDatabase();
    LOG.debug(Messages.getMessage("MapExecutorImpl.Greetings", getVersion()));
  }

  @Override
  public MapExecutorConfig createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation, MapExecutionStatus status) {
    MapExecutorConfig config = new MapExecutorConfig(cl, resourceLocation.getProjectName(), resourceLocation.getPath());
    _xqueryExecutors.put(resourceLocation.getId(), MapXQueryExecutorFactory.get(config, status));

    // The database is set up again for every map configured on this instance.
    _dbExec.setUp(cl,resourceLocation);
    return config;
  }

  @Override
  public void execute(MapExecutionCommand command, SourceXMLReader reader, ContentHandler writer) {
    MapLocation mapLocation = command.getMapLocation();
    XQueryExecutor xqueryExecutor = _xqueryExecutors.get(mapLocation.getId());
    if (xqueryExecutor == null) {
      throw new MapConfigurationException(Messages.getMessage("MapExecutorImpl.MapNotSetup", mapLocation));
    }
    xqueryExecutor.execute(reader, writer);
  }

  @Override
  public InputStream executeToStream(MapExecutionCommand command, SourceXMLReader reader, OutputStreamCallback callback) throws IOException {
    MapLocation mapLocation = command.getMapLocation();
    XQueryExecutor xqueryExecutor = _xqueryExecutors.get(mapLocation.getId());
    if (command== null || xqueryExecutor == null) {
      throw new MapConfigurationException(Messages.getMessage("MapExecutorImpl.MapNotSetup", mapLocation));
    }
    return xqueryExecutor.executeToStream(reader, callback);
  }

  @Override
  public void executionProlog(MapExecutionCommand command, MapExecutionStatus status) {
    MapLocation mapLocation = command.getMapLocation();
    XQueryExecutor xqueryExecutor = _xqueryExecutors.get(mapLocation.getId());
    // The status passed in here is the one the context reports to; the command's execution
    // properties and the shared database are attached before the context is installed.
    MapExecutionRuntimeContextImpl context = new MapExecutionRuntimeContextImpl(mapLocation, status, xqueryExecutor);
    context.setExecutionProperties(command.getExecutionProperties());
    context.setMapExecutionDatabase(_dbExec);
    MapExecutionRuntimeContextManager.set(context);
  }

  @Override
  public void executionEpilog(MapExecutionCommand command, MapExecutionStatus status) {
    // Removing the context at the end of the run keeps it from leaking into the next run.
    MapExecutionRuntimeContextManager.remove();
  }

  @Override
  public void freeExecutionResources(MapExecutionCommand command) {
  }


  @Override
  public void cleanUp() {
    // The base class cleans up first, then the executors are dropped and the database closed; this
    // instance must be set up again before any new run.
    super.cleanUp();
    _xqueryExecutors.clear();
    _dbExec.close();
  }

  @Override
  public MapExecutor createNew() {
    // The new instance starts with no executors and its own database.
    return new MapExecutorImpl();
  }

  @Override
  protected MapExecutorImpl self() {
    return this;
  }

  public Map<String, XQueryExecutor> getXqueryExecutors() {
    return _xqueryExecutors;
  }

  @Override
  public boolean  isStandardRuntime() {
    return true;
  }

  @Override
  public boolean  isDSQLRuntime() {
    return false;
  }
}
