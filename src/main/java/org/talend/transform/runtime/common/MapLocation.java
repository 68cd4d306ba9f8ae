package org.talend.transform.runtime.common;

/**
 * Location of a map: its project and its path in the project's maps folder.
 */
public class MapLocation extends ResourceLocation {

	public MapLocation(String projectName, String path) {
		// Maps always sit in the maps folder, so only the project and path vary.
		super(projectName, CommonConstants.MAPS_FOLDER, path);
	}
}
