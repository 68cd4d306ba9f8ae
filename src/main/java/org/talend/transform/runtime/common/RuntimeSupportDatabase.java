package org.talend.transform.runtime.common;

/**
 * Base of the database functions called from running maps.
 */
public class RuntimeSupportDatabase {

	private static final String DATABASES_FOLDER = "Databases";

	protected RuntimeSupportDatabase() {
	}

	/**
	 * Id of the database of a column reference {@code /<project>/Databases/<database>/...}; the
	 * project part may be left out for a database of the map's own project
	 * ({@code Databases/<database>/...}). Any other reference is taken as the id itself.
	 */
	protected static String getDatabaseId(String outputColumn, String projectName) {
		String path = outputColumn.startsWith("/") ? outputColumn.substring(1) : outputColumn;
		String projectPrefix = projectName + CommonConstants.RESOURCE_SEPARATOR;
		if (path.startsWith(projectPrefix)) {
			path = path.substring(projectPrefix.length());
		}
		String folderPrefix = DATABASES_FOLDER + CommonConstants.RESOURCE_SEPARATOR;
		if (!path.startsWith(folderPrefix)) {
			return outputColumn;
		}
		path = path.substring(folderPrefix.length());
		int end = path.indexOf(CommonConstants.RESOURCE_SEPARATOR);
		return end < 0 ? path : path.substring(0, end);
	}
}
