/*
 * Stores every setting of a map command in plain fields and implements the interface's getters and
 * setters over them, leaving execution to subclasses. Setters return self(), which subclasses must
 * implement, except setProgressMonitor, which returns this. The map location also serves as the
 * resource location used by the ResourceExecutionCommand layer. No setter checks its argument, so
 * null values are kept as given.
 */
package org.talend.transform.runtime.common;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.common.monitor.ProgressMonitor;

public abstract class MapExecutionCommandBase extends ResourceExecutionCommandBase<MapExecutionCommand,MapExecutionStatus>
	implements MapExecutionCommand {

	/**
	 * Set by the constructor and by setMapLocation, and returned by both getMapLocation and
	 * getResourceLocation, so the two always agree.
	 */
	private MapLocation _mapLocation;
	private Source _source;
	private Map<String,Source> _sources;
	private Result _result;
	private Map<String,Result> _results;
	private MapExecutorCallback _resultCallback;
	private MapExecutionStatus _executionStatus;
	private ProgressMonitor _progressMonitor;
	  
	  public MapExecutionCommandBase(MapLocation mapLocation) {
		  super();
		  _mapLocation = mapLocation;
	  }

	@Override
	public MapLocation getMapLocation() {
		return _mapLocation;
	}

	@Override
	public void setMapLocation(MapLocation mapLocation) {
		_mapLocation = mapLocation;
	}

	@Override
	public Source getSource() {
		return _source;
	}

	@Override
	public MapExecutionCommand setSource(Source source) {
		_source = source;
		return self();
	}

	@Override
	public Map<String, Source> getSources() {
		return _sources;
	}

	@Override
	public MapExecutionCommand setSources(Map<String, Source> sources) {
		_sources = sources;
		return self();
	}

	@Override
	public Result getResult() {
		return _result;
	}

	@Override
	public MapExecutionCommand setResult(Result result) {
		_result = result;
		return self();
	}

	@Override
	public Map<String,Result> getResults() {
		return _results;
	}

	@Override
	public MapExecutionCommand setResults(Map<String,Result> results) {
		_results = results;
		return self();
	}

	@Override
	public MapExecutorCallback getResultCallback() {
		return _resultCallback;
	}

	@Override
	public MapExecutionCommand setResultCallback(
			MapExecutorCallback resultCallback) {
		_resultCallback = resultCallback;
		return self();
	}

	@Override
	public MapExecutionStatus getExecutionStatus() {
		return _executionStatus;
	}

	@Override
	public MapExecutionCommand setExecutionStatus(
			MapExecutionStatus executionStatus) {
		_executionStatus = executionStatus;
		return self();
	}
	
	@Override
	public ProgressMonitor getProgressMonitor() {
		return _progressMonitor;
	}

	@Override
	public MapExecutionCommand setProgressMonitor(ProgressMonitor progressMonitor) {
		_progressMonitor = progressMonitor;
		// Returns this directly, not self() as the other setters do.
		return this;
	}

	/**
	 * Gives whatever setMapLocation or the constructor last stored, including null.
	 */
	@Override
	public ResourceLocation getResourceLocation() {
		return _mapLocation;
	}

	@Override
	abstract public MapExecutionCommand self();

}
