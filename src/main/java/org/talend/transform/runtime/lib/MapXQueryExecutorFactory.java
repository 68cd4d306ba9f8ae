package org.talend.transform.runtime.lib;

import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.lib.xquery.XQueryCompileException;
import org.talend.transform.runtime.lib.xquery.XQueryExecutor;
import org.talend.transform.runtime.lib.xquery.XQueryExecutorImpl;

/**
 * Compiles the XQuery of a map; compiler diagnostics go into the set-up status.
 */
public class MapXQueryExecutorFactory {

  private MapXQueryExecutorFactory() {
  }

  /**
   * A query that does not compile fails with MapConfigurationException whose message is the status,
   * holding the compiler's errors with their line and column.
   */
  public static XQueryExecutor get(MapExecutorConfig config, MapExecutionStatus status) {
    // Only compile errors are turned into status here; any other exception from construction
    // passes through unchanged.
    try {
      return new XQueryExecutorImpl(config, new CompilationErrorListener(status, config.getXquery()));
    } catch (XQueryCompileException e) {
      if (status.getHighestSeverityLevel().isLessThan(SeverityLevel.ERROR)) {
        // The compiler reported no error through the listener.
        status.addItem(SeverityLevel.ERROR, StatusItem.TRANSFORM_COMPILE_ERROR, e).addDescription(201, e.getMessage());
      }
      // The status text, not the exception message, becomes the message, so it holds every
      // diagnostic the listener recorded.
      throw new MapConfigurationException(status.toString(), e);
    }
  }
}
