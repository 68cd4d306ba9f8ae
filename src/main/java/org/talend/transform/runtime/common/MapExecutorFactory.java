package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapExecutorFactory extends CommonExecutorFactory<MapExecutor> {
	/**
	 * Created lazily under the class lock in getMapExecutorFactory.
	 */
	private static MapExecutorFactory _service;
	
	/** Executors registered explicitly rather than found via SPI */
    private static final List<MapExecutor> _osgiRegistered = Collections.synchronizedList(
    		new ArrayList<MapExecutor>());

    /**
     * The shared list is handed over so later register calls are visible to the factory.
     */
    private MapExecutorFactory() {
    	super(MapExecutor.class, _osgiRegistered);
	}

	public synchronized static MapExecutorFactory getMapExecutorFactory() {
		if (_service == null)
			_service = new MapExecutorFactory();

		return _service;
	}

	public synchronized static MapExecutor forEclipse() {
		return getMapExecutorFactory().getEclipseExecutor();
	}

	@SuppressWarnings("resource")
	public synchronized static MapExecutor forStandard() {
		return getMapExecutorFactory().getStandardExecutor();
	}

	public synchronized static MapExecutor forDSQL() {
		return getMapExecutorFactory().getDSQLExecutor();
	}
	
	/** 
	 * use this method for the executors that cannot be loaded via SPI 
	 * because of the classloader issues, such as OSGI
	 * @param executor
	 */
	public static void register (MapExecutor executor){
	    // Not synchronized on the class; the list is synchronized on its own.
	    _osgiRegistered.add(executor);
	}
	  	
	/** 
	 * remove executors registered earlier 
	 * @param executor
	 */
	public static void unRegister (MapExecutor executor){
	    _osgiRegistered.remove(executor);
	}
	  	
	public synchronized static MapExecutor get(boolean requiresEclipseRuntime) {
		// Any value other than true falls back to the standard executor.
		return requiresEclipseRuntime ? forEclipse() : forStandard();
	}
	
	public synchronized static MapExecutor get() {
		return get(false);
	}
	
}
