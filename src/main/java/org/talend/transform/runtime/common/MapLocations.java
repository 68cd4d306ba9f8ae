package org.talend.transform.runtime.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Map locations by map instance id.
 */
public class MapLocations extends ConcurrentHashMap<String, MapLocation> {

	/**
	 * Backed by ConcurrentHashMap, so a null id or null location throws.
	 */
	private static final long serialVersionUID = 1L;
}
