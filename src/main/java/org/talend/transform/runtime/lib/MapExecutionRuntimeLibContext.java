/*
 * Adds the map execution database and the map location to the common runtime context, for the
 * library-side code that needs both.
 */
package org.talend.transform.runtime.lib;

import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.common.MapExecutionRuntimeContext;
import org.talend.transform.runtime.common.MapLocation;

public interface MapExecutionRuntimeLibContext extends MapExecutionRuntimeContext {
  MapExecutionDatabase getMapExecutionDatabase();

  MapLocation getMapLocation();
}
