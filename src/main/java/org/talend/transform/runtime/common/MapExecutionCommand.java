/*
 * Fluent command for running a map. The caller sets the map location, one source or named sources,
 * one result, named results or a callback for the output, and a progress monitor; most setters
 * return the command for chaining. execute then runs it and returns a status, and executeToStream
 * returns the output as a stream.
 */
package org.talend.transform.runtime.common;

import java.io.InputStream;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.common.monitor.ProgressMonitor;

public interface MapExecutionCommand extends
	ResourceExecutionCommand<MapExecutionCommand, MapExecutionStatus> {

	  public MapLocation getMapLocation();

	  /**
	   * Returns void, unlike the other setters, so it cannot be chained.
	   */
	  public void setMapLocation(MapLocation mapLocation);

	  public Source getSource();

	  public MapExecutionCommand setSource(Source source);

	  public Map<String, Source> getSources();

	  public MapExecutionCommand setSources(Map<String, Source> sources);
	  
	  /**
	   * Sets a source given as an object of any type the executor supports.
	   */
	  public MapExecutionCommand setObjectSource(Object source);
	  
	  public Result getResult();

	  public MapExecutionCommand setResult(Result result);

	  public Map<String, Result> getResults();

	  public MapExecutionCommand setResults(Map<String, Result> results);
	  
	  public MapExecutorCallback getResultCallback();
	  
	  public MapExecutionCommand setResultCallback(
			  MapExecutorCallback resultCallback);
	  
	  /**
	   * Sets a result given as an object of any type the executor supports.
	   */
	  public MapExecutionCommand setObjectResult(Object resultObject);
	  
	  /**
	   * Sets the callback that captures the result.
	   */
	  public MapExecutionCommand setObjectResult(MapExecutorCallback resultCallback);


	public MapExecutionStatus execute() throws MapConfigurationException,
	    MapExecutionException;

	/**
	 * Declares only MapConfigurationException, while execute also declares MapExecutionException.
	 */
	InputStream executeToStream() throws MapConfigurationException;
	
	public MapExecutionCommand freeExecutionResources();
	
	public boolean requiresJavaOutput();

	public ProgressMonitor getProgressMonitor();

	public MapExecutionCommand setProgressMonitor(ProgressMonitor progressMonitor);

}
