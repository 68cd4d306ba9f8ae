package org.talend.transform.runtime.common;

import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Runs maps. A map is set up once under an instance id; sources, results and execution properties
 * are then set for that id before each execution. The setters return the executor so calls can be
 * chained.
 */
public interface MapExecutor extends CommonExecutor {

	/**
	 * Every other method takes the id registered here, so setUp must run for an id before its
	 * sources, results, properties or execute.
	 */
	MapExecutor setUp(String mapInstanceId, MapLocation mapLocation) throws MapConfigurationException;

	MapExecutionCommand createMapExecutionCommand(MapLocation mapLocation);

	MapExecutor setSource(String mapInstanceId, Source source);

	MapExecutor setSources(String mapInstanceId, Map<String, Source> sources);

	MapExecutor setObjectSource(String mapInstanceId, Object objectSource);

	MapExecutor setResult(String mapInstanceId, Result result);

	MapExecutor setResults(String mapInstanceId, Map<String, Result> results);

	MapExecutor setObjectResult(String mapInstanceId, Object objectResult);

	/**
	 * This overload hands the produced object to the callback, instead of writing into a fixed
	 * result object.
	 */
	MapExecutor setObjectResult(String mapInstanceId, MapExecutorCallback callback);

	MapExecutor setExecutionProperties(String mapInstanceId, Map<String, Object> props);

	/**
	 * A failed run can come back as a status that is not OK rather than as an exception; the
	 * command line checks isOK.
	 */
	MapExecutionStatus execute(String mapInstanceId) throws MapConfigurationException, MapExecutionException;

	InputStream executeToStream(String mapInstanceId) throws MapConfigurationException;

	MapExecutionStatus getLastExecutionStatus(String mapInstanceId);

	void freeExecutionResources(String mapInstanceId);

	/**
	 * A new executor of the same kind, with no map set up.
	 */
	MapExecutor createNew();
}
