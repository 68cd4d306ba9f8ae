package org.talend.transform.runtime.common;

/**
 * Where a resource of a project is found: its project, the folder of its kind and its path in
 * that folder. The resource files lie under {@code <project>/<folder>/<path>}.
 */
public abstract class ResourceLocation {

	private final String _projectName;
	private final String _folder;
	private final String _path;

	protected ResourceLocation(String projectName, String folder, String path) {
		_projectName = projectName;
		_folder = folder;
		_path = path;
	}

	public String getProjectName() {
		return _projectName;
	}

	/**
	 * Path of the resource relative to its folder.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Path of the resource in the project tree, without a leading separator:
	 * {@code <project>/<folder>/<path>}.
	 */
	public String getResourcePath() {
		// The StringBuilder constructor throws NullPointerException on a null project name, while
		// a null folder or path is appended as "null". No separators are trimmed, so a path that
		// begins with one gives a doubled separator.
		return new StringBuilder(_projectName).append(CommonConstants.RESOURCE_SEPARATOR).append(_folder)
				.append(CommonConstants.RESOURCE_SEPARATOR).append(_path).toString();
	}

	/**
	 * Resource path with a leading separator, as shown to users.
	 */
	public String getFilePath() {
		return CommonConstants.RESOURCE_SEPARATOR + getResourcePath();
	}

	/**
	 * Key under which configurations and executors of this resource are kept.
	 */
	public String getId() {
		// The id is the resource path alone, so two locations with the same project, folder and
		// path share an id.
		return getResourcePath();
	}

	@Override
	public String toString() {
		return getFilePath();
	}
}
